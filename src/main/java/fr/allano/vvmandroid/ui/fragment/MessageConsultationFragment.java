/*
 * Shows one message in a dialog through a ContactPanel, with a single instance shared through the
 * static fragInst. newInstance creates that instance only when none is held and stores the message
 * key in the arguments. When the system recreates the dialog, onViewCreated reloads the message
 * from the provider by that key, then binds the panel and registers with the main service,
 * starting the service first if needed. Closing or destroying the dialog clears the shared
 * instance, so the next newInstance builds a fresh one.
 */
package fr.allano.vvmandroid.ui.fragment;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import fr.allano.common.android.ui.toolkit.Application;
import fr.allano.vvmandroid.R;
import fr.allano.vvmandroid.media.MediaController;
import fr.allano.vvmandroid.service.IMainService;
import fr.allano.vvmandroid.service.MainServiceCallback;
import fr.allano.vvmandroid.storage.VVMProvider;
import fr.allano.vvmandroid.tools.VVMApplication;
import fr.allano.vvmandroid.ui.ContactPanel;
import fr.allano.vvmandroid.ui.actions.ActionStack;

/**
 * Display a particular message in a dialog
 *
 */
public class MessageConsultationFragment extends DialogFragment {

    /**
     * Shared dialog instance, set by newInstance or by a recreated dialog and cleared by the close
     * button, remove and onDestroy.
     */
    private static MessageConsultationFragment fragInst = null;

    static final String TAG = Application.getApplicationTag() + "-" + MessageConsultationFragment.class.getName();

    /** Argument holding the message's key, so a dialog the system recreates finds its message again. */
    private static final String ARG_MESSAGE_KEY = "message_key";

    private ContactPanel mPanel;
    final MediaController mCtl=MediaController.getInstance();
    private fr.allano.vvmandroid.storage.Message message;


    public static MessageConsultationFragment newInstance(fr.allano.vvmandroid.storage.Message message) {

        // When an instance is already held, it is returned as is and the given message is not
        // applied to it.
        if (fragInst == null) {
            fragInst = new MessageConsultationFragment();
            fragInst.setMessage(message);
        }
        return fragInst;
    }

    public static MessageConsultationFragment getInstance() {
        return fragInst;
    }

    public static void remove() {
        fragInst = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.messageconsult_fragment, null);

        mPanel = (ContactPanel) view.findViewById(R.id.contactPanel);

        Button close = (Button) view.findViewById(R.id.msg_close);

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    // Dismisses this dialog, then clears the static reference so that the next
                    // newInstance creates a new dialog. Exceptions are only printed.
                    dismiss();
                    remove();

                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
        });

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        MediaController.registerForVolumeControl(getActivity());

        // A dialog recreated by the system (e.g. on rotation) reads its message again and becomes
        // the shared instance.
        if (message == null && getArguments() != null) {
            // Looks up the row whose _id equals the stored key; if none matches, message stays
            // null and the panel receives null.
            Cursor c = getActivity().getContentResolver().query(VVMProvider.Messages.CONTENT_URI, null, "_id = ?",
                    new String[] { String.valueOf(getArguments().getLong(ARG_MESSAGE_KEY)) }, null);
            if (c != null) {
                if (c.moveToFirst()) {
                    message = fr.allano.vvmandroid.storage.Message.fromCursor(c);
                }
                c.close();
            }
            // The recreated dialog becomes the instance returned by getInstance.
            fragInst = this;
        }
        mPanel.setMessage(message);
        mPanel.update();
        registerForContextMenu(mPanel);

        // On vérifié que le service est toujours en vie
        IMainService iService = VVMApplication.getIService();
        // With no service available yet, startService is given mHandler, which registers this
        // dialog once the connected status arrives.
        if (iService != null)
            registerServiceUpdate(iService);
        else
            VVMApplication.startService(mHandler);

        try {
            // getDialog() returns null when the fragment is not shown as a dialog, and the
            // resulting exception is swallowed.
            getDialog().setCanceledOnTouchOutside(false);
        } catch (Exception e) {
            // rien à faire
        }
    }

    /**
     * Handler notifié une fois le service démarré (what == 99)
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                // Only the connected status is acted on; the service is fetched again here because
                // it was absent when onViewCreated ran.
                case VVMApplication.SERVICE_STATUS_CONNECTED :
                    // On enregistre la vue auprès du service
                    IMainService iService = VVMApplication.getIService();
                    registerServiceUpdate(iService);
                    break;
            }
        }
    };

    /**
     * Enregistre la vue auprès du service
     * @param iService
     */
    private void registerServiceUpdate(IMainService iService) {

        try {
            // The callback's methods have empty bodies, so sync start and end change nothing on
            // screen.
            iService.registerToServiceUpdates(new MainServiceCallback() {
                @Override
                public void onSyncStart() throws RemoteException {
                }
                @Override
                public void onSyncEnd() throws RemoteException {

                }
            });
        } catch (RemoteException e) {
            if (Application.DEBUG)
                Log.d(TAG, "Service::registerToServiceUpdates - remote exception:\n" + e.getLocalizedMessage());
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {

        // The media controller and panel are reset and the ActionStack is committed before the
        // shared reference is dropped.
        mCtl.reset();
        mPanel.reset();
        ActionStack.getInstance().commit();
        fragInst = null;

        super.onDestroy();
    }

    private void setMessage(fr.allano.vvmandroid.storage.Message message) {
        this.message = message;
        Bundle args = new Bundle();
        // The key in the arguments survives recreation, unlike the message field, which is why
        // onViewCreated can reload the message.
        args.putLong(ARG_MESSAGE_KEY, message.getKey());
        setArguments(args);
    }


    void updateTitleFromMsg(fr.allano.vvmandroid.storage.Message msg) {

        if (fr.allano.vvmandroid.storage.Message.Status.UNREAD == msg.getStatus()) {

        }
    }
}
