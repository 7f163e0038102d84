package fr.allano.common.android.ui.toolkit.wizard;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import fr.allano.common.android.ui.toolkit.Activity;
import fr.allano.common.android.ui.toolkit.Application;
import fr.allano.vvmandroid.R;

/**
 * Wizard page that shows HTML in a WebView. Its intent carries the id of a string resource whose
 * text is the URL to load.
 */
public class HTMLActivity extends Activity {
    private static final String EXTRA_ACTIVITY_CONTENT = HTMLActivity.class.getName() + ".content";

    private WebView mContent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        System.gc();
        mContent = new WebView(this);
        // A plain WebViewClient keeps link clicks inside this WebView instead of handing them to
        // another app.
        mContent.setWebViewClient(new WebViewClient());
        mContent.setVerticalScrollBarEnabled(false);
        setContentView(mContent);

        updateContent();

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The wizard's validate button sends this page's intent again with this extra. The parent
        // must be a WizardGroupActivity; it runs the page's validation hook and moves on.
        if (intent.getExtras().getBoolean(WizardGroupActivity.EXTRA_WIZARD_VALIDATE)) {
            ((WizardGroupActivity) getParent()).acknowledgeValidate();
        }
        // This must come before updateContent(), which reads its extras from getIntent().
        setIntent(intent);
        updateContent();
    }

    private void updateContent() {
        // This is the id of a string resource, and its text is used as the URL.
        final int contentUrlId = getIntent().getExtras().getInt(EXTRA_ACTIVITY_CONTENT);
        mContent.loadUrl(getString(contentUrlId));
    }

    /**
     * SINGLE_TOP sends a repeated launch to onNewIntent(), so the existing WebView is reused.
     */
    static Intent asIntent(final int textResId) {
        return new Intent()
        .setClass(Application.getContext(), HTMLActivity.class)
        .putExtra(EXTRA_ACTIVITY_CONTENT, textResId)
        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    }

    @Override
    public boolean onKeyDown( final int keyCode, final KeyEvent event ) {
        // retourne à la page précédente ou ferme la vue si appui sur retour
        if ( keyCode == KeyEvent.KEYCODE_BACK ) { return getPreviousPage(); }

        return super.onKeyDown( keyCode, event );
    }

    /**
     * Refresh l'affichage sur une page si l'utilisateur
     * est en train d'utiliser la vue en cours pour
     * afficher son guide utilisateur (par cliques dans les liens
     * par exemple..)
     * Clos la vue sinon..
     * @return true
     */
    public boolean getPreviousPage() {

        // Si l'utilisateur a cliqué sur des liens vers d'autres
        // pages du userguide...
        if (mContent != null &&
                mContent.getUrl() != null &&
                !mContent.getUrl().equals(getString(R.string.userguide_content)) &&
                mContent.canGoBack()) {

            // Going back happens only away from the user guide start page and only when there is
            // history. Otherwise the whole wizard is closed.
            mContent.goBack();
        }
        else {
            // ou bien pas d'historique disponible..
            // on stoppe la vue..
            this.getParent().finish();
        }
        // The back key is always consumed, so the default back handling never runs.
        return true;
    }
}
