/*
 * Shows the terms of use in a WebView loaded from the address held in a string resource, sends a
 * TagCo page event once per view creation, and sets the action bar on every resume. Back presses
 * first walk the WebView history, and onBackPressed returns false only when there is no earlier
 * page, so the caller can handle the press itself.
 */
package fr.allano.vvmandroid.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import fr.allano.common.android.zentatix.TagCo;
import fr.allano.vvmandroid.R;
import fr.allano.vvmandroid.ui.activity.Navigation;

/**
 * Terms of use (CGU) screen.
 */
public class NutFragment extends AbstractFragment {

    private WebView webview;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.nut_fragment, null);

        //Webview settings
        webview = (WebView) view.findViewById(R.id.webview);
        webview.loadUrl(getActivity().getResources().getString(R.string.nut_welcome_content));
        webview.requestFocus();

        TagCo.sendPageEvent("Cgu", "Cgu", "Information", "Conditions_utilisation");
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The host activity must be a Navigation, otherwise this cast throws ClassCastException.
        Navigation navigation = (Navigation) this.getActivity();
        if (navigation.getSupportActionBar() != null) {
            navigation.getSupportActionBar().setTitle(R.string.cgu);
            navigation.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Navigates back inside the WebView history when possible.
     * @return true if the back press was consumed
     */
    @Override
    public boolean onBackPressed() {
        boolean result = false;
        // Example: after following one link, canGoBack is true, so the press moves back and
        // returns true; on the first page it returns false.
        if (webview.canGoBack()) {
            webview.goBack();
            result = true;
        }
        return result;
    }
}
