/*
 * Holds one shared JavaMail IMAP connection for the voicemail service. start() checks network and
 * provisioning state, loads server settings from the service configuration, builds one Session
 * and, for the first caller only, connects one IMAPStore; release() closes that store when the
 * last caller leaves. Between those calls, the Inbox methods list, fetch and flag messages and run
 * server commands, and the Greetings methods list, fetch, flag, upload and delete greeting
 * messages. Each folder method opens its folder, does one job and closes it again, and every
 * public method is static synchronized, so all of them share one lock over the session, the store
 * and the counter. Listing the Inbox also remaps locally stored message UIDs through the content
 * provider when the server's UIDVALIDITY changes.
 */
package fr.allano.vvmandroid.service.imap;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.sun.mail.imap.AppendUID;
import com.sun.mail.imap.IMAPFolder;
import com.sun.mail.imap.IMAPMessage;
import com.sun.mail.imap.IMAPStore;

import fr.allano.common.android.tools.NetworkStatus;
import fr.allano.common.android.ui.toolkit.Application;
import fr.allano.vvmandroid.service.config.ServiceConfiguration;
import fr.allano.vvmandroid.service.status.SubscribingStatus;
import fr.allano.vvmandroid.service.status.SubscribingStatus.ProvisioningStatus;
import fr.allano.vvmandroid.storage.Message.SyncState;
import fr.allano.vvmandroid.storage.VVMProvider;
import fr.allano.vvmandroid.tools.VVMApplication;

import java.io.File;
import java.io.PrintStream;
import java.security.Security;
import java.util.HashMap;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.FetchProfile;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Quota;
import javax.mail.Session;
import javax.mail.UIDFolder;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.search.MessageIDTerm;

public final class ImapClient {

    /**
     * String forms of booleans, used as JavaMail property values in startSession.
     */
    private static final String BOOL_FALSE  					= "false";
    private static final String BOOL_TRUE   					= "true";
	private static final String TAG                				= Application.getApplicationTag() + ImapClient.class.getSimpleName();
	/**
	 * Server folder names for voicemail messages and greetings; each paired text is the message of
	 * the generic exception thrown by that folder's methods.
	 */
	private static final String MESSAGES_FOLDER 				= "Inbox";
	private static final String MESSAGES_FOLDER_EXCEPTION	    = "Folder Inbox not opened";
	private static final String GREETINGS_FOLDER 				= "Greetings";
	private static final String GREETINGS_FOLDER_EXCEPTION	    = "Folder Greetings not opened";

	/**
	 * User keyword flag that activateGreeting sets on a greeting message; it is built once and
	 * shared by every call.
	 */
	private static final Flags GREETINGS_ON = new Flags("$CNS-Greeting-On");
	
	/**
	 * Created once by startSession and then reused by every later start, so the connection type
	 * and timeout it was built with are those read at its first creation.
	 */
	private static Session session = null;
    /**
     * Non-null only between connectStore and closeStore; folder methods use it directly, so they
     * need a start() that returned true and no matching release() yet.
     */
    private static IMAPStore store = null;
    /**
     * Number of callers currently between start() and release(); the store is connected when this
     * goes from 0 to 1 and closed when it goes from 1 to 0.
     */
    private static int sessionCounter = 0;
    
    /**
     * Filled by checkUpdateConfiguration; imap_conn selects STARTTLS ("imaptls"), SSL ("imaps")
     * or, for any other value, plain IMAP.
     */
    private static String imap_server;
    private static int imap_port;
    private static String imap_user;
    private static String imap_password;
    private static String imap_conn;
    
    // initialization
    static {
        // Runs once when the class loads, so the provider is registered before any Session or
        // store is created.
        Security.addProvider(new JSSEProvider());
    }
    
