/*
 * Shows a list of applications built from an XML result, then fills in their icons in the
 * background. onCreateView shows a wait dialog and builds the list through launchListBuilding,
 * which turns a missing result, an error string or an empty list into a HubAppliException shown in
 * an error dialog. Only on success does it start DownloadImagesTask, which fetches each icon,
 * hands it to the adapter and signals mHandler, whose updateViews posts a list refresh to the UI
 * thread. The wait, error and warning dialogs are kept in fields so each can be dismissed before
 * another is shown and when the fragment stops.
 */
package fr.allano.vvmandroid.ui.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import fr.allano.common.android.zentatix.TagCo;
import fr.allano.common.android.ui.toolkit.Application;
import fr.allano.vvmandroid.R;
import fr.allano.vvmandroid.ui.activity.Navigation;
import fr.allano.vvmandroid.ui.hubappli.ByTelAppliAdapter;
import fr.allano.vvmandroid.ui.hubappli.HubAppliGetXml;
import fr.allano.vvmandroid.ui.hubappli.HubAppliXMLObject;
import fr.allano.vvmandroid.ui.hubappli.exception.HubAppliException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

public class HubAppliFragment extends AbstractFragment implements AdapterView.OnItemClickListener {

    /**
     * Log tag made of the application tag and this class's full name.
     */
    private static final String TAG = Application.getApplicationTag() + "-" + HubAppliFragment.class.getName();

	private ListView mAppList;
    AlertDialog mErrorDialog;
    AlertDialog mWarnDialog;
    ProgressDialog mWaitDialog;
    private ByTelAppliAdapter mAdapter;
    /**
     * Running icon task; set to null once onStop cancels it.
     */
    DownloadImagesTask downloadObj;
    Handler mHandler;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

		View view = inflater.inflate(R.layout.hub_appli,null);

		mAppList = (ListView) view.findViewById(R.id.list);
        mAppList.setOnItemClickListener(this);

