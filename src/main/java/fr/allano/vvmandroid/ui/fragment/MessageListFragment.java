package fr.allano.vvmandroid.ui.fragment;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import fr.allano.common.android.zentatix.TagCo;
import fr.allano.common.android.tools.NetworkStatus;
import fr.allano.vvmandroid.R;
import fr.allano.vvmandroid.service.IMainService;
import fr.allano.vvmandroid.service.MainServiceCallback;
import fr.allano.vvmandroid.storage.GroupSort;
import fr.allano.vvmandroid.storage.Message;
import fr.allano.vvmandroid.storage.MessageGroupCursor;
import fr.allano.vvmandroid.storage.NoGroupSort;
import fr.allano.vvmandroid.storage.VVMProvider;
import fr.allano.vvmandroid.tools.Configuration;
import fr.allano.vvmandroid.tools.VVMApplication;
import fr.allano.vvmandroid.ui.IMessageAction;
import fr.allano.vvmandroid.ui.MessageViewWrapper;
import fr.allano.vvmandroid.ui.actions.MessageAction;
import fr.allano.vvmandroid.ui.actions.MessageActionPolicyResolver;
import fr.allano.vvmandroid.ui.activity.Navigation;
import fr.allano.vvmandroid.ui.adapters.RecyclerViewListener;
import fr.allano.vvmandroid.ui.adapters.recycler.MessageRecyclerAdapter;
import fr.allano.vvmandroid.widget.MessageItemView;

import java.util.ArrayList;

/**
 * Displays a list of messages
 */
public class MessageListFragment extends AbstractFragment implements RecyclerViewListener, IMessageAction {

    /**
     * Tab type keys. They are compared with mCurrentType to choose the statistics page names and
     * to decide whether the loading bar may show.
     */
    public final static String TYPE_READ_MESSAGE = "read";
    public final static String TYPE_UNREAD_MESSAGE = "unread";
    public final static String TYPE_SAVE_MESSAGE = "save";
    /**
     * Raw SQL selection clauses, passed as the selection of the messages query with no selection
     * arguments. handleIntent appends a clause that excludes deleted messages to whichever one is
     * set.
     */
    public final static String FILTER_READ_MESSAGE = "TAG IS NULL AND STATUS = \"0\"";
    public final static String FILTER_UNREAD_MESSAGE = "STATUS = \"1\"";
    public final static String FILTER_SAVE_MESSAGE = "TAG = \"favorites\"";
    public final static String FILTER_INBOX_MESSAGE = "(TAG IS NULL OR TAG != \"trash\") AND (LIFETIME != 0 OR NEW_LIFETIME != 0)";

    /* Group sort type */
    public static final String GROUP_ALPHANUMERIC = "fr.allano.vvmandroid.storage.AlphaNumericGroupSort";