    /**
     * Initiate a session
     * @return false if no session
     */
    public static synchronized boolean start() {
        // Stays false when roaming, when offline, when the configuration is incomplete, or when
        // the first store connection fails.
        boolean noExc = false;
        
        // Settings are reloaded on every call, but they reach a live connection only when the
        // store is connected, which happens only while no session is active.
        if (!(NetworkStatus.get().isRoaming()) && NetworkStatus.get().isConnected() &&
                checkUpdateConfiguration())
        {
            // create new session
            startSession();
            
            // validate store and open or create it
            if (sessionCounter == 0) {
                // Only the first concurrent caller connects; later callers share the already
                // connected store.
                try {
                    Log.i(TAG, "IMAP Client creation: try to use an old store ");
                    if (Application.DEBUG) {
                        VVMApplication.getConfiguration().generateNoteOnSD("VVM.htm", TAG + "IMAP Client creation: try to use an old store <br>");
                    }
                    connectStore();
                    // After a successful connection, a local status of BLOCKED or PROVISIONED is
                    // refreshed through updateStatus(); other states are left as they are.
                    SubscribingStatus statusInfo = SubscribingStatus.get();
                    ProvisioningStatus status = statusInfo.getCurrentLocalStatus();
                    if (ProvisioningStatus.BLOCKED == status ||
                        ProvisioningStatus.PROVISIONED == status)
                    {
                        statusInfo.updateStatus();
                    }
                    
                } catch (MessagingException e) {
                    Log.i(TAG, "IMAP Client creation: could not connect store, " + e.getLocalizedMessage());
            		Log.i(TAG, "IMAP Client creation: could not connect store, getCause() " + e.getCause());
            		Log.i(TAG, "IMAP Client creation: could not connect store, toString() " + e.toString());
            		Log.i(TAG, "IMAP Client creation: could not connect store, getMessage() " + e.getMessage());
	                Log.i(TAG, "IMAP Client creation: could not connect store, getStackTrace() " + e.getStackTrace());
	                e.printStackTrace();
	                if (Application.DEBUG) {
	                    	VVMApplication.getConfiguration().generateNoteOnSD("VVM.htm", TAG + "IMAP Client creation: could not connect store, " + e.getLocalizedMessage() + "<br>");
	                }
	                // Returns before the counter is incremented, so a failed start needs no
	                // release(); the Session created above stays cached.
	                return noExc;  
                }
            }
            
            // Later callers reach this line directly while the counter is positive, without
            // checking that the store is still connected.
            sessionCounter++;
            if (Application.DEBUG) Log.d(TAG, "New Imap Session started. Active sessions count: " + sessionCounter);
            if (Application.DEBUG) {
            	VVMApplication.getConfiguration().generateNoteOnSD("VVM.htm", TAG + "New Imap Session started. Active sessions count: " + sessionCounter + "<br>");
            }
            noExc = true;
        }

        return noExc;
    }
    
    /**
     * Close the session
     */
    public static synchronized void release() {
        // The store is closed only at the last release; when the counter is already 0, an extra
        // release does nothing, so the count never goes negative.
        if (1 == sessionCounter) {
            closeStore();
        }

        if (sessionCounter > 0)
            sessionCounter--;

        
        if (Application.DEBUG) Log.d(TAG, "Imap Session stopped. Active sessions count: " + sessionCounter);
        
    }

    /**
     * Return the messages list
     * @return
     * @throws MessagingException
     */
    public static synchronized HashMap<Long, IMAPMessage> getMessages() throws MessagingException {
        try {
            // Opened read-only because listing needs only flags and UIDs.
            IMAPFolder folder = (IMAPFolder) store.getFolder(MESSAGES_FOLDER);
            folder.open(Folder.READ_ONLY);
            if (folder.isOpen()) {

                // check UIDVALIDITY
                checkUIDValidity(folder);

                // get messages
                Message[] messages = folder.getMessages();

                // fast mode getting messages : only flags and uids
                FetchProfile fp = new FetchProfile();
                // Prefetches flags and UIDs for all messages in one request, so the getUID calls
                // in the loop below don't query the server once per message.
                fp.add(IMAPFolder.FetchProfileItem.FLAGS);
                fp.add(UIDFolder.FetchProfileItem.UID);
                folder.fetch(messages, fp);
                // Keyed by IMAP UID, which is unique within a folder, so no entry is overwritten;
                // an empty Inbox yields an empty map.
                HashMap<Long, IMAPMessage> remoteMsgs = new HashMap<Long, IMAPMessage>();
                for (Message msg : messages) {
                    long uid = folder.getUID(msg);
                    remoteMsgs.put(uid, (IMAPMessage) msg);
                }

                // close(false) closes the folder without expunging messages flagged as deleted.
                folder.close(false);
                return remoteMsgs;
            } else {
                throw new MessagingException(MESSAGES_FOLDER_EXCEPTION);
            }
        } catch (Exception ex) {
            // Any failure, including a failed UIDVALIDITY check or the exception thrown just
            // above, ends as the same generic Inbox exception, so callers can't tell causes apart
            // from the message.
            throw new MessagingException(MESSAGES_FOLDER_EXCEPTION);
        }
    }

