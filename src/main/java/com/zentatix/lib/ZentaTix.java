package com.zentatix.lib;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The tracker of one site and container. The variables given with addData are gathered and
 * sendData turns them, with the SDK's own variables, into one hit for the collector (whose address
 * is the string resource zentatix_collector_url): a POST of the "#KEY#=value" pairs, form-encoded,
 * to the collector URL with the site, the container and a random number in its query.
 */
public class ZentaTix {

    private final int siteId;
    private final int containerId;
    private final Context appContext;
    private final String collectorUrl;
    private final Map<String, String> data = new LinkedHashMap<>();

    public ZentaTix(int siteId, int containerId, Context context) {
        super();
        this.siteId = siteId;
        this.containerId = containerId;
        appContext = context.getApplicationContext();
        collectorUrl = appContext.getString(R.string.zentatix_collector_url);
        // The state comes first: it only attaches the lifecycle callbacks when it is the one that
        // registers itself.
        TCState.getInstance().setApplicationContext(appContext);
        TCNetworkManager.getInstance().registerBroadcastReceiver(appContext);
    }

    /**
     * Sets a variable of the next hit.
     *
     * @param key,   "#NAME#" of the variable
     * @param value, its value
     */
    public void addData(String key, String value) {
        data.put(key, value);
    }

    /**
     * Sends the variables gathered since the last hit as one hit, then forgets them.
     */
    public void sendData() {
        Map<String, String> variables = TCPredefinedVariables.getInstance().getAllData();
        TCState state = TCState.getInstance();
        // The first reading of the position also starts the location delegate.
        double longitude = state.getLongitude();
        double latitude = state.getLatitude();
        if (state.isLocationAvailable()) {
            variables.put("#TC_LONGITUDE#", String.valueOf(longitude));
            variables.put("#TC_LATITUDE#", String.valueOf(latitude));
        } else {
            variables.remove("#TC_LONGITUDE#");
            variables.remove("#TC_LATITUDE#");
        }
        variables.putAll(data);
        data.clear();

        Intent request = new Intent("TCNotification: HTTP Request");
        request.putExtra("url", collectorUrl + "?site=" + siteId + "&container=" + containerId
                + "&rnd=" + state.getRandomUnsignedInt());
        request.putExtra("POSTData", encode(variables));
        LocalBroadcastManager.getInstance(appContext).sendBroadcast(request);
    }

    private static String encode(Map<String, String> variables) {
        StringBuilder body = new StringBuilder();
        try {
            for (Map.Entry<String, String> variable : variables.entrySet()) {
                if (body.length() > 0) {
                    body.append('&');
                }
                body.append(URLEncoder.encode(variable.getKey(), "UTF-8")).append('=');
                if (variable.getValue() != null) {
                    body.append(URLEncoder.encode(variable.getValue(), "UTF-8"));
                }
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return body.toString();
    }
}
