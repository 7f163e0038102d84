/*
 * Stand-in part of the Android Market client library (see MarketSession): the message types of
 * the store's API, limited to the app query and its answer.
 */
package com.gc.android.market.api.model;

import java.util.Collections;
import java.util.List;

/**
 * Message types exchanged with the store.
 */
public final class Market {

    private Market() {
    }

    /**
     * A query for the app with a given id.
     */
    public static final class AppsRequest {
        private final String mAppId;

        private AppsRequest(Builder builder) {
            mAppId = builder.mAppId;
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public String getAppId() {
            return mAppId;
        }

        public static final class Builder {
            private String mAppId;

            private Builder() {
            }

            public Builder setAppId(String appId) {
                mAppId = appId;
                return this;
            }

            public AppsRequest build() {
                return new AppsRequest(this);
            }
        }
    }

    /**
     * The apps matching a query; empty when the store does not hold the app.
     */
    public static final class AppsResponse {
        private final List<App> mApps;

        public AppsResponse(List<App> apps) {
            mApps = Collections.unmodifiableList(apps);
        }

        /**
         * @throws IndexOutOfBoundsException when the answer has no app at this index
         */
        public App getApp(int index) {
            return mApps.get(index);
        }
    }

    /**
     * One app entry of the store.
     */
    public static final class App {
        private final int mVersionCode;

        public App(int versionCode) {
            mVersionCode = versionCode;
        }

        public int getVersionCode() {
            return mVersionCode;
        }
    }

    /**
     * Context of an answer.
     */
    public static final class ResponseContext {
    }
}