    /**
     * Returns a message's content
     *
     * @param messageUID ID of the message
     *
     * @return
     *
     * @throws MessagingException
     */
    public static synchronized MimeMessage getMessage(final long messageUID) throws MessagingException {
        try {
            IMAPFolder folder = (IMAPFolder) store.getFolder(MESSAGES_FOLDER);
            folder.open(Folder.READ_ONLY);
            if (folder.isOpen()) {
                // Null when no message has that UID; that case throws its own exception, which the
                // catch below then replaces with the generic one.
                IMAPMessage msg = (IMAPMessage) folder.getMessageByUID(messageUID);
                if (msg == null) {
                    if (Application.DEBUG) Log.d(TAG, "Message not downloaded for UID " + messageUID);
                    folder.close(false);
                    throw new MessagingException("Message not downloaded for UID " + messageUID);
                }
                // Peek mode fetches the content without the server setting \Seen, so downloading a
                // voicemail does not mark it as read.
                msg.setPeek(true);
                // The copy constructor reads the full content now, while the folder is open, so
                // the returned MimeMessage stays usable after the close below.
                MimeMessage mMimeMsg = new MimeMessage(msg);
                folder.close(false);
                return mMimeMsg;
            } else {
                throw new MessagingException(MESSAGES_FOLDER_EXCEPTION);
            }
        } catch (Exception ex) {
            throw new MessagingException(MESSAGES_FOLDER_EXCEPTION);
        }
    }

    /**
     * Modify message flags
     *
     * @param messageUID ID of the message
     * @param read       indicate if the message is read
     * @param delete     indicate if the message is deleted
     *
     * @throws MessagingException
     */
    public static synchronized void modifyFlags(final long messageUID, boolean read, boolean delete) throws MessagingException {
        try {
            IMAPFolder folder = (IMAPFolder) store.getFolder(MESSAGES_FOLDER);
            // Read-write because flags are changed and messages may be expunged.
            folder.open(Folder.READ_WRITE);
            if (folder.isOpen()) {
                Message targetMsg = folder.getMessageByUID(messageUID);
                if (targetMsg == null) {
                    if (Application.DEBUG) Log.d(TAG, "Message not updated for UID " + messageUID);
                    folder.close(false);
                    throw new MessagingException("Message not updated for UID " + messageUID);
                }
                // Only the requested flags are added, and passing true only sets flags, so this
                // never marks a message unread; with read and delete both false, the set is empty
                // and nothing changes.
                Flags newFlags = new Flags();
                if (read) newFlags.add(Flags.Flag.SEEN);
                if (delete) newFlags.add(Flags.Flag.DELETED);
                targetMsg.setFlags(newFlags, true);
                if (delete) {
                    // Expunge permanently removes every message in the folder that is flagged as
                    // deleted, not only the target.
                    folder.expunge();
                }

                // Closing with true also expunges any message flagged as deleted.
                folder.close(true);
            } else {
                throw new MessagingException(MESSAGES_FOLDER_EXCEPTION);
            }
        } catch (Exception ex) {
            throw new MessagingException(MESSAGES_FOLDER_EXCEPTION);
        }
    }

