/*
 * Runs the voicemail client's IMAP work against a local content provider: keeping the message
 * table in step with the server mailbox, keeping greetings in step, changing the password and
 * closing NUT. Most public operations release the shared ImapClient, start it again, do their work
 * and release it on the way out. synchronize() loads the server messages into a map keyed by UID.
 * It then applies local deletions, prunes, downloads new messages through addFullMessage,
 * reconciles read flags both ways and reports through the service's onSyncStart, onError and
 * onSyncEnd callbacks. Placeholder rows from addPartialMessage are either filled in by a matching
 * download or deleted at the end of a sync. Failed message or greeting fetches schedule a Timer
 * that restarts MainService, throttled by timestamps kept in VVMSettings.
 */
package fr.allano.vvmandroid.service.imap;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.text.format.DateUtils;
import android.util.Log;

import com.sun.mail.imap.IMAPMessage;

import fr.allano.common.android.tools.NetworkStatus;
import fr.allano.common.android.ui.toolkit.Application;
import fr.allano.vvmandroid.R;
import fr.allano.vvmandroid.service.MainService;
import fr.allano.vvmandroid.service.config.ServiceConfiguration;
import fr.allano.vvmandroid.service.notification.GreetingErrorNotification;
import fr.allano.vvmandroid.service.notification.NewMessageNotification;
import fr.allano.vvmandroid.service.notification.PINCodeErrorNotification;
import fr.allano.vvmandroid.service.notification.QuotaNotification;
import fr.allano.vvmandroid.service.notification.StorageNotification;
import fr.allano.vvmandroid.service.status.NetworkStatusReceiver;
import fr.allano.vvmandroid.service.status.ScreenOnReceiver;
import fr.allano.vvmandroid.service.status.WifiStatus;
import fr.allano.vvmandroid.storage.Greeting;
import fr.allano.vvmandroid.storage.Message;
import fr.allano.vvmandroid.storage.Tags;
import fr.allano.vvmandroid.storage.VVMProvider;
import fr.allano.vvmandroid.storage.VVMSettings;
import fr.allano.vvmandroid.tools.GreetingManager;
import fr.allano.vvmandroid.tools.VVMApplication;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javax.mail.Flags;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.ContentType;
import javax.mail.internet.MimeMessage;

/**
 * Message handling class offering advanced OMTP VVM operations.
 * Merely uses {@link fr.allano.vvmandroid.service.imap.ImapClient}
 */
public class MessageHandling {
	/** Logging */
	private static final String TAG = VVMApplication.getApplicationTag() + "-IMAPClient";

	/**
	 * The context
	 */
	private final Context mContext;

	/**
	 * Service
	 */
	MainService mService = null;

	/** Receiver waiting for the screen to turn on after a failed synchronization */
	private static ScreenOnReceiver mScreenOnReceiver;

	/** Message lifetime for unread messages in sync, in milliseconds */
	private final long mUnreadLifetime;

	/** Message lifetime for read messages in sync, in milliseconds */
	private final long mReadLifetime;

	/**
	 * Constructor of class
	 * 
	 * @param context
	 *            Application context
	 * @param service
	 *            Service that this handler is attached to
	 */
	public MessageHandling(Context context, MainService service) {

		// The receiver is static, so every instance shares one object. synchronize() registers it
		// each time it gives up for lack of network or storage, dropping any earlier registration.
		if (mScreenOnReceiver == null) {
			mScreenOnReceiver = new ScreenOnReceiver();
		}

		// The service receives every error and sync-progress callback raised by this class.
		mService = service;
		mContext = context;

		// Configured lifetimes are in days
		mUnreadLifetime = Long.parseLong(VVMApplication.getServiceConfiguration().getParameter("unread_message_lifetime"))
		* DateUtils.DAY_IN_MILLIS;
		// The configured value is a whole number of days, for example "30" gives 30 * 86,400,000 =
		// 2,592,000,000 ms. A missing or non-numeric parameter makes Long.parseLong throw, so
		// construction fails.
		mReadLifetime = Long.parseLong(VVMApplication.getServiceConfiguration().getParameter("read_message_lifetime"))
		* DateUtils.DAY_IN_MILLIS;

		WifiStatus.get().checkDisableWifi();
	}

	/**
	 * Inserts a placeholder row holding only the sender, the duration and the PARTIAL sync state,
	 * with no server UID. addFullMessage later looks for such a row by sender and fills it in
	 * instead of inserting a new one. Step 8 of synchronize deletes any that are left. Returns
	 * true when the insert yields a non-null URI.
	 */
	public boolean addPartialMessage(String sender, int length) {
		ContentValues values = new ContentValues();

		values.put("SENDER", sender);
		values.put("DURATION", length);
		values.put("SYNC", Message.SyncState.PARTIAL.value());

		return mContext.getContentResolver().insert(VVMProvider.Messages.CONTENT_URI, values) != null;
	}

