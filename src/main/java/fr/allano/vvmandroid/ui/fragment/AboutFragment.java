/*
 * Fills the about screen with the application's name, version and build text, and on each resume
 * sets the host's action bar title and up arrow.
 */
package fr.allano.vvmandroid.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import fr.allano.common.android.ui.toolkit.Application;
import fr.allano.vvmandroid.R;
import fr.allano.vvmandroid.ui.activity.Navigation;

/**
 * About screen: the application name, version and build.
 */
public class AboutFragment extends AbstractFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Inflated with no parent, so layout parameters on the layout's root are not applied; the
        // returned view is attached to the container by the fragment system.
        View view = inflater.inflate(R.layout.about_fragment, null);
        ((TextView) view.findViewById(R.id.about_version)).setText(Application.getName() + " " + Application.getVersionName());
        ((TextView) view.findViewById(R.id.about_text)).setText(getString(R.string.about_dialog_about_text, getString(R.string.app_build)));
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        Navigation navigation = (Navigation) this.getActivity();
        // The cast above requires the host to be Navigation; the bar may be absent, hence the
        // check.
        if (navigation.getSupportActionBar() != null) {
            navigation.getSupportActionBar().setTitle(R.string.about_dialog_about_title);
            navigation.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }
}