    /**
     * Retrieves the greetings
     *
     * @return
     *
     * @throws MessagingException when the greetings folder can't be read.
     */
    public static synchronized HashMap<Long, IMAPMessage> getGreetings() throws MessagingException {
        try {
            // Same listing scheme as getMessages, applied to the Greetings folder and without the
            // UIDVALIDITY check.
            IMAPFolder gfolder = (IMAPFolder) store.getFolder(GREETINGS_FOLDER);
            gfolder.open(Folder.READ_ONLY);

            if (gfolder.isOpen()) {

                Message[] greetings = gfolder.getMessages();

                // fast mode getting messages : only flags and uids
                FetchProfile fp = new FetchProfile();
                fp.add(IMAPFolder.FetchProfileItem.FLAGS);
                fp.add(UIDFolder.FetchProfileItem.UID);
                gfolder.fetch(greetings, fp);
                // Keyed by UID; an empty Greetings folder gives an empty map.
                HashMap<Long, IMAPMessage> remoteGreetings = new HashMap<Long, IMAPMessage>();
                for (Message greeting : greetings) {
                    long uid = gfolder.getUID(greeting);
                    remoteGreetings.put(uid, (IMAPMessage) greeting);
                }

                gfolder.close(false);
                return remoteGreetings;
            } else {
            	if (Application.DEBUG) Log.v("lena getGreetings() ", "!gfolder.isOpen()");
                throw new MessagingException(GREETINGS_FOLDER_EXCEPTION);
            }
        }  catch (Exception ex) {
        	// Unlike the Inbox methods, this prints the cause before replacing it with the generic
        	// Greetings exception.
        	ex.printStackTrace();
        	if (Application.DEBUG) Log.v("lena getGreetings() ", "exception");
            throw new MessagingException(GREETINGS_FOLDER_EXCEPTION);
        }
    }


    /**
     * Returns a greeting
     *
     * @param messageUID ID of the greeting
     *
     * @return
     *
     * @throws MessagingException
     */
    public static synchronized MimeMessage getGreeting(final long messageUID) throws MessagingException {
        try {
            IMAPFolder gfolder = (IMAPFolder) store.getFolder(GREETINGS_FOLDER);
            gfolder.open(Folder.READ_ONLY);
            if (gfolder.isOpen()) {
                // Null when the UID is absent; otherwise the greeting is fetched in peek mode and
                // copied before the close, just as in getMessage.
                IMAPMessage msg = (IMAPMessage) gfolder.getMessageByUID(messageUID);
                if (msg == null) {
                    if (Application.DEBUG) Log.d(TAG, "Greeting not downloaded for UID " + messageUID);
                    gfolder.close(false);
                    throw new MessagingException("Greeting not downloaded for UID " + messageUID);
                }
                msg.setPeek(true);
                MimeMessage mMimeMsg = new MimeMessage(msg);
                gfolder.close(false);
                return mMimeMsg;
            } else {
                throw new MessagingException(GREETINGS_FOLDER_EXCEPTION);
            }
        } catch (Exception ex) {
        	
            throw new MessagingException(GREETINGS_FOLDER_EXCEPTION);
        }
    }


    /**
     * Activates the greeting
     *
     * @param messageUID ID of the greeting
     *
     * @throws MessagingException
     */
    public static synchronized void activateGreeting(final long messageUID) throws MessagingException {
        try {
            IMAPFolder gfolder = (IMAPFolder) store.getFolder(GREETINGS_FOLDER);
            // Read-write so that the keyword flag can be stored on the server.
            gfolder.open(Folder.READ_WRITE);
            if (gfolder.isOpen()) {
                IMAPMessage msg = (IMAPMessage) gfolder.getMessageByUID(messageUID);
                if (Application.DEBUG) Log.d(TAG, "lena activate " + messageUID);
                if (msg == null) {
                    if (Application.DEBUG) Log.d(TAG, "Greeting not activated for UID " + messageUID);
                    if (Application.DEBUG) Log.d(TAG, "lena activate null " + messageUID);
                    gfolder.close(false);
                    throw new MessagingException("Greeting not activated for UID " + messageUID);
                }
                else{
                	if (Application.DEBUG) Log.d(TAG, "lena activate ok " + messageUID);
                }
                // Adds the greeting keyword to this message only; flags on other greetings are not
                // touched here, and the close below does not expunge.
                msg.setFlags(GREETINGS_ON,true);
                gfolder.close(false);
            } else {
                throw new MessagingException(GREETINGS_FOLDER_EXCEPTION);
            }
        } catch (Exception ex) {
            throw new MessagingException(GREETINGS_FOLDER_EXCEPTION);
        }
    }