    /**
     * Set through setTypeMessage and setFilterMessage before the view exists. onActivityCreated
     * reads both to decide on the loading bar, and handleIntent queries with the filter.
     */
    public String mCurrentType = null;
    public String mCurrentFilter = null;
    protected String mCurrentGroup = null;
    private GroupSort mCurrentGroupSort = null;
    /* used for cursor */
    MessageGroupCursor mCursor = null;
    /* The current item is stored here */
    long mCurrentItemId = 0;
    /* The service callback for synchronization */
    private MainServiceCallback mainServiceCallback = new MainServiceCallback() {
        @Override
        public void triggerSynchronizationResult(boolean issuccessfull) throws RemoteException {
            // The callback declares RemoteException and can run off the main thread, so the view
            // change is posted to the UI thread. Once the fragment is detached there is no
            // activity and nothing is done.
            if (getActivity() != null) {
                try {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Any sync result, success or failure, hides the loading bar.
                            loading.setVisibility(View.GONE);
                        }
                    });
                } catch (Exception e) {
                }
            }
        }
    };

    protected Configuration mConf;
    private Context mContext;
    private Navigation mActivity;

    private RecyclerView listview;
    private TextView emptyView;
    private View footer;
    private ProgressBar loading;

    /** Adapter for the list */
    private MessageRecyclerAdapter adapter;

    /**
     * Observer used to check when the content of the messages database changes.
     * When the event is fired, the list is refreshed
     */
    final ContentObserver mObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            // When attached, the refresh is posted to the UI thread and delayed by 200 ms. When
            // detached, it runs at once on the looper of the thread that built the fragment,
            // because the observer's Handler was created during field initialisation.
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                handleObserverIntent();
                            }
                        }, 200);
                    }
                });
            } else {
                handleObserverIntent();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Inflated with a null parent, so the root layout parameters are not resolved against the
        // container.
        View view = inflater.inflate(R.layout.message_list_fragment, null);
        listview = (RecyclerView) view.findViewById(R.id.message_list);
        emptyView = (TextView) view.findViewById(R.id.message_empty);
        footer = view.findViewById(R.id.message_list_footer);
        loading = (ProgressBar) view.findViewById(R.id.msg_loading);
        return view;
    }


    /**
     * Called after the activity has finished its own creation.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        listview.setHasFixedSize(true);
        // use a linear layout manager
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        listview.setLayoutManager(layoutManager);

        // specify an adapter
        this.adapter = new MessageRecyclerAdapter(getActivity(), this);
        listview.setAdapter(adapter);


        // mContext is set here and used by onStart and onStop, so the observer relies on onStart
        // running after this method.
        mConf = VVMApplication.getConfiguration();
        mContext = this.getContext();

        mActivity = (Navigation) getActivity();

        // This compares the raw filter set by the tab. The bar shows only on the unread tab,
        // online, with a sync already started. Any failure hides it.
        try {
            // if network is up / unread messages with the unread filter / synchro has already started, show loading
            if (checkNetworkStatus() && mCurrentType != null && mCurrentType.equals(MessageListFragment.TYPE_UNREAD_MESSAGE) && mCurrentFilter != null
                    && mCurrentFilter.equals(MessageListFragment.FILTER_UNREAD_MESSAGE) && VVMApplication.hasStartSync()) {
                loading.setVisibility(View.VISIBLE);
            } else {
                loading.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
            loading.setVisibility(View.GONE);
        }

        handleIntent();


    }

    /**
     * The group argument is ignored; every list uses NoGroupSort.
     */
    private GroupSort getActiveGroupMethod(String group) {
        return new NoGroupSort();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Passing true also notifies for URIs below CONTENT_URI, so a change to a single message
        // refreshes the list. This is paired with the unregister in onStop.
        mContext.getContentResolver().registerContentObserver(VVMProvider.Messages.CONTENT_URI, true, mObserver);

        // Registers to synchronization, which onStop unregisters. When no service is bound yet, no
        // sync result reaches this fragment. The bar is then hidden only by a database change.
        IMainService iService = VVMApplication.getIService();
        if (iService != null) {
            registerServiceUpdate(iService);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        mContext.getContentResolver().unregisterContentObserver(mObserver);

        /* Unregister to synchronization */
        IMainService iService = VVMApplication.getIService();
        if (iService != null) {
            unregisterServiceUpdate(iService);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Send statistics if tab selected
        if (isVisibleToUser) {
            // Only the read and unread tabs send a page event here.
            if (mCurrentType != null && mCurrentType.equals(MessageListFragment.TYPE_READ_MESSAGE)) {
                TagCo.sendPageEvent("Messages", "Lus", "Information", "Liste_messages");
            } else if (mCurrentType != null && mCurrentType.equals(MessageListFragment.TYPE_UNREAD_MESSAGE)) {
                TagCo.sendPageEvent("Messages", "Non_lus", "Information", "Liste_messages");
            }
        }
    }

    @Override
    public void onDestroy() {
        // The cursor is closed and removed from the activity's management together, so the
        // activity does not requery it later.
        if (mCursor != null) {
            mCursor.close();
            mActivity.stopManagingCursor(mCursor);
            mCursor = null;
        }
        super.onDestroy();
    }

    @Override
    public void onItemClick(RecyclerView.ViewHolder viewHolder, int position) {
        // position indexes the list built in handleIntent, which holds one Message per cursor
        // group.
        Message message = adapter.getItem(position);
        // Send statistics
        if (mCurrentType != null && mCurrentType.equals(MessageListFragment.TYPE_SAVE_MESSAGE)) {
            TagCo.sendPageEvent("Sauvegardes", "Sauvegardes", "Information", "Message_selectionne");
        } else if (mCurrentType != null && mCurrentType.equals(MessageListFragment.TYPE_READ_MESSAGE)) {
            TagCo.sendPageEvent("Messages", "Lus", "Information", "Message_selectionne");
        } else if (mCurrentType != null && mCurrentType.equals(MessageListFragment.TYPE_UNREAD_MESSAGE)) {
            TagCo.sendPageEvent("Messages", "Non_lus", "Information", "Message_selectionne");
        }

        // Play the message or show an activity
        MessageActionPolicyResolver.getMainAction(getContext(), message).apply();
        // Only MessageItemView rows update mCurrentItemId and receive handleItemClick.
        MessageViewWrapper wrapper = MessageViewWrapper.getFromView(viewHolder.itemView);
        if (wrapper instanceof MessageItemView) {
            final MessageItemView view = (MessageItemView) wrapper;
            mCurrentItemId = view.getMessage().getKey();
            view.handleItemClick();
        }
    }

    @Override
    public void onItemCheckClick(RecyclerView.ViewHolder viewHolder, int position, boolean checked) {
        Message message = adapter.getItem(position);
        // The check state is stored on the Message as focus. getFocusMessages and
        // getSelectedMessage read it back.
        message.setFocus(checked);
    }


    private void handleObserverIntent() {
        // A database change always hides the loading bar before reloading.
        this.loading.setVisibility(View.GONE);
        handleIntent();
    }

    /**
     * Rebuilds the list from the provider. The adapter is cleared first, so if the query returns
     * null or anything throws, the list stays empty; when anything throws, the empty text shows.
     */
    private void handleIntent() {
        try {

            // The clause below is appended to a copy of mCurrentFilter, so the filter set by the
            // tab stays the same from one refresh to the next.
            adapter.clear();

            // Filter : skip deleted messages
            String filter = "(" + mCurrentFilter + ")" + "AND (SYNC != \"" + Message.SyncState.DELETED.value() + "\" OR "
                    + "SYNC IS NULL)";

            /* Attribute the current group method */
            mCurrentGroupSort = getActiveGroupMethod(mCurrentGroup);

            // Release the previous cursor
            if (mCursor != null) {
                mCursor.close();
                mActivity.stopManagingCursor(mCursor);
                mCursor = null;
            }


            // mCursor is always null here after the release above. mActivity is null only before
            // onActivityCreated has run.
            if (mCursor == null && mActivity != null) {
                ContentResolver cr = mActivity.getContentResolver();
                if (cr == null) {
                    return;
                }


                // No sort order is given, so rows come in the provider's default order.
                Cursor tmpCursor = cr.query(VVMProvider.Messages.CONTENT_URI, MessageItemView.MESSAGE_QUERY_FIELDS, filter, null, null);
                if (tmpCursor == null)
                    return;

                // Wrap the cursor to group entries
                mCursor = new MessageGroupCursor(tmpCursor, mCurrentGroupSort);

                // Manage change in database
                mActivity.startManagingCursor(mCursor);

                ArrayList<Message> list = new ArrayList<Message>();
                // Walks every group; each group contributes only its header message.
                mCursor.moveToFirst();
                while (!mCursor.isAfterLast()) {
                    Message msg = mCursor.getCurrent().getHeaderMessage();
                    list.add(msg);
                    mCursor.moveToNext();
                }
                adapter.setList(list);

                // The empty text and the footer are never visible together.
                if (adapter.getItemCount() > 0) {
                    emptyView.setVisibility(View.GONE);
                    footer.setVisibility(View.VISIBLE);
                } else {
                    emptyView.setVisibility(View.VISIBLE);
                    footer.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            // The list stays empty, and says so.
            e.printStackTrace();
            emptyView.setVisibility(View.VISIBLE);
            footer.setVisibility(View.GONE);
        }
    }

    /**
     * set filter message
     */
    public void setFilterMessage(String filter) {
        // This must be called before onActivityCreated for the loading check to see the unmodified
        // filter.
        mCurrentFilter = filter;
    }

    /**
     * set type message
     */
    public void setTypeMessage(String typeMessage) {
        mCurrentType = typeMessage;
    }

    /**
     * get type message
     */
    public String getTypeMessage() {
        return mCurrentType;
    }

    /**
     * set group message
     */
    public void setGroupMessage(String group) {
        mCurrentGroup = group;
    }

    @Override
    public boolean saveMessage() {

        // Moves focused messages to favorites when that action is allowed for the selection, then
        // reloads. It returns false only for an empty selection, and true even when the action is
        // not allowed.
        ArrayList<Message> selectedMsgs = getFocusMessages();

        /* Checks if the selection is empty */
        if (selectedMsgs != null && selectedMsgs.size() == 0) {
            return false;
        }

        MessageActionPolicyResolver msgActionRes = new MessageActionPolicyResolver(getContext(), selectedMsgs);
        MessageAction saveAction = MessageActionPolicyResolver.filterAction(msgActionRes.getAllowedActions(), R.id.action_move_to_favorites);
        if (saveAction != null) {
            saveAction.apply();
        }

        handleIntent();

        return true;
    }

    @Override
    public boolean deleteMessage() {
        // Same flow as saveMessage, with the delete action.
        ArrayList<Message> selectedMsgs = getFocusMessages();

        /* Checks if the selection is empty */
        if (selectedMsgs != null && selectedMsgs.size() == 0) {
            return false;
        }

        MessageActionPolicyResolver msgActionRes = new MessageActionPolicyResolver(getContext(), selectedMsgs);
        MessageAction delAction = MessageActionPolicyResolver.filterAction(msgActionRes.getAllowedActions(), R.id.action_delete);
        if (delAction != null) {
            delAction.apply();
        }

        handleIntent();


        return true;
    }

    @Override
    public int getSelectedMessage() {
        int result = 0;
        ArrayList<Message> msgs = this.adapter.getItems();
        for (Message msg : msgs) {
            if (msg.hasFocus()) {
                result++;
            }
        }
        return result;
    }

    @Override
    public void selectedMessage() {
        if (adapter != null) {
            // The four selection methods differ only in the two adapter flags. selectedMessage and
            // unselectedMessage set (true, false), selectedAllMessage sets (true, true), and
            // notselectedMessage sets (false, false).
            adapter.setSelectedItems(true);
            adapter.setFocusItems(false);
        }
    }

    @Override
    public void unselectedMessage() {
        if (adapter != null) {
            adapter.setSelectedItems(true);
            adapter.setFocusItems(false);
        }
    }

    @Override
    public void selectedAllMessage() {
        if (adapter != null) {
            adapter.setSelectedItems(true);
            adapter.setFocusItems(true);
        }
    }

    @Override
    public void notselectedMessage() {
        if (adapter != null) {
            adapter.setSelectedItems(false);
            adapter.setFocusItems(false);
        }
    }

    private ArrayList<Message> getFocusMessages() {
        ArrayList<Message> selectedMsgs = new ArrayList<Message>();
        ArrayList<Message> msgs = this.adapter.getItems();
        for (Message msg : msgs) {
            if (msg.hasFocus()) {
                selectedMsgs.add(msg);
            }
        }
        return selectedMsgs;
    }

    /**
     * This method can be used to know if network is connected
     */
    protected boolean checkNetworkStatus() {
        NetworkStatus status = NetworkStatus.get();
        // A null status counts as offline.
        return status != null && status.isConnected();
    }

    /**
     * Register the synchronization callback to the service
     */
    private void registerServiceUpdate(IMainService service) {
        try {
            // A RemoteException is ignored; sync results are then not received.
            service.registerToServiceUpdates(mainServiceCallback);
        } catch (RemoteException e) {
        }
    }

    /**
     * Unregister the synchronization callback from the service
     */
    private void unregisterServiceUpdate(IMainService service) {
        try {
            service.unregisterFromServiceUpdates(mainServiceCallback);
        } catch (RemoteException e) {
        }
    }


}
