package fr.allano.vvmandroid.ui.fragment;

import fr.allano.vvmandroid.R;
import fr.allano.vvmandroid.ui.activity.Navigation;

/**
 * Saved messages screen: the list of the messages moved to the saved messages (tag "favorites").
 */
public class MessageListSaveFragment extends MessageListFragment {

    @Override
    public void onResume() {
        super.onResume();
        Navigation activity = (Navigation) getActivity();
        if (activity.getSupportActionBar() != null) {
            activity.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            activity.getSupportActionBar().setTitle(R.string.title_saved);
            activity.getSupportActionBar().setElevation(5);
        }
    }
}
