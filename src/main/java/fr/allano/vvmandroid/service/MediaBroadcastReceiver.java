/*
 * A mount becomes a start intent tagged with MEDIA_MOUNTED, which MainService.handleIntent treats
 * like a screen-on event by synchronizing if a flag is pending; an eject runs a query on
 * VVMProvider.RESET_URI, and every other action is ignored.
 */
package fr.allano.vvmandroid.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import fr.allano.vvmandroid.storage.VVMProvider;

/**
 * The MediaBroadcastReceiver starts MainService when external media is mounted
 * and resets the provider when the media is ejected.
 */
public class MediaBroadcastReceiver extends BroadcastReceiver
{

    /**
     * MainService tests only whether this extra is present; the boolean value is never read.
     */
    public static final String MEDIA_MOUNTED = "MediaBroadcastReceiver_Mounted";
    
    
    @Override
    public void onReceive(Context context, Intent inIntent)
    {
        
        if (Intent.ACTION_MEDIA_MOUNTED.equals(inIntent.getAction()))
        {
            Intent intent = new Intent(context, MainService.class);
            intent.putExtra(MEDIA_MOUNTED, true);
            context.startService(intent);
        }
        else
        {
            if (Intent.ACTION_MEDIA_EJECT.equals(inIntent.getAction()))
            {
                // The returned cursor is discarded; only the provider's handling of this query
                // matters.
                context.getContentResolver().query(VVMProvider.RESET_URI, null, null, null, null);
            }
        }
    }
}
