/*
 * Asks the app market, through the first "com.google" account on the device, for the published
 * version code of this application and reports an update when it is higher than the installed one.
 * MarketUpdateManager creates it only by reflection after its SDK check. check runs on the
 * manager's worker thread, where the blocking token calls wait. The session callback builds an
 * UpdateInfos bound to the manager and hands it to manager.onUpdateAvailable.
 */
package fr.allano.common.android.tools.update;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.util.Log;

import com.gc.android.market.api.MarketSession;
import com.gc.android.market.api.model.Market;

import fr.allano.common.android.ui.toolkit.Application;
import fr.allano.vvmandroid.R;

/**
 * UpdateChecker abstraction to reflect java runtime loading requirement for new api.
 */
@SuppressLint("NewApi")
class MarketUpdateChecker implements MarketUpdateManager.UpdateChecker {

    /**
     * Uses the fully qualified class name, unlike the simple name used by the other update
     * classes.
     */
    private static final String TAG = Application.getApplicationTag() + "-" + MarketUpdateChecker.class.getName();

    private final String mMarketAppId;

    @SuppressLint("NewApi")
    public MarketUpdateChecker() {
        // A public no-argument constructor is what Class.newInstance in MarketUpdateManager needs.
        mMarketAppId = Application.getContext().getString(R.string.operator_application_android_market_id);
    }

    @Override
    @SuppressLint("NewApi")
    public void check(final MarketUpdateManager manager) {
        final AccountManager mgr = AccountManager.get(Application.getContext());
        final Account[] accounts = mgr.getAccountsByType("com.google");
        // With no such account the method returns without contacting the market or notifying
        // anyone.
        if (accounts.length > 0) {
            final Account account = accounts[0];
            try {
                // hack to invalidate old auth tokens
                String token = mgr.getAuthToken(account, "android", true, null, null).getResult().get(AccountManager.KEY_AUTHTOKEN)
                        .toString();
                mgr.invalidateAuthToken(account.type, token);
                // get good token
                token = mgr.getAuthToken(account, "android", true, null, null).getResult().get(AccountManager.KEY_AUTHTOKEN)
                        .toString();

                final MarketSession session = new MarketSession();
                session.setAuthSubToken(token);

                final Market.AppsRequest appsRequest = Market.AppsRequest.newBuilder().setAppId(mMarketAppId).build();

                session.append(appsRequest, new MarketSession.Callback<Market.AppsResponse>() {

                    @Override
                    public void onResult(final Market.ResponseContext context, final Market.AppsResponse response) {
                        // Only the first application in the response is read, and an update is
                        // reported only for a strictly higher version code.
                        final int version = response.getApp(0).getVersionCode();
                        if (version > Application.getVersionCode()) {
                            // UpdateInfos is an inner class, so it must be created through the
                            // manager instance; mUpdatePackage stays null because this path
                            // downloads nothing.
                            final UpdateManager.UpdateInfos infos = manager.new UpdateInfos();
                            infos.mMajorUpdate = false;
                            infos.mMinorUpdate = false;
                            infos.mUpdate = true;
                            infos.mUpdateVersionCode = version;
                            infos.mUpdateText = Application.getContext().getString(R.string.operator_update_text);
                            manager.onUpdateAvailable(infos);
                        }

                    }
                });
                session.flush();
            } catch (final Exception e) {
                if (Application.DEBUG) {
                    Log.d(TAG, "Exception when trying to contact android market: " + e.getLocalizedMessage());
                }
            }
        }
    }
}
