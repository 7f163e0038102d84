/*
 * Builds a menu page: onCreateView inflates the layout, looks up its buttons and gives each one a
 * click listener. Most buttons hand a new fragment to the hosting Navigation activity through
 * addContent, while the access code button starts the PINCodeSetup activity and the more button
 * opens an external store page with an ACTION_VIEW intent. onResume then sets the shared action
 * bar's title and elevation for this page.
 */
package fr.allano.vvmandroid.ui.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import fr.allano.common.android.zentatix.TagCo;
import fr.allano.vvmandroid.R;
import fr.allano.vvmandroid.ui.activity.Navigation;
import fr.allano.vvmandroid.ui.activity.PINCodeSetup;
import fr.allano.vvmandroid.ui.hubappli.HubAppliGetXml;

/**
 * The menu on main page
 */
public class MoreFragment extends AbstractFragment {


    protected Button moreButton;
    protected Button codeAccesButton;
    protected Button notifButton;
    protected Button settingsButton;
    protected Button cguButton;
    protected Button aboutButton;
    protected Button guideButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.more_fragment, null);
        codeAccesButton = (Button) view.findViewById(R.id.code_acces_btn);
        notifButton = (Button) view.findViewById(R.id.notif_btn);
        settingsButton = (Button) view.findViewById(R.id.settings_btn);
        cguButton = (Button) view.findViewById(R.id.cgu_btn);
        guideButton = (Button) view.findViewById(R.id.guide_btn);
        aboutButton = (Button) view.findViewById(R.id.about_btn);
        moreButton = (Button) view.findViewById(R.id.more_btn);
        // Captured once while the view is built; the listeners below that call addContent use this
        // reference, so the host must be a Navigation.
        final Navigation navigation = (Navigation) getActivity();
        codeAccesButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // An explicit intent naming PINCodeSetup opens that screen as its own activity
                // instead of swapping fragments.
                Intent PINCodeIntent = new Intent();
                PINCodeIntent.setClass(getActivity(), PINCodeSetup.class);
                startActivity(PINCodeIntent);
            }
        });
        notifButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Each click passes a new fragment instance, so repeated clicks hand over a fresh
                // one every time.
                navigation.addContent(new NotificationFragment());
            }
        });
        settingsButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                navigation.addContent(new PreferencesFragment());
            }
        });
        cguButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                navigation.addContent(new NutFragment());
            }
        });
        guideButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                navigation.addContent(new UserGuideFragment());
            }
        });

        moreButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The page event is sent before the intent, so it is recorded even when the launch
                // fails.
                TagCo.sendPageEvent("Plus_d_applis", "Plus_d_applis", "Information", "Plus_d_applis");
                // Any exception, such as no app able to handle the link, is caught and ignored, so
                // the click then has no visible effect.
                try {
                    getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/dev?id=0000000000000000000")));
                } catch (Exception e) {
                }
            }
        });

        view.findViewById(R.id.hub_btn).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Each opening fetches the catalogue: the fragment's read ends the fetch.
                new Thread(HubAppliGetXml.createHubAppliGetXML(navigation.getApplicationContext())).start();
                // The fetch runs on its own thread, so the fragment is added at once without
                // waiting for the fetch to finish.
                navigation.addContent(new HubAppliFragment());
            }
        });

        aboutButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                navigation.addContent(new AboutFragment());
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        Navigation activity = (Navigation) getActivity();
        if (activity.getSupportActionBar() != null) {
            activity.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            activity.getSupportActionBar().setTitle(R.string.title_more);

            // Elevation 5 brings back the action bar shadow that MessagesFragment sets to 0.
            activity.getSupportActionBar().setElevation(5);
        }
    }
}
