package fr.allano.vvmandroid.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

import fr.allano.vvmandroid.R;

/**
 * Factory of "About Dialogs".
 */
public final class AboutDialog {

    /**
     * Only the static build method is meant to be used.
     */
    private AboutDialog() {
        // Hide constructor
    }

    /**
     * Build a new About dialog.
     *
     * @param context
     *            application context.
     * @return A new Dialog instance, ready to be shown.
     */
    public static Dialog build(Context context) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);

        dialogBuilder.setTitle(R.string.about_dialog_about_title);
        // The build name from resources fills the placeholder in the about text.
        dialogBuilder.setMessage(context.getString(R.string.about_dialog_about_text, context.getResources().getString(
                R.string.app_build)));
        // The button has no listener, so a click just dismisses the dialog.
        dialogBuilder.setPositiveButton(R.string.about_dialog_done_btn, null);

        return dialogBuilder.create();
    }
}