	/**
	 * Add a new message to the local storage
	 * 
	 * @param messageUID
	 * @return True if success
	 */
	private boolean addFullMessage(long messageUID) {
		MimeMessage mMimeMsg;

		// Retrieve MIME message from IMAP
		try {
			// A fetch failure is reported to the service as a network error during sync. The
			// message is not stored, and synchronize then abandons the whole run.
			mMimeMsg = ImapClient.getMessage(messageUID);
		} catch (MessagingException e) {
			mService.onError(mContext.getString(R.string.service_error_network, mContext.getString(R.string.service_error_in_sync)));
			return false;
		}

		ContentValues values = new ContentValues();
		Cursor cursor;

		try {
			// Placer toutes les informations du message dans la structure
			values.put("MESSAGE_UID", messageUID);

			values.put("MESSAGE_ID", mMimeMsg.getMessageID());
			// Keeps only the text before the first '@' of the sender, so "123@host" is stored as
			// "123". An absent sender becomes the anonymous-sender label. The same expression is
			// computed again for the partial-row lookup so both agree.
			values.put(
					"SENDER",
					mMimeMsg.getSender() == null ? mContext.getString(R.string.operator_anonymous_sender) : mMimeMsg.getSender().toString()
					.split("@")[0]);
			values.put("DEPOSIT_DATE", mMimeMsg.getSentDate().getTime());
			values.put("SUBJECT", mMimeMsg.getSubject());

			// The server SEEN flag decides both the local status and, further down, whether a read
			// lifetime is set.
			Boolean read = mMimeMsg.isSet(Flags.Flag.SEEN);
			values.put("STATUS", read ? Message.Status.READ.value() : Message.Status.UNREAD.value());
			values.put("TYPE", mMimeMsg.getHeader("Message-Context", null));
			String content_duration = mMimeMsg.getHeader("Content-Duration", null);
			// An absent Content-Duration header stores a duration of 0.
			values.put("DURATION", content_duration == null ? 0 : Integer.valueOf(content_duration));
			// A null tag means the message is not a favorite, so step 3 of synchronize can prune
			// it once it disappears from the server.
			values.put("TAG", (String) null);
			values.put("SYNC", Message.SyncState.CLEAN.value());

			// Get attachments
			if ("multipart".equalsIgnoreCase(new ContentType(mMimeMsg.getContentType()).getPrimaryType())) {
				try {
					Multipart mp = (Multipart) mMimeMsg.getContent();
					// Every attachment or inline part is written to storage. Because put
					// overwrites, FILE ends up holding the path of the last part stored.
					for (int i = 0; i < mp.getCount(); i++) {
						Part part = mp.getBodyPart(i);
						String disposition = part.getDisposition();

						if ((disposition != null) && (disposition.equals(Part.ATTACHMENT) || disposition.equals(Part.INLINE))) {
							if (Application.DEBUG) {
								Log.d(TAG,
										"Found message part for message-ID " + mMimeMsg.getMessageID() + ", filename: " + part.getFileName());
								VVMApplication
								.getConfiguration()
								.generateNoteOnSD(
										"VVM.htm",
										TAG + " : Found message part for message-ID " + mMimeMsg.getMessageID() + ", filename: "
										+ part.getFileName() + "<br>");
							}

							// Enregistrer le fichier
							String msgPath = VVMProvider.storeMessageFile(mMimeMsg.getMessageID(), part.getFileName(),
									part.getInputStream());
							// An empty path means the part could not be stored. Returning false
							// here makes synchronize stop at step 5 and report an error.
							if ("".equals(msgPath)) {
								return false;
							}
							values.put("FILE", msgPath);
						}
					}
				} catch (IOException ioe) {
					// An I/O failure on a part drops the whole message, like a file that could not
					// be stored, so the next sync downloads it again.
					Log.i(TAG, "I/O exception on new message: " + ioe.getLocalizedMessage());
					return false;
				}
			}

			long msgTime = mMimeMsg.getSentDate().getTime();
			// NEW_LIFETIME counts from the deposit date, so a message sent at time T with a 30-day
			// unread lifetime gets T + 2,592,000,000. LIFETIME counts from now and is set only for
			// messages already seen on the server; otherwise it is 0.
			values.put("NEW_LIFETIME", mUnreadLifetime + msgTime);
			values.put("LIFETIME", read ? System.currentTimeMillis() + mReadLifetime : 0);

			// Look for a partial message from the same sender
			cursor = mContext.getContentResolver().query(
					VVMProvider.Messages.CONTENT_URI,
					new String[] { "_id" },
					"SENDER=? AND SYNC=\"" + Message.SyncState.PARTIAL.value() + "\"",
					new String[] { mMimeMsg.getSender() == null ? mContext.getString(R.string.operator_anonymous_sender) : mMimeMsg.getSender()
							.toString().split("@")[0] }, null);
		} catch (MessagingException | RuntimeException me) {
			// A header the code needs that is missing (Date) or malformed (Content-Duration) is a
			// parsing failure too.
			Log.i(TAG, "Getting new message information failed: " + me.getLocalizedMessage());
			return false;
		}

		// Store main and attachment information
		boolean bStored;

		// Only the first matching placeholder is updated. Other partial rows for the same sender
		// stay until step 8 deletes them.
		if ((cursor != null) && cursor.moveToFirst()) {
			long msgId = cursor.getLong(cursor.getColumnIndex("_id"));
			cursor.close();

			if (Application.DEBUG) {
				Log.d(TAG, "Updating new message added from SYNC, internal ID: " + msgId);
			}

			// The update counts as stored only when at least one row changed.
			bStored = mContext.getContentResolver().update(VVMProvider.Messages.CONTENT_URI, values, "_id=" + msgId,
					null) > 0;
		} else {
			if (cursor != null) {
				cursor.close();
			}

			if (Application.DEBUG) {
				Log.d(TAG, "Adding new message not received from SYNC");
			}

			bStored = mContext.getContentResolver().insert(VVMProvider.Messages.CONTENT_URI, values) != null;
		}

		return bStored;
	}

