package fr.allano.common.android.tools.update;

import android.accounts.Account;
import android.accounts.AccountManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;

/**
 * The phone's account manager with an authenticator that, like the store account's one, issues
 * a fresh token once the old one has been invalidated.
 */
@Implements(AccountManager.class)
public class RenewingAccountManagerShadow extends ShadowAccountManager {
    private int mIssued;

    @Implementation
    @Override
    protected void invalidateAuthToken(String accountType, String authToken) {
        super.invalidateAuthToken(accountType, authToken);
        for (Account account : getAccountsByType(accountType)) {
            if (peekAuthToken(account, "android") == null) {
                setAuthToken(account, "android", "renewed-" + (++mIssued));
            }
        }
    }
}
