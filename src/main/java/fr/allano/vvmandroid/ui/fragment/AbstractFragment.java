package fr.allano.vvmandroid.ui.fragment;

import android.support.v4.app.Fragment;

/**
 * Base fragment with a back-press hook
 *
 * @see android.support.v4.app.Fragment
 */
public class AbstractFragment extends Fragment {

    /**
     * Returns false so the back press is not consumed. Subclasses return true when they handle it.
     */
    public boolean onBackPressed() {
        return false;
    }

    public void destroy() {

    }

    @Override
    public void onResume() {
       super.onResume();
    }
}
