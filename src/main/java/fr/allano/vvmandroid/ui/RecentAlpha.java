package fr.allano.vvmandroid.ui;

import android.annotation.SuppressLint;
import android.view.View;

/** 
 * Class that sets the alpha level on a view on API Level 11 or later.
 */
public class RecentAlpha implements AlphaCompatibilty
{
    @Override
    @SuppressLint("NewApi")
    public void setAlpha(float alphaLevel, View view)
    {
        // View.setAlpha exists only from API 11. UiUtils routes here only on such devices.
        view.setAlpha(alphaLevel);
    }

}
