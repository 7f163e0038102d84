/*
 * Fetches a JSON configuration document over HTTP GET on a background thread and hands its
 * "skipStats" flag to TagCo.setSkipStats on the UI thread. doInBackground reads the whole body,
 * parses it and returns the flag, and onPostExecute applies it once the fetch is done.
 */
package fr.allano.vvmandroid.tools;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import fr.allano.common.android.zentatix.TagCo;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class RemoteConfiguration extends AsyncTask<Void, Void, Boolean> {

    private static final String TAG = "RemoteConfiguration";

    private Context context;
    private String mServerUrl;

    private static final String FIELD_SKIP_STATS = "skipStats";


    public RemoteConfiguration(Context context, String serverUrl) {
        this.context = context;
        this.mServerUrl = serverUrl;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            URL url = new URL(this.mServerUrl);

            HttpURLConnection urlConnection = (HttpURLConnection) url
                    .openConnection();

            urlConnection.setRequestMethod("GET");

            InputStream is = urlConnection.getInputStream();

            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            StringBuilder total = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                // readLine strips line ends, so each one is added back before the text is logged
                // and parsed.
                total.append(line).append('\n');
            }

            String conf = total.toString();
            Log.d(TAG, "conf : " + conf);

            is.close();
            urlConnection.disconnect();
            JSONObject configuration = new JSONObject(conf);
            // optBoolean gives false when the field is missing, so a reply without "skipStats"
            // leaves statistics enabled.
            return configuration.optBoolean(FIELD_SKIP_STATS);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        TagCo.setSkipStats(result);
    }
}