    /**
     * Delete voice signature
     *
     * @throws MessagingException
     */
	public static synchronized void deleteGreeting() throws MessagingException {
		try {
			IMAPFolder gfolder = (IMAPFolder) store.getFolder(GREETINGS_FOLDER);
			gfolder.open(Folder.READ_WRITE);
			if (gfolder.isOpen()) {
				Message[] gmessages = gfolder.getMessages();

				// Only the first greeting in the folder is marked and expunged. An empty folder is
				// only closed.
				if (gmessages.length != 0) {
					IMAPMessage greeting = (IMAPMessage) gmessages[0];
					greeting.setFlag(Flags.Flag.DELETED, true);
				}
				// Closing with expunge set to true is what actually removes the greeting flagged
				// above.
				gfolder.close(true);
			} else {
				throw new MessagingException(GREETINGS_FOLDER_EXCEPTION);
			}
		} catch (Exception ex) {
			throw new MessagingException(GREETINGS_FOLDER_EXCEPTION);
		}
	}


	/**
	 * Upload voice signature
	 * 
	 * @param outUri
	 * 
	 * @return
	 * 
	 * @throws MessagingException
	 */
	public static synchronized long uploadGreeting(Uri outUri, boolean isVoiceSign) throws MessagingException {

		try {
			IMAPFolder gfolder = (IMAPFolder) store.getFolder(GREETINGS_FOLDER);
			gfolder.open(Folder.READ_WRITE);
			if (gfolder.isOpen()) {
				// prepare the email for upload now
				// attachment
				MimeMessage msg = new MimeMessage(session);
				// Marks the message as MIME 1.0 with base64 transfer encoding; isVoiceSign chooses
				// the X-CNS-Greeting-Type value.
				msg.setHeader("Content-Transfer-Encoding", "base64");
				msg.setHeader("MIME-Version", "1.0");
				if (isVoiceSign) {
					msg.setHeader("X-CNS-Greeting-Type", "voice-signature");
				} else {
					msg.setHeader("X-CNS-Greeting-Type", "normal-greeting");
				}
				// Only the path part of the URI is used, so it has to name a local file.
				File greetingFile = new File(outUri.getPath());

				MimeBodyPart attachmentPart = new MimeBodyPart();
				// The FileDataSource reads the file when the message is written out during the
				// append, not at this point.
				attachmentPart.setDataHandler(new DataHandler(new FileDataSource(greetingFile.getPath())));
				attachmentPart.setFileName(greetingFile.getName());
				attachmentPart.setHeader("Content-Type", "audio/amr");
				Multipart mpart = new MimeMultipart();
				mpart.addBodyPart(attachmentPart);
				msg.setContent(mpart);

				// appendUIDMessages returns one AppendUID per appended message, holding the UID
				// the server assigned; the single entry's UID is returned to the caller.
				AppendUID[] uids = gfolder.appendUIDMessages(new MimeMessage[] { msg });
				gfolder.close(false);
				if (Application.DEBUG) Log.d(TAG, "lena upload " + uids[0].uid);
				return uids[0].uid;
			} else {
				throw new MessagingException(GREETINGS_FOLDER_EXCEPTION);
			}
		} catch (Exception ex) {
			throw new MessagingException(GREETINGS_FOLDER_EXCEPTION);
		}
	}

	public static synchronized boolean closeNUT() throws MessagingException {
		try {
			IMAPFolder folder = (IMAPFolder) store.getFolder(MESSAGES_FOLDER);
			folder.open(Folder.READ_ONLY);
			if (folder.isOpen()) {
				// Runs the custom command on the open Inbox's connection and casts its result to
				// Boolean; any error, a failed cast included, becomes the generic Inbox exception.
				Boolean result = (Boolean) folder.doCommand(new CloseNutCommand());
				folder.close(false);
				return result;
			} else {
				throw new MessagingException(MESSAGES_FOLDER_EXCEPTION);
			}
		} catch (Exception ex) {
			throw new MessagingException(MESSAGES_FOLDER_EXCEPTION);
		}
	}

	public static synchronized boolean changePassword(String oldpwd, String newpwd) throws MessagingException {
		try {
			IMAPFolder folder = (IMAPFolder) store.getFolder(MESSAGES_FOLDER);
			folder.open(Folder.READ_ONLY);
			if (folder.isOpen()) {
				// The command's result is read as a String; only the exact text "OK" counts as
				// success, and anything else returns false.
				String result = (String) folder.doCommand(new ChangePasswordCommand(oldpwd, newpwd));
				folder.close(false);
				return "OK".equals(result);
			} else {
				throw new MessagingException(MESSAGES_FOLDER_EXCEPTION);
			}
		} catch (Exception ex) {
			throw new MessagingException(MESSAGES_FOLDER_EXCEPTION);
		}
	}

