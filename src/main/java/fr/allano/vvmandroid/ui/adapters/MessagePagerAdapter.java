/*
 * Supplies a two-page tab pager of message lists: page 0 holds unread messages and page 1 read
 * messages, each a MessageListFragment given a matching filter and type. getItem creates a page's
 * fragment when the FragmentPagerAdapter asks for it and also records it in items, so
 * getIndexFragment can later hand that same fragment back to callers. getPageTitle supplies the
 * matching tab labels from string resources.
 */
package fr.allano.vvmandroid.ui.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import fr.allano.vvmandroid.R;
import fr.allano.vvmandroid.ui.fragment.MessageListFragment;

import java.util.ArrayList;

public class MessagePagerAdapter extends FragmentPagerAdapter {

    private Context mContext;
    private FragmentManager mFragmentManager;
    /**
     * Fragments created by getItem, each stored at the index of its own page.
     */
    private ArrayList<MessageListFragment> items;
    /**
     * Page count returned by getCount; getItem and getPageTitle handle exactly these two positions
     * and return null for any other.
     */
    private static final int NUM_OF_ITEMS = 2;

    public MessagePagerAdapter(Context context, FragmentManager fm) {
        super(fm);
        mContext = context;
        mFragmentManager = fm;
        items = new ArrayList<>();
    }

    @Override
    public Fragment getItem(int i) {
        MessageListFragment fragment = null;

        switch(i){

            case 0 :
                fragment = new MessageListFragment();
                fragment.setFilterMessage(MessageListFragment.FILTER_UNREAD_MESSAGE);
                fragment.setTypeMessage(MessageListFragment.TYPE_UNREAD_MESSAGE);
                items.add(0, fragment);
                break;

            case 1 :
                fragment = new MessageListFragment();
                fragment.setFilterMessage(MessageListFragment.FILTER_READ_MESSAGE);
                fragment.setTypeMessage(MessageListFragment.TYPE_READ_MESSAGE);
                items.add(1, fragment);
                break;

            default :
                break;

        }

        return fragment;
    }

    @Override
    public int getCount() {
        return NUM_OF_ITEMS;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        String title = null;

        switch(position){

            case 0 :
                title = mContext.getResources().getString(R.string.tab_message_unread);
                break;

            case 1 :
                title = mContext.getResources().getString(R.string.tab_message_read);
                break;

            default :
                break;

        }

        return title;
    }

    public MessageListFragment getIndexFragment(int index){
        return items.get(index);
    }

}
