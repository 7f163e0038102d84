package fr.allano.vvmandroid.ui.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import fr.allano.vvmandroid.R;
import fr.allano.vvmandroid.ui.fragment.MessageListFragment;

import java.util.ArrayList;

/**
 * Two fixed tabs: unread messages at position 0, read messages at position 1. Each call to getItem
 * builds a new list fragment with its own filter.
 */
public class MessagePagerAdapter extends FragmentPagerAdapter {

    private Context mContext;
    private FragmentManager mFragmentManager;
    private ArrayList items;
    /**
     * Must match the cases in getItem and getPageTitle. Any other position gets a null fragment
     * and a null title.
     */
    private static final int NUM_OF_ITEMS = 2;

    public MessagePagerAdapter(Context context, FragmentManager fm) {
        super(fm);
        mContext = context;
        mFragmentManager = fm;
        items = new ArrayList();
    }

    @Override
    public Fragment getItem(int i) {
        Fragment mFragment = null;

        switch(i){

            case 0 :
                mFragment = new MessageListFragment();
                ((MessageListFragment)mFragment).setFilerMessage("STATUS = \"1\"");
                ((MessageListFragment)mFragment).setTypeMessage("unread");
                // Records the fragment by tab position so that getIndexFragment(0) returns the
                // unread list.
                items.add(0, mFragment);
                break;

            case 1 :
                mFragment = new MessageListFragment();
                ((MessageListFragment)mFragment).setFilerMessage("TAG IS NULL AND STATUS = \"0\"");
                ((MessageListFragment)mFragment).setTypeMessage("read");
                items.add(1, mFragment);
                break;

            default :
                break;

        }

        return mFragment;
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

    /**
     * Returns the fragment that getItem stored at this index. ArrayList.get throws if getItem has
     * not yet stored one there.
     */
    public MessageListFragment getIndexFragment(int index){
        return (MessageListFragment)items.get(index);
    }

}