    /**
     * Return the usage of the quota account
     *
     * @return a number between 0.0 and 1.0 giving the occupation ratio
     *         of the resource.
     *
     * @throws MessagingException
     */
    public static synchronized float checkQuotaUsage() throws MessagingException {
        // Asks for the quota root named by the empty string and reads only the first resource of
        // the first quota. Example: usage 30 with limit 120 gives 0.25; a limit of 0 returns 0
        // instead of dividing by zero.
        Quota[] quotas = store.getQuota(""); //$NON-NLS-1$
        if (quotas.length >= 1 && quotas[0].resources.length >= 1) {
            Quota.Resource res = quotas[0].resources[0];
            return (res.limit == 0) ? 0 : (float) res.usage / res.limit;
        } 

        // Reached when the server reports no quota, or a quota with no resources.
        throw new MessagingException("Missing quota");
    }

    /**
     * Check status and configuration parameters
     * 
     * @return true if the configuration is up to date
     */
    private static boolean checkUpdateConfiguration() {
        boolean status = false;
        SubscribingStatus statusInfo = SubscribingStatus.get();
        ProvisioningStatus pstatus = statusInfo.getCurrentLocalStatus();
        // Only the three unknown provisioning states stop the connection; every other state,
        // BLOCKED included, goes on to the parameter check.
        if (ProvisioningStatus.LOCALLY_UNKNOWN_INITIAL != pstatus &&
            ProvisioningStatus.LOCALLY_UNKNOWN_AGAIN != pstatus &&
            ProvisioningStatus.UNKNOWN != pstatus)
        {
            // retrieve configuration
            ServiceConfiguration config = VVMApplication.getServiceConfiguration();
            String defaultParam = "";
            // An empty server, user or password, or a port of 0, counts as missing; the previous
            // imap_* values then stay as they were and false is returned. imap_conn is not checked
            // here.
            if (defaultParam.equals(config.getParameter("imap_server")) ||
                0 == config.getIntParameter("imap_port") ||
                defaultParam.equals(config.getParameter("imap_user")) ||
                defaultParam.equals(config.getParameter("imap_password")))
            {
                Log.i(TAG, "IMAP Client creation: missing or incorrect parameters");
            } else {
                imap_server = config.getParameter("imap_server");
                imap_port = config.getIntParameter("imap_port");
                imap_user = config.getParameter("imap_user");
                imap_password = config.getParameter("imap_password");
                imap_conn = config.getParameter("imap_conn");
                status = true;
            }
        } else {
            Log.i(TAG, "IMAP Client creation: provisioning status unknown, not initiating IMAP connection");
        }

        return status;
    }
    
