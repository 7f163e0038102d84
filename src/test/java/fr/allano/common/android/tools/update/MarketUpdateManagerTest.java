/*
 * Checks MarketUpdateManager against MarketCatalog entries published for this application's store
 * id and against the Google accounts held by the account manager shadow. Each test publishes a
 * version code relative to Application.getVersionCode and may add a store account with an
 * "android" token. check calls checkForUpdates on the test thread and collects any result in
 * mFound, while the first test uses start and waits on a queue. tearDown withdraws the published
 * entry, because the catalog is reached through static calls.
 */
package fr.allano.common.android.tools.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;

import com.gc.android.market.api.MarketCatalog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

import fr.allano.common.android.ui.toolkit.Application;
import fr.allano.vvmandroid.R;

/** Update check against the app store stand-in, with the phone's store account. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RenewingAccountManagerShadow.class)
public class MarketUpdateManagerTest {
    private String mAppId;
    private final List<UpdateManager.UpdateInfos> mFound = new ArrayList<UpdateManager.UpdateInfos>();
    private RenewingAccountManagerShadow mAccounts;

    @Before
    public void setUp() {
        mAppId = Application.getContext().getString(R.string.operator_application_android_market_id);
        mAccounts = Shadow.extract(AccountManager.get(Application.getContext()));
    }

    @After
    public void tearDown() {
        MarketCatalog.withdraw(mAppId);
    }

    private void addStoreAccount() {
        Account account = new Account("user@example.org", "com.google");
        mAccounts.addAccount(account);
        // The token is set through the real AccountManager, which the shadow backs, so the update
        // check reads this token.
        AccountManager.get(Application.getContext()).setAuthToken(account, "android", "token-1");
    }

    private void check() {
        // checkForUpdates is called directly, and the tests read mFound as soon as check returns.
        new MarketUpdateManager(infos -> mFound.add(infos)).checkForUpdates();
    }

    @Test
    public void newerVersionInTheStoreIsReported() throws Exception {
        addStoreAccount();
        MarketCatalog.publish(mAppId, Application.getVersionCode() + 1);
        LinkedBlockingQueue<UpdateManager.UpdateInfos> result = new LinkedBlockingQueue<UpdateManager.UpdateInfos>();

        // start returns at once; poll waits up to ten seconds for the result and returns null if
        // none arrives.
        new MarketUpdateManager(result::add).start();

        UpdateManager.UpdateInfos infos = result.poll(10, TimeUnit.SECONDS);
        assertTrue(infos.isUpdate());
        // A version code one higher counts as an update that is neither major nor minor and
        // carries the default update text from resources.
        assertFalse(infos.isMajorUpdate() || infos.isMinorUpdate());
        assertEquals(Application.getVersionCode() + 1, infos.getUpdateVersionCode());
        assertEquals(Application.getContext().getString(R.string.operator_update_text), infos.getUpdateText());
    }

    @Test
    public void noUpdateWhenTheStoreHasNothingNewer() {
        addStoreAccount();
        // The first check runs with nothing published and the second with the installed version
        // code itself; neither may be reported.
        check();
        MarketCatalog.publish(mAppId, Application.getVersionCode());
        check();
        assertTrue(mFound.isEmpty());
    }

    @Test
    public void noUpdateWithoutAStoreAccountOrToken() {
        MarketCatalog.publish(mAppId, Application.getVersionCode() + 1);
        // The first check runs with no account and the second with an account that has no token,
        // so the newer version is reported neither time.
        check();
        Account account = new Account("user@example.org", "com.google");
        mAccounts.addAccount(account);
        check();
        assertTrue(mFound.isEmpty());
    }
}
