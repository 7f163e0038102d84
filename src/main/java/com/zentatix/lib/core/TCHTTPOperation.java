package com.zentatix.lib.core;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * One hit to send to the collector: a GET of the URL, or a POST of postData to it when postData
 * is set.
 */
public class TCHTTPOperation {

    private static final int TIMEOUT = 15000;

    private final String url;
    private final Context appContext;
    private final String postData;

    public TCHTTPOperation(String url, Context appContext, String postData) {
        super();
        this.url = url;
        this.appContext = appContext;
        this.postData = postData;
    }

    /**
     * Sends the hit and announces the answer with a "TCNotification: HTTP Response" local
     * broadcast (extras url and statusCode). It blocks, so it must not run on the main thread.
     *
     * @return Returns true once the collector has answered, false when it could not be reached
     * (the hit is then still to be sent).
     */
    public boolean execute() {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            if (postData != null) {
                byte[] body = postData.getBytes("UTF-8");
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                connection.setFixedLengthStreamingMode(body.length);
                OutputStream out = connection.getOutputStream();
                out.write(body);
                out.close();
            }
            int statusCode = connection.getResponseCode();
            InputStream in = statusCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
            if (in != null) {
                byte[] buffer = new byte[1024];
                while (in.read(buffer) != -1) {
                    // The answer's body carries nothing for the SDK.
                }
                in.close();
            }
            if (statusCode >= 400) {
                TCLogger.getInstance().logMessage("Hit refused (" + statusCode + "): " + url, Log.WARN);
            }
            Intent response = new Intent("TCNotification: HTTP Response");
            response.putExtra("url", url);
            response.putExtra("statusCode", statusCode);
            LocalBroadcastManager.getInstance(appContext).sendBroadcast(response);
            return true;
        } catch (IOException e) {
            TCLogger.getInstance().logMessage("Hit not sent: " + e.getMessage(), Log.ERROR);
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
