/*
 * Shows the user guide in a WebView with caching off and a progress bar that is hidden when a page
 * finishes loading. AppWebViewClients keeps every link inside this WebView. onBackPressed reloads
 * the start URL when another page is showing, and passes the press to the parent implementation
 * only when the start page is already showing.
 */
package fr.allano.vvmandroid.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import fr.allano.common.android.zentatix.TagCo;
import fr.allano.vvmandroid.R;
import fr.allano.vvmandroid.ui.activity.Navigation;

/**
 * User Guide Fragment (help)
 */
public class UserGuideFragment extends AbstractFragment {

    private WebView webview;
    private ProgressBar loading;
    /**
     * Start URL, read once in onCreateView and used by onBackPressed to tell whether the start
     * page is showing.
     */
    private String mUrl;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.user_guide_fragment, null);

        mUrl = getActivity().getResources().getString(R.string.userguide_content);
        loading = (ProgressBar) view.findViewById(R.id.loading);
        webview = (WebView) view.findViewById(R.id.webview);
        webview.loadUrl(mUrl);
        webview.requestFocus();
        webview.setWebViewClient(new AppWebViewClients());
        // LOAD_NO_CACHE loads each page from the network instead of the cache.
        webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        TagCo.sendPageEvent("Guide", "Guide", "Information", "Guide_utilisateur");
        return view;
    }


    public class AppWebViewClients extends WebViewClient {

        public AppWebViewClients() {
            super();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // Loading the URL into the same view and returning true keeps navigation inside the
            // guide rather than passing it to another app.
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {

            super.onPageFinished(view, url);
            // The bar is hidden after the first finished page and is not shown again for later
            // pages.
            loading.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        Navigation navigation = (Navigation) this.getActivity();
        if (navigation.getSupportActionBar() != null) {
            navigation.getSupportActionBar().setTitle(R.string.guide);
            navigation.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Goes back to the guide's start page before leaving the screen.
     * @return true if the back press was consumed
     */
    @Override
    public boolean onBackPressed() {
        boolean result = false;
        // The comparison is exact. Example: on a subpage the first press reloads the start page
        // and returns true, and the next press goes to the parent implementation.
        if (!mUrl.equals(webview.getUrl())) {
            webview.loadUrl(mUrl);
            result = true;
        }
        else {
            /* The WebView url was equal to the one we wanted.
             We continue to the regular back button mechanism. */
            result = super.onBackPressed();
        }
        return result;
    }
}
