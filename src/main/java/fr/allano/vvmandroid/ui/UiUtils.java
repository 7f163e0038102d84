package fr.allano.vvmandroid.ui;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.View;

/** 
 * Class that checks the registered API Level in order to return the 
 * appropriate Alpha instance.
 */
public class UiUtils
{
    private static AlphaCompatibilty alphaCompat;

    /**
     * Set the alpha level on the given View.
     * @param alphaValue
     * @param view the view
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static void setAlphaOnView (float alphaValue, View view)
    {
        // Below API 11 the old implementation is chosen. alphaCompat is reassigned on every call
        // rather than cached.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
        {
            alphaCompat = AlphaCompatibilityManager.getOldAlpha();
            alphaCompat.setAlpha(alphaValue, view);
        } else
        {
            alphaCompat = AlphaCompatibilityManager.getRecentAlpha();
            alphaCompat.setAlpha(alphaValue, view);
        }
    }

    
    
}
