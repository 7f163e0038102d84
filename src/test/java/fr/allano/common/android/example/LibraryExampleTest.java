/*
 * Drives an activity, SendersScreen, that shows three adapter items one at a time in a FlingPanel
 * and starts a MarketUpdateManager check from onCreate. The test first publishes a higher version
 * code in MarketCatalog and registers a Google account with a token. It then launches the screen
 * and waits for the update toast. The result reaches the screen through onUpdateAvailable, which
 * posts the toast to the UI thread, so the test has to keep idling the main looper until the toast
 * appears. tearDown withdraws the published entry so the next test starts without it.
 */
package fr.allano.common.android.example;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.gc.android.market.api.MarketCatalog;

import fr.allano.common.android.tools.update.MarketUpdateManager;
import fr.allano.common.android.tools.update.RenewingAccountManagerShadow;
import fr.allano.common.android.tools.update.UpdateManager;
import fr.allano.common.android.ui.toolkit.Application;
import fr.allano.common.android.ui.toolkit.FlingPanel;
import fr.allano.common.android.ui.toolkit.SmartUpdateAdapter;
import fr.allano.common.android.ui.toolkit.ToastManager;
import fr.allano.vvmandroid.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * Example of a caller of the library: a screen paging through an adapter's items with a
 * FlingPanel (swiped left and right by the user) that also asks the app store for a newer
 * version and tells the user in a toast.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RenewingAccountManagerShadow.class)
public class LibraryExampleTest {

    public static class SendersScreen extends Activity implements UpdateManager.OnUpdateAvailableListener {
        FlingPanel mPanel;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            ArrayAdapter<String> senders = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
                    new String[] {"Anna", "Bob", "Cleo"});
            mPanel = new FlingPanel(this);
            // The array adapter is wrapped so the panel can page through it; shallMoveForwardFrom
            // answers true whatever cursor it is given.
            mPanel.setAdapter(new SmartUpdateAdapter(senders) {
                @Override
                public boolean shallMoveForwardFrom(Object cursor) {
                    return true;
                }
            });
            // Position 1 is the second of the three items, which the test expects to find as the
            // panel's first child right after setup.
            mPanel.setCurrentPanel(1);
            setContentView(mPanel);

            // The activity itself is the listener passed to the constructor, so its
            // onUpdateAvailable receives the result; start is used, so onCreate returns before the
            // check ends.
            new MarketUpdateManager(this).start();
        }

        @Override
        public void onUpdateAvailable(final UpdateManager.UpdateInfos infos) {
            // called on the checker's thread
            runOnUiThread(new Runnable() {
                public void run() {
                    ToastManager.getInstance().longToast(SendersScreen.this, infos.getUpdateText());
                }
            });
        }
    }

    /**
     * Read once when the test object is built; the test publishes this id and tearDown withdraws
     * it.
     */
    private final String mAppId = Application.getContext().getString(R.string.operator_application_android_market_id);

    @After
    public void tearDown() {
        MarketCatalog.withdraw(mAppId);
    }

    @Test
    public void pagerAndUpdateCheck() throws InterruptedException {
        // the store offers a newer version of the app, and the phone has a store account
        MarketCatalog.publish(mAppId, Application.getVersionCode() + 1);
        Account account = new Account("user@example.org", "com.google");
        AccountManager accounts = AccountManager.get(Application.getContext());
        shadowOf(accounts).addAccount(account);
        // "android" is the token type that RenewingAccountManagerShadow reissues when a token of
        // the account type is invalidated.
        accounts.setAuthToken(account, "android", "token-1");

        // setupActivity runs onCreate through resume, so the panel and the background check both
        // exist when it returns.
        SendersScreen screen = Robolectric.setupActivity(SendersScreen.class);
        assertEquals("Bob", ((TextView) screen.mPanel.getChildAt(0)).getText());

        String update = Application.getContext().getString(R.string.operator_update_text);
        // Polls up to 100 times with 50 ms sleeps, about five seconds, because the check runs on
        // another thread; each idle runs the Runnable it posted, which shows the toast.
        for (int i = 0; i < 100 && !update.equals(ShadowToast.getTextOfLatestToast()); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(update, ShadowToast.getTextOfLatestToast());
    }
}
