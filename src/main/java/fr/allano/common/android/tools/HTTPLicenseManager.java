package fr.allano.common.android.tools;

import android.util.Log;

import fr.allano.common.android.ui.toolkit.Application;
import fr.allano.vvmandroid.tools.VVMApplication;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * @file HTTPLicenseManager.java
 * @details Check HTTP registration url at registration time.
 * Spawns a thread which calls the server.
 */
public class HTTPLicenseManager {
    protected final String TAG = Application.getApplicationTag() + "-" + HTTPLicenseManager.class.getSimpleName();
    private final OnServerResponse mListener;
    private final String mServerUrl;
    private final Thread mThread;
    private String mSid;

    /**
     * Default constructor
     *
     * @param listener  the object that will be called when server response
     * @param subscribe the global ID to in the subscription url request
     */
    public HTTPLicenseManager(
            OnServerResponse listener,   // obj to call when server answer
            String subscribe, // identifier for server request
            String serverUrl) {
        // The thread is created once here, so start may be called only once. A second Thread.start
        // throws IllegalThreadStateException.
        mThread = new Thread(new Runnable() {
            public void run() {
                ValidateLicense();
            }
        });
        mSid = subscribe;
        mListener = listener;
        mServerUrl = serverUrl;
    }

    /**
     * Spawns the remote checking thread
     */
    public void start() {
        // Returns immediately. The request and any change to the registration flag happen on the
        // background thread.
        mThread.start();
    }

    /**
     * Check remote server and call global ID confirmation page.
     * Clears the registration flag when the server answers "OK".
     */
    protected void ValidateLicense() {
        // Does nothing unless the configuration still asks for registration.
        if (VVMApplication.getConfiguration().needRegistration()) {

            // A null or blank server URL counts as nothing to register with, and the flag is
            // cleared without any request.
            if (mServerUrl != null && mServerUrl.trim().length() != 0) {
                try {
                    // The sid is appended without encoding, so it must already be valid inside a
                    // query string.
                    String server =
                            mServerUrl + "?sid=" + mSid;

                    // prepare server request
                    HttpClient client = new DefaultHttpClient();
                    HttpGet get = new HttpGet(server);

                    // make GET request to the given URL
                    HttpResponse ans = client.execute(get);

                    HttpEntity res = ans.getEntity();

                    // read response to string
                    BufferedReader reader =
                            new BufferedReader(
                                    new InputStreamReader(res.getContent()),
                                    4096);
                    StringBuilder builder = new StringBuilder();
                    String line = null;
                    // Lines are joined without separators, so a body of "OK" followed by a newline
                    // still matches below.
                    while ((line = reader.readLine()) != null)
                        builder.append(line);
                    reader.close();
                    String result = builder.toString();

                    // Only an exact "OK" clears the flag. Any other body, or any exception, leaves
                    // the flag set for a later attempt.
                    if (result.equals("OK")) {
                        // we are done!
                        VVMApplication.getConfiguration().setRegistrationNeeded(false);
                    } else {
                        if (Application.DEBUG) Log.d(TAG, "server : " + server + " registration response |" + result + "|");
                        Log.w(TAG, "Cannot register client, will retry later");
                    }

                } catch (Exception e) {
                    Log.w(TAG, "error during client registration |" + e.getLocalizedMessage() + "|");
                    Log.w(TAG, "Cannot register client, will retry later");
                }
            } else {
                VVMApplication.getConfiguration().setRegistrationNeeded(false);
            }
        }
    }

    // callback interfaces

    /**
     * Call back when the server request has been EXECUTED
     */
    public interface OnServerResponse {
        public void onResponse();
    }
}