        // Made before the icon task below, which hands each loaded icon to it.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // arg1 carries the adapter position whose icon was just set.
                int viewNumber = msg.arg1;
                updateViews(viewNumber);
            }
        };

        // The wait dialog covers the list building that runs directly below.
        showWaitDialog();

        try {
            launchListBuilding();
            hideWaitDialog();
            // Started only after the list is built, because the task reads mAdapter, which
            // launchListBuilding sets.
            downloadObj = new DownloadImagesTask();
            downloadObj.execute();

        } catch (HubAppliException he) {
            // showError also dismisses the wait dialog, so the failure path needs no separate
            // hide.
            showError(he.getMessage());
        }

		return view;
	}

    @Override
    public void onResume() {
        super.onResume();

        // The host activity is cast to Navigation to reach its support action bar.
        Navigation activity = (Navigation) getActivity();

        if (activity.getSupportActionBar() != null) {
            activity.getSupportActionBar().setTitle(R.string.more);
            activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Build the list of the list view
     * @throws HubAppliException when the xml gives no result, an error or an empty list
     */
    private void launchListBuilding() throws HubAppliException{
        HubAppliXMLObject hubObject = HubAppliGetXml.getByTelAppliObject();
        if (hubObject == null) {
            Log.d(TAG, "No return from xml but should'nt");
            //Pas de retour alors qu'il le faudrait
            throw new HubAppliException(getString(R.string.hub_appli_generic_exception_corps));
        }

        // An error string from the result ends building, and its text becomes the error dialog
        // message.
        if (hubObject.getErrorString() != null) {
            //In case of error display the string error
            throw new HubAppliException(hubObject.getErrorString());
        }

        // A warning does not stop building: the dialog is shown and the list is still built.
        if (hubObject.getWarnString() != null) {
            showWarn(hubObject.getWarnString());
        }

        if (hubObject.getApplisNumber() <= 0) {
            //In case of empty liste, show exception
            Log.e(TAG, "Application list empty");
            throw new HubAppliException(getString(R.string.hub_appli_no_appli_exception_corps));
        }
        // The adapter receives both the applications to get and those already installed.
        mAdapter = new ByTelAppliAdapter(getActivity(), hubObject.getApplisToGet(), hubObject.getApplisInstalled());
        mAppList.setAdapter(mAdapter);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        mAdapter.doClick(position);
    }

    void showWaitDialog() {
        // Any earlier wait dialog is dismissed first, so two are not stacked.
        hideWaitDialog();
        // Indeterminate and cancelable; the cancel listener does nothing, so backing out only
        // closes the dialog.
        mWaitDialog = ProgressDialog.show(getActivity(),
                getString(R.string.bootstrap_wait_dialog_title),
                getString(R.string.bootstrap_wait_dialog_msg),
                true,
                true,
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                    }
                });
        mWaitDialog.setOwnerActivity(getActivity());
    }

    void hideWaitDialog() {
        if (mWaitDialog != null) {
            mWaitDialog.dismiss();
        }
    }

    void hideErrorDialog() {
        if (mErrorDialog != null) {
            mErrorDialog.dismiss();
        }
    }

    private void showError(String message) {

        // The error message is passed to TagCo.sendPageEvent before the dialog appears.
        TagCo.sendPageEvent(
                "Erreur",
                "Erreur",
                "Information",
                message);

        hideWaitDialog();
        hideErrorDialog();

        // The message is parsed as HTML, and show() is called in the chain because the message
        // TextView only exists once the dialog is shown.
        mErrorDialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.hub_appli_generic_exception_titre)
                .setMessage(Html.fromHtml(message))
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setCancelable(true)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                    }
                })
                .setNegativeButton(R.string.bootstrap_error_dialog_exit_btn,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                .show();

        final TextView msgView = (TextView) mErrorDialog.findViewById(android.R.id.message);
        // Web addresses, e-mail addresses, phone numbers and map addresses in the text become
        // links, and LinkMovementMethod makes them tappable.
        Linkify.addLinks(msgView, Linkify.ALL);
        msgView.setMovementMethod(new LinkMovementMethod());
        mErrorDialog.setOwnerActivity(getActivity());
    }

    void hideWarnDialog() {

        if (mWarnDialog != null) {
            mWarnDialog.dismiss();
        }
    }

    private void showWarn(String message) {

        // Dismisses every other dialog first, so the warning replaces whatever was showing,
        // including the wait dialog during list building.
        hideWaitDialog();
        hideErrorDialog();
        hideWarnDialog();

        mWarnDialog = new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.hub_appli_warn_titre)
                            .setMessage(Html.fromHtml(message))
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .setPositiveButton(R.string.hub_appli_validate,
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        dialog.dismiss();
                                                    }
                                                })
                            .show();

        // Same link handling as in the error dialog.
        final TextView msgView = (TextView) mWarnDialog.findViewById(android.R.id.message);
        Linkify.addLinks(msgView, Linkify.ALL);
        msgView.setMovementMethod(new LinkMovementMethod());
        mWarnDialog.setOwnerActivity(getActivity());
    }

    @Override
    public void onDestroy() {
        hideErrorDialog();
        hideWaitDialog();
        hideWarnDialog();
        super.onDestroy();
    }

    /**
     * Dialogs are dismissed and the icon task is cancelled here, so no dialog stays attached and
     * the task stops at its next isCancelled check once the fragment stops.
     */
    @Override
    public void onStop() {
        hideErrorDialog();
        hideWaitDialog();
        hideWarnDialog();
        cancelImageDownload();
        super.onStop();
    }

    private void cancelImageDownload() {
        if (downloadObj != null) {
            // cancel(true) also interrupts the worker thread, and the loop in doInBackground
            // checks isCancelled before each icon.
            downloadObj.cancel(true);
            downloadObj = null;
        }
    }

    /**
     * Refresh the list once the image at position "viewNumber" has been loaded
     * @param viewNumber
     */
    private void updateViews(int viewNumber) {
            // When reached from the icon task this runs on its background thread, so the adapter
            // refresh is posted to the UI thread.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mAdapter.notifyDataSetChanged();
                }
            });
    }


    /**
     * Inner class to get all the images in the list and put it in the list
     * The methode match the url with the appli to dl and download every
     */
    private class DownloadImagesTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {

            // Positions reported by mAdapter.getViewToUpdate; each is handled on its own, so a
            // failure skips just that icon.
            List<Integer> positionListToUpdate = mAdapter.getViewToUpdate();
            URL currentURL = null;

            for (Integer currentPosition : positionListToUpdate) {
                if (isCancelled()) {
                    break;
                }
                try {

                    currentURL = mAdapter.getURLFromViewPosition(currentPosition);

                    if (currentURL == null) {
                        // A missing URL is thrown as MalformedURLException so that it is logged by
                        // the same catch as a bad URL.
                        throw new MalformedURLException("No icon URL");
                    }

                    // getImageFromURL returns null when the data can't be decoded as an image, and
                    // such icons are skipped below without a log entry.
                    Bitmap tempBitmap = getImageFromURL(currentURL);

                    //If it works so update the view
                    if (tempBitmap != null) {

                        BitmapDrawable tempBitmapDrawable = new BitmapDrawable(getResources(), tempBitmap);
                        mAdapter.updateViewFromUrl(currentPosition, tempBitmapDrawable);

                        Message msg = new Message();
                        msg.arg1 = currentPosition;
                        // dispatchMessage, unlike sendMessage, runs handleMessage synchronously on
                        // this background thread.
                        mHandler.dispatchMessage(msg);
                    }

                } catch (MalformedURLException e) {
                    // The log text includes the URL when there was one and is otherwise left
                    // empty.
                    String urlReason = "";
                    if (currentURL != null) {
                        urlReason = currentURL.toExternalForm();
                    }
                    Log.i(TAG, "Impossible to get the image from the url " + urlReason, e);
                } catch (IOException e) {
                    Log.i(TAG, "Impossible to get the image (IOException)", e);
                }
            }
            return null;
        }

        /**
         * Download the image from distant URL in parameter
         * @param imageURL  to download
         * @return the bitmap of image found
         * @throws java.io.IOException
         */
        private Bitmap getImageFromURL(URL imageURL) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) imageURL.openConnection();

            String userAgent = HubAppliGetXml.getUserAgent();
            // The header is set before connect(), since request properties can no longer be
            // changed once connected.
            connection.setRequestProperty ("User-agent", userAgent);
            connection.connect();

            InputStream input = null;
            try {
                input = connection.getInputStream();
                return BitmapFactory.decodeStream(input);
            } finally {
                if (input != null) {
                    input.close();
                }
                connection.disconnect();
            }
        }
    }
}