	/**
	 * Changes IMAP message status
	 * 
	 * @param messageUID
	 *            Message UID
	 * @param markAsRead
	 *            Flags.setSeen()
	 * @param delete
	 *            Flags.setDeleted()
	 */
	private boolean modifyFlags(long messageUID, boolean markAsRead, boolean delete) {
		// Turns a MessagingException from ImapClient into a logged false, so callers see a boolean
		// rather than an exception.
		boolean flagsDone;

		try {
			ImapClient.modifyFlags(messageUID, markAsRead, delete);
			flagsDone = true;
		} catch (MessagingException e) {
			Log.i(TAG, "Modifying message failed, " + e.getLocalizedMessage());
			flagsDone = false;
		}

		return flagsDone;
	}

	/**
	 * Marks an IMAP message as read
	 * 
	 * @param messageUID
	 *            Message UID
	 */
	private boolean markAsRead(long messageUID) {
		// Sets only the SEEN flag, leaving the deleted flag off.
		return modifyFlags(messageUID, true, false);
	}

	/**
	 * Deletes a server message by setting its deleted flag
	 * 
	 * @param messageUID
	 *            Message UID
	 */
	private boolean deleteServerMessage(long messageUID) {
		boolean deleted;

		if (Application.DEBUG) {
			Log.d(TAG, "deleting server message, id " + messageUID);
		}

		// Sets only the deleted flag. The sync code does not check the result, so a failure here
		// only shows in the log.
		deleted = modifyFlags(messageUID, false, true);

		return deleted;
	}

	/**
	 * Deletes a local message
	 * 
	 * @param messageUID
	 *            Message UID
	 * @param messageFile
	 *            Message file path
	 * @return True if success
	 */
	private boolean deleteLocalMessage(long messageUID, String messageFile) {
		// The file is removed before the row and regardless of whether the row delete succeeds.
		// The result is true only when exactly one row had this UID.
		if (Application.DEBUG) {
			Log.d(TAG, "deleting local message, id " + messageUID);
		}
		VVMProvider.deleteStorageFile(messageFile);
		return mContext.getContentResolver().delete(VVMProvider.Messages.CONTENT_URI,
				"MESSAGE_UID = \"" + messageUID + "\"", null) == 1;
	}

	/**
	 * Update the lifetime of a local message to put the date 1/1/1970
	 * 
	 * @param messageUID
	 *            Message UID
	 * @return True if success
	 */
	private boolean updateFavoriteMsgLifetime(long messageUID) {
		// Returns false when no row has this UID. With several matches, only the first row's _id
		// is updated.
		if (Application.DEBUG) {
			Log.d(TAG, "updating local favorite message, id " + messageUID);
		}

		Cursor cursor = mContext.getContentResolver().query(VVMProvider.Messages.CONTENT_URI,
				new String[] { "_id" }, "MESSAGE_UID=\"" + messageUID + "\"", null, null);

		if ((cursor == null) || (cursor.getCount() < 1)) {
			return false;
		}

		cursor.moveToFirst();
		String msg_id = cursor.getString(cursor.getColumnIndex("_id"));
		cursor.close();

		ContentValues values = new ContentValues();

		// Date(0L).getTime() is 0, so both lifetimes become the epoch. Any later "lifetime < now"
		// test, such as step 3.1 of synchronize, therefore matches this row again.
		long oldDate = new Date(0L).getTime();
		values.put("_id", msg_id);
		values.put("LIFETIME", oldDate);
		values.put("NEW_LIFETIME", oldDate);

		return mContext.getContentResolver().update(VVMProvider.Messages.CONTENT_URI, values, "_id=\"" + msg_id + "\"",
				null) > 0;
	}

	/**
	 * Synchronizes local message list with NUT's, deleting messages marked as deleted in local storage or that were marked as read remotely
	 * 
	 * @return Number of new messages, -1 if error
	 */
	public synchronized int synchronize() {
		// Returns the number of server messages newly downloaded, or -1 on any failure. Being
		// synchronized, two calls on the same instance cannot interleave their steps.
		String msgProjection[] = { "_id", "MESSAGE_UID", "MESSAGE_ID",
				"SYNC", "TAG", "STATUS", "FILE" };
		HashMap<Long, IMAPMessage> remoteMsgs = new HashMap<Long, IMAPMessage>();
		HashMap<Long, Integer> localMsgs = new HashMap<Long, Integer>();
		ContentResolver cresolver = mContext.getContentResolver();
		int return_msgs = 0, remote_modified_msgs = 0;
		Cursor cursor;
		// Every return path in this method that follows calls onError and then onSyncEnd on
		// failure, or onSyncEnd on success.
		mService.onSyncStart();

		StorageNotification sdn = new StorageNotification(true);

		// Storage is checked on the external storage directory, because downloaded audio parts are
		// written to files.
		boolean sdCardFull = sdn.isStorageFull(new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath()));

