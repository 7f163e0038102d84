/*
 * Stand-in for the Android Market client library (com.gc.android.market.api), which no package
 * registry serves. Together with MarketCatalog and model.Market it is a small in-process app
 * store: apps are published into its catalogue with their version code, and a session answers
 * AppsRequest queries from that catalogue. A session without an auth token is refused, as the
 * store would refuse it. Only the members MarketUpdateChecker calls exist here.
 */
package com.gc.android.market.api;

import com.gc.android.market.api.model.Market;

import java.util.ArrayList;
import java.util.List;

/**
 * A session with the app store: requests are queued by append and sent by flush, which hands
 * each answer to the callback given with its request.
 */
public class MarketSession {

    /**
     * Receives the answer to one request.
     */
    public interface Callback<T> {
        void onResult(Market.ResponseContext context, T response);
    }

    private String mAuthSubToken;

    private final List<Market.AppsRequest> mRequests = new ArrayList<Market.AppsRequest>();

    private final List<Callback<Market.AppsResponse>> mCallbacks = new ArrayList<Callback<Market.AppsResponse>>();

    public MarketSession() {
    }

    /**
     * Set the token of the account the requests are made for.
     */
    public void setAuthSubToken(String token) {
        mAuthSubToken = token;
    }

    /**
     * Queue a request; it is answered on the next flush.
     */
    public void append(Market.AppsRequest request, Callback<Market.AppsResponse> callback) {
        mRequests.add(request);
        mCallbacks.add(callback);
    }

    /**
     * Send the queued requests and deliver each answer to its callback, in order.
     *
     * @throws IllegalStateException when the session has no auth token (the store answers 401)
     */
    public void flush() {
        if (mAuthSubToken == null || mAuthSubToken.length() == 0) {
            mRequests.clear();
            mCallbacks.clear();
            throw new IllegalStateException("401 Unauthorized: no auth token for the market session");
        }
        final Market.ResponseContext context = new Market.ResponseContext();
        while (!mRequests.isEmpty()) {
            final Market.AppsRequest request = mRequests.remove(0);
            final Callback<Market.AppsResponse> callback = mCallbacks.remove(0);
            final List<Market.App> apps = new ArrayList<Market.App>();
            final Integer versionCode = MarketCatalog.getVersionCode(request.getAppId());
            if (versionCode != null) {
                apps.add(new Market.App(versionCode));
            }
            callback.onResult(context, new Market.AppsResponse(apps));
        }
    }
}
