/*
 * Hosts the message tabs: a ViewPager filled by MessagePagerAdapter, whose pages are
 * MessageListFragment instances, with a TabLayout bound to it. Each IMessageAction call is
 * forwarded to the list fragment that the adapter returns for a page index, mostly the page now
 * shown. selectedMessage and notselectedMessage instead go to pages 0 and 1, so both of those
 * lists change together. Page changes come back through onPageSelected, which asks the activity to
 * rebuild its options menu.
 */
package fr.allano.vvmandroid.ui.fragment;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import fr.allano.vvmandroid.R;
import fr.allano.vvmandroid.tools.Configuration;
import fr.allano.vvmandroid.tools.VVMApplication;
import fr.allano.vvmandroid.ui.IMessageAction;
import fr.allano.vvmandroid.ui.activity.Navigation;
import fr.allano.vvmandroid.ui.adapters.MessagePagerAdapter;

/**
 * The tabbed message lists
 */
public class MessagesFragment extends AbstractFragment implements IMessageAction, ViewPager.OnPageChangeListener {

    private Configuration mConf = null;

    /** The pager adapter */
    private MessagePagerAdapter adapter;

    private ViewPager viewPager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.messages_fragment, null);

        // The child fragment manager nests the list pages in this fragment's lifecycle rather than
        // the activity's.
        adapter = new MessagePagerAdapter(getActivity(), getChildFragmentManager());

        viewPager = (ViewPager) view.findViewById(R.id.pager);
        viewPager.setAdapter(adapter);
        // Registering this fragment routes page changes to onPageSelected; the other two listener
        // methods are left empty.
        viewPager.addOnPageChangeListener(this);

        final TabLayout tabLayout = (TabLayout) view.findViewById(R.id.tablayout);
        tabLayout.setupWithViewPager(viewPager);

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mConf = VVMApplication.getConfiguration();

    }

    @Override
    public void onResume() {
        super.onResume();
        Navigation activity = (Navigation) getActivity();
        // The cast above requires the host to be a Navigation. The action bar belongs to the
        // activity, so the title and zero elevation set here last until another fragment, such as
        // MoreFragment with elevation 5, sets its own.
        if (activity.getSupportActionBar() != null) {
            activity.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            activity.getSupportActionBar().setTitle(R.string.title_message);

            activity.getSupportActionBar().setElevation(0);

        }
    }

    public MessageListFragment getCurrentFragment() {

        return adapter.getIndexFragment(viewPager.getCurrentItem());

    }

    public String getCurrentType() {
        // Reads the page's field directly, so the result is null when that page was never given a
        // type through setTypeMessage.
        return adapter.getIndexFragment(viewPager.getCurrentItem()).mCurrentType;
    }

    @Override
    public boolean saveMessage() {
        return adapter.getIndexFragment(viewPager.getCurrentItem()).saveMessage();
    }

    @Override
    public boolean deleteMessage() {
        return adapter.getIndexFragment(viewPager.getCurrentItem()).deleteMessage();
    }

    @Override
    public int getSelectedMessage() {
        return adapter.getIndexFragment(viewPager.getCurrentItem()).getSelectedMessage();
    }


    @Override
    public void selectedMessage() {
        // Pages 0 and 1 are addressed by fixed index, so both lists enter selection mode with no
        // item focused, whichever tab is shown.
        adapter.getIndexFragment(0).selectedMessage();
        adapter.getIndexFragment(1).selectedMessage();

    }

    @Override
    public void unselectedMessage() {
        adapter.getIndexFragment(viewPager.getCurrentItem()).unselectedMessage();
    }

    @Override
    public void selectedAllMessage() {
        adapter.getIndexFragment(viewPager.getCurrentItem()).selectedAllMessage();

    }


    @Override
    public void notselectedMessage() {
        // Clears selection mode and focus on both pages, not only the visible one.
        adapter.getIndexFragment(0).notselectedMessage();
        adapter.getIndexFragment(1).notselectedMessage();
    }


    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }


    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageSelected(int position) {
        final Navigation activity = (Navigation) getActivity();
        // Refresh the options menu for the selected tab
        activity.invalidateOptionsMenu();
    }
}