		// Instead of retrying now, the sync waits for the screen to turn on. Unregistering first
		// keeps the shared receiver registered only once. The catch absorbs the
		// IllegalArgumentException Android throws when the receiver was not registered.
		if (!NetworkStatus.get().isConnected() || sdCardFull) {
			// Not connected or storage full: wait for the screen on
			IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_SCREEN_ON);
			try {
				mContext.unregisterReceiver(mScreenOnReceiver);
			} catch (IllegalArgumentException notRegistered) {
			}
			mContext.registerReceiver(mScreenOnReceiver, filter);

			if (Application.DEBUG) {
				Log.d(TAG, "IMAP synchronize failed, client could not start : not connected or SD card not reachable");
			}

			mService.onError(mContext.getString(R.string.service_error_in_sync));
			mService.onSyncEnd();
			return_msgs = -1;
		} else {
			// Releasing first drops any session left by an earlier operation, so start() always
			// opens a fresh connection.
			ImapClient.release();

			// Connect to IMAP server
			if (!ImapClient.start()) {

				if (Application.DEBUG) {
					Log.d(TAG, "IMAP synchronize failed, client could not start");
				}

				mService.onError(mContext.getString(R.string.service_error_in_sync));
				mService.onSyncEnd();
				return_msgs = -1;
			}
			// Step 1: Retrieve remote messages new,seen and deleted
			else {
				try {
					// The map is keyed by message UID. The steps below remove entries from it and
					// test it for membership.
					remoteMsgs = ImapClient.getMessages();
				} catch (MessagingException e) {
					e.printStackTrace();
					ImapClient.release();

					if (Application.DEBUG) {
						Log.d(TAG, "IMAP synchronize failed, getting remote messages, step 1: " + e.getLocalizedMessage());
					}
					ServiceConfiguration config = VVMApplication.getServiceConfiguration();

					long time = System.currentTimeMillis();
					// A retry is scheduled only if more than get_messages_retry_timer milliseconds
					// have passed since the last scheduled one. For example, with 60000 and a last
					// retry at 1,000,000, a failure at 1,050,000 schedules nothing, while one at
					// 1,070,000 schedules a restart and stores 1,070,000.
					if (time > (VVMSettings.getTimeLastMessageRetry(mContext)
							+ Integer.valueOf(config.getParameter("get_messages_retry_timer")))) {

						// this is the first time for this timer
						VVMSettings.setTimeLastMessageRetry(mContext, time);
						if (Application.DEBUG) {
							Log.d("kader", "start service getmessages");
						}
						// start new timer with configured delay
						new Timer().schedule(new TimerTask() {
							@Override
							public void run() {
								Intent srvIntent = new Intent(mContext, MainService.class);
								srvIntent.putExtra(NetworkStatusReceiver.NETWORK_CONNECTED, true);
								mContext.startService(srvIntent);
							}
						}, Integer.valueOf(config.getParameter("get_messages_retry_timer")));

					}

					mService.onError(mContext.getString(R.string.service_error_in_sync));
					mService.onSyncEnd();
					return -1;
				}

				// Step 2: Delete local messages marked as deleted in SYNC
				cursor = cresolver.query(VVMProvider.Messages.CONTENT_URI, msgProjection,
						"SYNC=\"" + Message.SyncState.DELETED.value() + "\"", null, null);

				// On a null cursor, return_msgs becomes -1 and control falls through to the final
				// return. Later null-cursor branches work the same way.
				if (cursor == null) {
					ImapClient.release();

					if (Application.DEBUG) {
						Log.d(TAG, "IMAP synchronize failed, getting local messages, step 2");
					}

					mService.onError(mContext.getString(R.string.service_error_in_sync));
					mService.onSyncEnd();
					return_msgs = -1;
				} else {
					// Each row the user deleted loses its file and row, gets the deleted flag on
					// the server, and is dropped from remoteMsgs. Without that removal, step 5
					// would download it again as a new message.
					while (cursor.moveToNext()) {
						long target_messageUID = cursor.getLong(cursor.getColumnIndex("MESSAGE_UID"));

						deleteLocalMessage(target_messageUID, cursor.getString(cursor.getColumnIndex("FILE")));
						deleteServerMessage(target_messageUID);
						remoteMsgs.remove(target_messageUID);
					}

					cursor.close();

					// Step 3: Delete non-favorite local messages not existing in NUT
					cursor = cresolver.query(VVMProvider.Messages.CONTENT_URI, msgProjection, "TAG<>? OR TAG IS NULL",
							new String[] { Tags.FAVORITES }, null);

					if (cursor == null) {
						ImapClient.release();

						if (Application.DEBUG) {
							Log.d(TAG, "IMAP synchronize failed, getting local messages, step 3");
						}

						mService.onError(mContext.getString(R.string.service_error_in_sync));
						mService.onSyncEnd();
						return_msgs = -1;
					} else {
						while (cursor.moveToNext()) {
							long target_messageUID = cursor.getLong(cursor.getColumnIndex("MESSAGE_UID"));

							// Rows with UID 0 are never pruned. Each row pruned because the server
							// no longer has it counts as a remote change for the notification.
							if ((target_messageUID != 0) && !remoteMsgs.containsKey(target_messageUID)) {
								remote_modified_msgs++;
								deleteLocalMessage(target_messageUID, cursor.getString(cursor.getColumnIndex("FILE")));
							}
						}

						cursor.close();

						// Step 3.1: Update lifetime of expired favorite local messages not existing in NUT
						// (lifetimes are times in milliseconds)
						String now = String.valueOf(System.currentTimeMillis());
						cursor = cresolver.query(VVMProvider.Messages.CONTENT_URI, msgProjection,
								"TAG=? AND (LIFETIME<? OR NEW_LIFETIME<?)",
								new String[] { Tags.FAVORITES, now, now }, null);

						if (cursor == null) {
							ImapClient.release();

							if (Application.DEBUG) {
								Log.d(TAG, "IMAP synchronize failed, getting local favorite messages, step 3.1");
							}

							mService.onError(mContext.getString(R.string.service_error_in_sync));
							mService.onSyncEnd();
							return_msgs = -1;
						} else {
							// Only favorites that are also gone from the server get their
							// lifetimes reset to 0. Favorites still on the server are left as they
							// are.
							while (cursor.moveToNext()) {
								long target_messageUID = cursor.getLong(cursor
										.getColumnIndex("MESSAGE_UID"));

								if ((target_messageUID != 0) && !remoteMsgs.containsKey(target_messageUID)) {
									updateFavoriteMsgLifetime(target_messageUID);
								}
							}

							cursor.close();

							// Step 4: Read all local messages
							cursor = cresolver.query(VVMProvider.Messages.CONTENT_URI, msgProjection, null, null, null);

							if (cursor == null) {
								ImapClient.release();

								if (Application.DEBUG) {
									Log.d(TAG, "IMAP synchronize failed, getting local messages, step 4");
								}

								mService.onError(mContext.getString(R.string.service_error_in_sync));
								mService.onSyncEnd();
								return_msgs = -1;
							} else {
								// Builds a snapshot mapping each UID to its STATUS. If two rows
								// share a UID, the last one read wins.
								while (cursor.moveToNext()) {
									localMsgs.put(cursor.getLong(cursor.getColumnIndex("MESSAGE_UID")),
											cursor.getInt(cursor.getColumnIndex("STATUS")));
								}

								cursor.close();

								// Step 5: Add new messages in remote, not existing locally
								for (Map.Entry<Long, IMAPMessage> remoteMsg : remoteMsgs.entrySet()) {
									if (!localMsgs.containsKey(remoteMsg.getKey())) {
										return_msgs++;

										if (!addFullMessage(remoteMsg.getKey())) {
											ImapClient.release();

											if (Application.DEBUG) {
												Log.d(TAG, "IMAP synchronize failed, locally adding new message "
														+ remoteMsg.getKey() + ", step 5");
											}

											mService.onError(mContext.getString(R.string.service_error_in_sync));
											mService.onSyncEnd();
											return -1;
										}
									}
								}

								// Intent to notify the notification bar that the message has already been sync
								if (return_msgs > 0) {
									Intent intent = new Intent();
									intent.setAction("fr.allano.intent.action.VVM_ALERT_NEW_MESSAGE");
									Application.getContext().sendBroadcast(intent);
								}

								// Step 6: Mark as read remote unseen messages whose local status is 0
								for (Map.Entry<Long, IMAPMessage> remoteMsg : remoteMsgs.entrySet()) {
									try {
										if (!remoteMsg.getValue().isSet(Flags.Flag.SEEN)
												&& localMsgs.containsKey(remoteMsg.getKey())
												&& (localMsgs.get(remoteMsg.getKey()) == 0)) {

											// Update local content
											markAsRead(remoteMsg.getKey());
											ContentValues values = new ContentValues();
											values.put("LIFETIME",
													System.currentTimeMillis() + mReadLifetime);
											mContext.getContentResolver().update(VVMProvider.Messages.CONTENT_URI,
													values, "MESSAGE_UID=\"" + remoteMsg.getKey() + "\"", null);
										}
									} catch (MessagingException e) {
										ImapClient.release();

										if (Application.DEBUG) {
											Log.d(TAG, "IMAP synchronize failed, marking message " + remoteMsg.getKey()
													+ " as read, step 6: " + e.getLocalizedMessage());
										}

										mService.onError(mContext.getString(R.string.service_error_in_sync));
										mService.onSyncEnd();
										return -1;
									}
								}

								// Step 7: Mark as read local unread messages seen remotely
								cursor = cresolver.query(VVMProvider.Messages.CONTENT_URI, msgProjection,
										"STATUS=\"" + Message.Status.UNREAD.value() + "\"", null,
										null);

								if (cursor == null) {
									ImapClient.release();

									if (Application.DEBUG) {
										Log.d(TAG, "IMAP synchronize failed, getting local messages, step 7");
									}

									mService.onError(mContext.getString(R.string.service_error_in_sync));
									mService.onSyncEnd();

									return -1;
								} else {
									// Check remote read status
									while (cursor.moveToNext()) {
										long target_messageUID = cursor.getLong(cursor
												.getColumnIndex("MESSAGE_UID"));

										try {
											IMAPMessage mRemoteMsg = remoteMsgs.get(target_messageUID);

											// Check remote read status but
											// message may not be in remoteMsg
											// if it has just been deleted todo
											// delete message locally in such a
											// case
											if ((mRemoteMsg != null) && mRemoteMsg.isSet(Flags.Flag.SEEN)) {
												remote_modified_msgs++;

												Message localMsg = Message.fromCursor(cursor);
												localMsg.setStatus(Message.Status.READ);
												localMsg.setLifeTime(System.currentTimeMillis() + mReadLifetime);
												localMsg.updateInStorage();
											}
										} catch (MessagingException e) {
											ImapClient.release();

											if (Application.DEBUG) {
												Log.d(TAG, "IMAP synchronize failed, checking message " + target_messageUID
														+ " read status, step 7: " + e.getLocalizedMessage());
											}

											mService.onError(mContext.getString(R.string.service_error_in_sync));
											mService.onSyncEnd();
											return -1;
										}
									}

									cursor.close();

									// Step 8: Delete all messages marked as PARTIAL by a call event
									int leftover_msgs = cresolver.delete(VVMProvider.Messages.CONTENT_URI,
											"SYNC=\"" + Message.SyncState.PARTIAL.value() + "\"", null);

									if (Application.DEBUG) {
										Log.d(TAG, "Partial messages remaining after sync (now removed): " + leftover_msgs);
										VVMApplication
										.getConfiguration()
										.generateNoteOnSD(
												"VVM.htm",
												TAG + "Partial messages remaining after sync (now removed): " + leftover_msgs
												+ "<br>");
									}

									if (leftover_msgs > 0) {
										remote_modified_msgs += leftover_msgs;
									}

									// One notification covers pruned messages, read-state changes
									// and discarded placeholders together.
									if (remote_modified_msgs > 0) {
										// Display a notification
										(new NewMessageNotification()).newRemotelyModifiedMessages();
									}

									// Quota is checked only after new messages arrive. If the
									// check fails, q_usage stays 0, so the quota notification is
									// cancelled unless the threshold is 0 or below. With a
									// threshold of 0.8, a usage of 0.85 displays it.
									if (return_msgs > 0) {
										float q_usage = 0;
										try {
											q_usage = ImapClient.checkQuotaUsage();
										} catch (MessagingException e) {
											if (Application.DEBUG) {
												Log.d(TAG,
														"IMAP synchronize failed, checking quota:" + e.getLocalizedMessage());
											}
										}

										if (Application.DEBUG) {
											Log.d(TAG, "IMAP current quota: " + q_usage);
										}

										// SI le seuil de quota est atteint :
										if (q_usage >= Float.valueOf(VVMApplication.getServiceConfiguration().getParameter(
										"quota_threshold"))) {
											(new QuotaNotification()).displayNotification();
										} else {
											System.out.println("---------");
											(new QuotaNotification()).cancelQuotaNotification();
										}

									}

									// This is the success path. Failure branches have already
									// released the client and ended the sync themselves.
									ImapClient.release();
									mService.onSyncEnd();
								}
							}
						}
					}
				}
			}
		}

		// Holds -1 if a failure branch set it; otherwise it is the count of messages downloaded in
		// step 5.
		return return_msgs;
	}

	/**
	 * Does real work only while GREETINGSYNCNEED is set, and returns true when nothing was needed
	 * or the sync succeeded. On failure it bumps GREETINGSYNCTRY; reaching max_greeting_uploads
	 * resets it to 0 and shows an error. For example, with a max of 3, a stored 2 becomes 3, which
	 * resets it and notifies, while a stored 0 becomes 1.
	 */
	public boolean synchronizeGreetings() {
		ImapClient.release();
		// Connect to IMAP server
		if (!ImapClient.start()) {
			if (Application.DEBUG) {
				Log.d(TAG, "IMAP synchronize failed, client could not start");
			}
			return false;
		} else {
			ServiceConfiguration config = VVMApplication.getServiceConfiguration();

			if (config.getBoolParameter(MainService.GREETINGSYNCNEED)) {
				// The internal sync releases and restarts the client itself, so the start made
				// above is discarded.
				boolean isSyncOK = synchronizeGreetingsInternal();
				if (isSyncOK) {
					Log.d(TAG, "Synchronisation Greeting SUCCESS");
					config.setBoolParameter(MainService.GREETINGSYNCNEED, false);
					config.setIntParameter(MainService.GREETINGSYNCTRY, 0);
				} else {
					int mRetries = config.getIntParameter(MainService.GREETINGSYNCTRY);
					mRetries++;
					if (mRetries >= Integer.valueOf(config.getParameter("max_greeting_uploads"))) {
						config.setIntParameter(MainService.GREETINGSYNCTRY, 0);
						// display a notification
						GreetingErrorNotification mErrorNotification = new GreetingErrorNotification();
						mErrorNotification.displayNotification();
					} else {
						config.setIntParameter(MainService.GREETINGSYNCTRY, mRetries);
					}

					long time = System.currentTimeMillis();
					// Uses the same throttle as message retries, with its own timestamp and the
					// greeting_activate_retry_timer delay in milliseconds.
					if (time > (VVMSettings.getTimeLastGreetingRetry(mContext)
							+ Integer.valueOf(config.getParameter("greeting_activate_retry_timer")))) {
						// this is the first time for this timer
						VVMSettings.setTimeLastGreetingRetry(mContext, time);
						if (Application.DEBUG) {
							Log.d("kader", "start service activate greeting");
						}
						// start new timer with configured delay
						new Timer().schedule(new TimerTask() {
							@Override
							public void run() {
								Intent srvIntent = new Intent(mContext, MainService.class);
								// for start service
								srvIntent.putExtra(NetworkStatusReceiver.NETWORK_CONNECTED, true);
								mContext.startService(srvIntent);
							}
						}, Integer.valueOf(config.getParameter("greeting_activate_retry_timer")));

					}
					return false;
				}
			}
		}

		ImapClient.release();
		return true;
	}

	/**
	 * Order matters here: local greetings are uploaded first so they have server IDs before the
	 * server list is mirrored. Otherwise step 3 would see their ID 0 and the server would never
	 * learn of them.
	 */
	private boolean synchronizeGreetingsInternal() {
		ContentResolver cresolver = mContext.getContentResolver();
		long remoteUID;
		Cursor cursor;

		ImapClient.release();

		// Connect to IMAP server
		if (!ImapClient.start()) {
			if (Application.DEBUG) {
				Log.d(TAG, "IMAP greetings synchronize failed, client could not start");
			}

			return false;
		} else {
			// Perform local upload first
			cursor = cresolver.query(VVMProvider.Greetings.CONTENT_URI, GreetingManager.GREETING_QUERY_FIELDS, "SERVER_ID= 0",
					null, null);

			if (cursor == null) {
				if (Application.DEBUG) {
					Log.d(TAG, "Could not access local greetings");
				}
				return false;
			} else {
				Greeting greeting;
				while (cursor.moveToNext()) {
					greeting = Greeting.fromCursor(cursor);

					try {
						remoteUID = ImapClient.uploadGreeting(greeting.getFile(),
								Greeting.Type.VOICE_SIGNATURE == greeting.getType());
					} catch (MessagingException e) {
						e.printStackTrace();

						if (Application.DEBUG) {
							Log.d(TAG, "Upload greeting failed, " + e.getMessage());
						}

						mService.onError(mContext.getString(R.string.service_error_in_greeting));
						ImapClient.release();
						cursor.close();
						return false;
					}

					greeting.setServerId(remoteUID);
					greeting.updateInStorage();
				}

				cursor.close();

				// Activate greeting uploaded during session, if any
				cursor = cresolver.query(VVMProvider.Greetings.CONTENT_URI, GreetingManager.GREETING_QUERY_FIELDS,
						"ACTIVE = 2", null, null);

				if (cursor != null) {
					if (cursor.moveToFirst()) {
						try {
							greeting = Greeting.fromCursor(cursor);

							ImapClient.activateGreeting(greeting.getServerId());
							greeting.setState(Greeting.State.ACTIVE);
							greeting.updateInStorage();
						} catch (MessagingException e) {
							if (Application.DEBUG) {
								Log.d(TAG,
										"IMAP greetings synchronize failed, activating local greeting " + e.getMessage());
							}
							cursor.close();
							ImapClient.release();
							return false;
						}
					}

					cursor.close();
				}

				// Now, run synchronization
				HashMap<Long, IMAPMessage> remoteGreetings;

				// Step 1: Retrieve remote greetings
				try {
					remoteGreetings = ImapClient.getGreetings();
				} catch (MessagingException e) {
					ImapClient.release();

					if (Application.DEBUG) {
						Log.d(TAG, "IMAP greetings synchronize failed, getting server greetings: " + e.getMessage());
					}

					return false;
				}

				// Step 2: Add new greetings in remote, update status of known ones
				for (Map.Entry<Long, IMAPMessage> remoteGreeting : remoteGreetings.entrySet()) {
					remoteUID = remoteGreeting.getKey();
					IMAPMessage mRemoteGreeting = remoteGreeting.getValue();

					// Check in local storage
					cursor = cresolver.query(VVMProvider.Greetings.CONTENT_URI,
							GreetingManager.GREETING_QUERY_FIELDS, "SERVER_ID = " + remoteUID,
							null, null);

					if ((cursor == null) || !cursor.moveToFirst()) {
						// Greeting may not be locally available, add it
						try {
							// Retrieve if full information (contents) is missing
							MimeMessage mimeGreeting = ImapClient.getGreeting(remoteUID);

							Greeting.Type newGType;

							// A header value of exactly "voice-signature" gives VOICE_SIGNATURE;
							// any other value, or none, gives GREETING.
							if ("voice-signature".equals(mimeGreeting.getHeader("X-CNS-Greeting-Type", null))) {
								newGType = Greeting.Type.VOICE_SIGNATURE;
							} else {
								newGType = Greeting.Type.GREETING;
							}

							Multipart mp = (Multipart) mimeGreeting.getContent();

							for (int i = 0; i < mp.getCount(); i++) {
								Part part = mp.getBodyPart(i);
								String disposition = part.getDisposition();

								if ((disposition != null) && (disposition.equals(Part.ATTACHMENT) || disposition.equals(Part.INLINE))) {
									if (Application.DEBUG) {
										Log.d(TAG, "Found file part for new greeting, ID " + mimeGreeting.getMessageID()
												+ ", filename: " + part.getFileName());
									}

									// Create local file
									Uri uri = GreetingManager.getInstance().createAttachmentFromInputStream(
											part.getInputStream(), newGType, remoteUID);

									Greeting.State state;

									// If active on the server, Set the active status
									if (remoteGreeting.getValue().getFlags().contains("$CNS-Greeting-On")) {
										state = Greeting.State.ACTIVE;
									} else {
										state = Greeting.State.INACTIVE;
									}

									// Insert database greeting! (File is already here)
									if (uri != null) {
										Greeting g = Greeting.createInStorage(uri, newGType, remoteUID, state);
										g.getFile();
										g.getName();
										g.getServerId();
										g.getType();
									} else {
										if (Application.DEBUG) {
											Log.d(TAG, "Could not create greeting attachment for " + remoteUID);
										}
									}
								}
							}
						} catch (IOException ioe) {
							Log.i(TAG, "I/O exception on server greeting download: " + ioe.getLocalizedMessage());
						} catch (MessagingException | ClassCastException me) {
							// A greeting that is not multipart is a parsing failure too.
							Log.i(TAG, "Parsing exception on server greeting download: " + me.getLocalizedMessage());
						}
					} else {
						// Check greeting status
						try {
							Greeting g = Greeting.fromCursor(cursor);

							g.setState(mRemoteGreeting.getFlags().contains("$CNS-Greeting-On") ? Greeting.State.ACTIVE
									: Greeting.State.INACTIVE);
							g.updateInStorage();
						} catch (MessagingException e) {
							if (Application.DEBUG) {
								Log.d(TAG,
										"IMAP greetings synchronize failed, getting server greeting status: "
												+ e.getMessage());
							}

							// A failure to read a known greeting's flags ends the whole greeting
							// sync with false. The finally block still closes the cursor.
							return false;
						} finally {
							cursor.close();
						}
					}

					if (cursor != null) {
						cursor.close();
					}
				}

				// Step 3: Delete local greetings not existing in NUT
				cursor = cresolver.query(VVMProvider.Greetings.CONTENT_URI, GreetingManager.GREETING_QUERY_FIELDS,
						"SERVER_ID<> 0", null, null);

				if (cursor == null) {
					if (Application.DEBUG) {
						Log.d(TAG, "Could not access local greetings");
					}

					return false;
				} else {
					while (cursor.moveToNext()) {
						Greeting g = Greeting.fromCursor(cursor);

						if (!remoteGreetings.containsKey(g.getServerId())) {
							g.deleteInStorage();
						}
					}

					cursor.close();
					ImapClient.release();
					
					Log.d(TAG, "Synchronisation Greeting OK");
					return true;
				}
			}
		}
	}

	/**
	 * Returns true only when the server accepts the change. A failed start, a MessagingException
	 * or a refusal all show the PIN error notification and return false.
	 */
	public boolean changePassword(String oldpwd, String newpwd) {
		ImapClient.release();

		// Connect to IMAP server
		if (!ImapClient.start()) {
			if (Application.DEBUG) {
				Log.d(TAG, "Change password failed, client could not start");
			}
			PINCodeErrorNotification mErrorNotification = new PINCodeErrorNotification();
			mErrorNotification.displayNotification();
			return false;
		} else {
			try {
				// The server's refusal is a failure too.
				if (!ImapClient.changePassword(oldpwd, newpwd))
					throw new MessagingException("Password change refused by the server");
				// The finally block releases the client before this value is returned.
				return true;
			} catch (MessagingException e) {
				if (Application.DEBUG) {
					Log.d(TAG, "Change password failed, " + e.getLocalizedMessage());
				}
				PINCodeErrorNotification mErrorNotification = new PINCodeErrorNotification();
				mErrorNotification.displayNotification();
			} finally {
				ImapClient.release();
			}
		}

		return false;
	}

	/**
	 * Returns the result of ImapClient.closeNUT. A failed start or a MessagingException is
	 * reported through onError and returns false, and the client is released in every case after a
	 * successful start.
	 */
	public boolean closeNUT() {
		ImapClient.release();

		// Connect to IMAP server
		if (!ImapClient.start()) {
			if (Application.DEBUG) {
				Log.d(TAG, "Close NUT failed, client could not start");
			}

			mService.onError(mContext.getString(R.string.service_error_in_closenut));

			return false;
		} else {
			try {
				return ImapClient.closeNUT();
			} catch (MessagingException e) {
				if (Application.DEBUG) {
					Log.d(TAG, "Close NUT failed, " + e.getLocalizedMessage());
				}

				mService.onError(mContext.getString(R.string.service_error_in_closenut));
			} finally {
				ImapClient.release();
			}

			return false;
		}
	}

	/**
	 * Delegates to the same WifiStatus.get() call whose checkDisableWifi runs in the constructor.
	 */
	public void restoreWifi() {
		WifiStatus.get().restoreWifi();
	}
}