    /**
     * Start session and create it if needed
     */
    private static void startSession() {
        if (null != session) {
            Log.i(TAG, "IMAP Client creation: reuse session");
        } else {
            Properties props = new Properties();
            // The timeout key follows the protocol prefix: "imaps" gives mail.imaps.timeout, and
            // any other value gives mail.imap.timeout.
            props.put("mail.imap" + ("imaps".equals(imap_conn) ? "s.timeout" : ".timeout"), VVMApplication.getServiceConfiguration().getIntParameter("imap_io_timeout"));
            if ("imaptls".equals(imap_conn)) {
                // STARTTLS mode starts unencrypted on the plain protocol and must upgrade; with
                // required set to true, the connect fails if the server does not offer STARTTLS.
                props.put("mail.imap.ssl.enable", BOOL_FALSE);
                props.put("mail.imap.starttls.enable", BOOL_TRUE);
                props.put("mail.imap.starttls.required", BOOL_TRUE);
            } else if ("imaps".equals(imap_conn)) {
                // SSL mode encrypts the socket from the start through the platform
                // SSLSocketFactory on the configured port, with fallback to a plain socket turned
                // off.
                props.put("mail.imaps.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
                props.put("mail.imaps.socketFactory.fallback", BOOL_FALSE);
                props.put("mail.imaps.socketFactory.port", Integer.toString(imap_port));
                props.put("mail.imaps.ssl.enable", BOOL_TRUE);
            }

            session = Session.getInstance(props);
            if (Application.DEBUG) {
                // In debug builds, the JavaMail protocol trace goes to IMAPLogOutputStream instead
                // of standard output.
                session.setDebugOut(new java.io.PrintStream(new IMAPLogOutputStream(Application.getApplicationTag() + "-ImapClientDebug")));
                session.setDebug(true);
            }
        }
    }

    /**
     * Open store and create new if needed
     * 
     * @throws MessagingException
     */
    private static void connectStore() throws MessagingException {
        // Any previous store is closed and dropped first, so at most one store is held at a time.
        closeStore();

        if ("imaps".equals(imap_conn)) {
            // The store protocol must match the session properties from startSession, because the
            // mail.imaps.* keys apply only to the imaps store.
            store = (IMAPStore) session.getStore("imaps");
        } else {
            store = (IMAPStore) session.getStore("imap");
        }

        // A failed connect throws MessagingException and leaves store set but not connected;
        // start() then returns false.
        store.connect(imap_server, imap_port, imap_user, imap_password);
        
        if (Application.DEBUG) Log.d(TAG, "Lena _ Server IMAP URL = " + imap_server + imap_user + imap_port);
    
    }

    /**
     * Close store session
     */
    private static void closeStore() {

        if (null != store) {
            try {
                // A close error is only logged, and the reference is cleared anyway, so the next
                // connectStore starts with a fresh store.
                if (store.isConnected()) {
                    store.close();
                }
            } catch (MessagingException me) {										
                if (Application.DEBUG) Log.d(TAG, "IMAP Client, store close failed: " + me.getLocalizedMessage());
            } 

            store = null;
        }

    }

    /**
     * Check UIDVALIDITY and message IDs
     * 
     * @param folder
     * @throws MessagingException
     */
    private static void checkUIDValidity(IMAPFolder folder) throws MessagingException {
        // get UIDVALIDITY
        long old_validity = VVMApplication.getServiceConfiguration().getIntParameter("inbox_uidvalidity");
        // The stored value is an int parameter, and 0 means no value has been recorded yet.
        long new_validity = folder.getUIDValidity();
        if (old_validity != new_validity) {
            // first connection
            if (0 == old_validity) {
                // First connection: the server value is only recorded, because there are no local
                // UIDs to remap.
                VVMApplication.getServiceConfiguration().setIntParameter("inbox_uidvalidity", (int) new_validity);
            } else {
                Log.i(TAG, "Inbox UIDVALIDITY changed, resetting messages IDs");
                // Rows in the PARTIAL sync state are skipped; each other stored message is looked
                // up by its Message-ID header to find its UID under the new UIDVALIDITY.
                Cursor cursor = Application.getContext().getContentResolver().query(VVMProvider.Messages.CONTENT_URI,
                        new String [] { "_id", "MESSAGE_UID", "MESSAGE_ID" },
                        "SYNC!=\"" + SyncState.PARTIAL.value() +"\"",
                        null, null);
                if (null != cursor) {
                    // TODO: use ContentProviderOperation
                    while (cursor.moveToNext()) {
                        String message_id = cursor.getString(cursor.getColumnIndex("MESSAGE_ID"));
                        if (null != message_id) {
                            Message[] found_messages = folder.search(new MessageIDTerm(message_id));
                            // A row is updated only when exactly one server message matches; no
                            // match or several matches leave the old UID in place. Example: a
                            // stored ID found once with new UID 57 gets MESSAGE_UID 57.
                            if (1 == found_messages.length) {
                                long new_uid = folder.getUID(found_messages[0]);
                                ContentValues values = new ContentValues();
                                values.put("MESSAGE_UID", new_uid);
                                // Updates every row that shares this Message-ID, not only the
                                // current cursor row.
                                Application.getContext().getContentResolver().update(VVMProvider.Messages.CONTENT_URI,
                                        values,
                                        "MESSAGE_ID=?",
                                        new String[] { message_id });
                            }
                        }
                    }
                    cursor.close();
                }
                // Saved only after the remapping, so if a search throws, the old value stays and
                // the remap runs again on the next listing.
                VVMApplication.getServiceConfiguration().setIntParameter("inbox_uidvalidity", (int) new_validity);
            }
        }
    }

}
