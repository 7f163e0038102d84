package fr.allano.vvmandroid.tools;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.media.MediaRecorder;
import android.net.Uri;
import android.util.Log;

import fr.allano.common.android.ui.toolkit.Application;
import fr.allano.vvmandroid.R;
import fr.allano.vvmandroid.service.config.ServiceConfiguration;
import fr.allano.vvmandroid.storage.Greeting;
import fr.allano.vvmandroid.storage.VVMProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

/**
 * Greeting non-content provider actions singleton
 */
public final class GreetingManager
{
	/**
	 * Log tag shared by every message this class writes.
	 */
	static final String TAG = Application.getApplicationTag() + "-GreetingManager";

	public static final int AUDIO_CODEC = MediaRecorder.AudioEncoder.AMR_NB;
	/** The file format used to record and play greetings and voice signatures on the vvm server */
	public static final int FILE_FORMAT = MediaRecorder.OutputFormat.AMR_NB;
	/** Fields retrieved to build up a greeting from a cursor */
	public static final String[] GREETING_QUERY_FIELDS =
	{
		"_id",
		"FILE",
		"TYPE",
		"SERVER_ID",
		"ACTIVE"
	};
	/** Value of the server UID in the database for a local, not yet uploaded greeting */
	private static final long LOCAL_GREETING_UID = 0;
	/** Default maximum permitted duration for temp recordings, in millis */
	public static final int DEFAULT_MAX_GREETING_DURATION = 300000;
	/**
	 * Default limit for voice signatures, in millis. It is used when vs_max_length is not
	 * positive.
	 */
	public static final int DEFAULT_MAX_VOICESIG_DURATION = 30000;
	/** Singleton instance */
	private static GreetingManager mInstance = null;
	/** Temporary record file path */
	private static final String TEMP_PATH =
		VVMProvider.Greetings.STORAGE_FOLDER + "/" + ".temp-";

	/** Temporary prompt file path */
	private static final File PROMPT_TEMP_FILE = new File(
		VVMProvider.Greetings.STORAGE_FOLDER + "/" + "prompt_temp.amr");

	/** Content resolver, for greeting and voice signature access */
	private final ContentResolver mResolver;
	/** Recorder */
	private MediaRecorder mRec = null;
	/** Recording status */
	boolean mRecording = false;
	/** Current greeting session type */
	Greeting.Type mCurrentType = Greeting.Type.GREETING;

	/** Singleton constructor */
	private GreetingManager()
	{
		mResolver = Application.getContext().getContentResolver();
	}

	/** Singleton getInstance */
	public static synchronized GreetingManager getInstance()
	{
		// Created lazily. The method is synchronized so that concurrent first calls build only one
		// instance.
		if(mInstance == null)
			mInstance = new GreetingManager();

		return mInstance;
	}

	/** Get the active greeting of any type, or null if there is none */
	public Greeting getActiveGreeting()
	{
		Greeting greetingObject = null;
		// Matches every row whose ACTIVE is not 0. When several rows match, only the first one
		// returned is used.
		Cursor greetingCursor = mResolver.query
		(
			VVMProvider.Greetings.CONTENT_URI,
			GREETING_QUERY_FIELDS,
			"ACTIVE != 0",
			null,
			null
		);
		try
		{
			if((greetingCursor != null) && greetingCursor.moveToFirst())
				greetingObject = Greeting.fromCursor(greetingCursor);
		}
		finally
		{
			if(greetingCursor != null)
			 	greetingCursor.close();
		}
		return greetingObject;
	}

	/** Get the greeting object for a given type, if any */
	public Greeting getGreeting(Greeting.Type type)
	{
		Greeting greetingObject = null;
		Cursor greetingCursor;

		// Only the first matching row is read. The result is null when the cursor is null or
		// empty.
		greetingCursor = mResolver.query
		(
			VVMProvider.Greetings.CONTENT_URI,
			GREETING_QUERY_FIELDS,
			"TYPE = " + type.value(),
			null,
			null
		);
		try
		{
			if((greetingCursor != null) && greetingCursor.moveToFirst())
				greetingObject = Greeting.fromCursor(greetingCursor);
		}
		finally
		{
			if(greetingCursor != null)
			 	greetingCursor.close();
		}
		return greetingObject;
	} // getGreeting(Greeting.Type)

	/** TRUE if a greeting exists */
	public boolean hasGreeting()
	{
		Cursor greetingCursor = mResolver.query
		(
			VVMProvider.Greetings.CONTENT_URI,
			GREETING_QUERY_FIELDS,
			null,
			null,
			null
		);
		try
		{
			// Counts rows of every type and state, including pending and local ones.
			return (greetingCursor != null) && (greetingCursor.getCount() != 0);
		}
		finally
		{
			if(greetingCursor != null)
			 	greetingCursor.close();
		}
	} // hasGreeting()

	/** True if a locally-recorded greeting exists that wasn't uploaded yet */
	public boolean hasLocalGreeting()
	{
		// Local greetings are stored with SERVER_ID 0, the same value buildGreetingFile treats as
		// local.
		Cursor greetingCursor = mResolver.query
		(
			VVMProvider.Greetings.CONTENT_URI,
			GREETING_QUERY_FIELDS,
			"SERVER_ID = " + LOCAL_GREETING_UID,
			null,
			null
		);
		try
		{
			return (greetingCursor != null) && (greetingCursor.getCount() != 0);
		}
		finally
		{
			if(greetingCursor != null)
			 	greetingCursor.close();
		}
	} // hasLocalGreeting()

	/** True if a greeting activation request is pending */
	public boolean hasPendingActivationGreeting()
	{
		Cursor greetingCursor = mResolver.query
		(
			VVMProvider.Greetings.CONTENT_URI,
			GREETING_QUERY_FIELDS,
			"ACTIVE = " + Greeting.State.PENDING.value(),
			null,
			null
		);
		try
		{
			return (greetingCursor != null) && (greetingCursor.getCount() != 0);
		}
		finally
		{
			if(greetingCursor != null)
			 	greetingCursor.close();
		}
	} // hasPendingActivationGreeting()

	/** Get the current greeting session duration limit */
	public int getMaxDuration()
	{
		return getMaxDuration(mCurrentType);
	}

	/** Get the maximum duration for a given greeting type */
	public static int getMaxDuration(Greeting.Type greetingType)
	{
		// Server limits are given in seconds, e.g. 60 gives 60000 ms. The product is computed as
		// long. Zero or negative values fall back to the defaults.
		int durationMillis;
		ServiceConfiguration serviceConfiguration = VVMApplication.getServiceConfiguration();

		if(Greeting.Type.VOICE_SIGNATURE == greetingType)
		{
			int maxLengthSeconds = serviceConfiguration.getIntParameter("vs_max_length");
			durationMillis = (maxLengthSeconds > 0)?(int)(maxLengthSeconds * 1000L):
				DEFAULT_MAX_VOICESIG_DURATION;
		}
		else if(Greeting.Type.GREETING == greetingType)
		{
			int maxLengthSeconds = serviceConfiguration.getIntParameter("greetings_max_length");
			durationMillis = (maxLengthSeconds > 0)?(int)(maxLengthSeconds * 1000L):
				DEFAULT_MAX_GREETING_DURATION;
		}
		else
		{
			// Other types get 0, which MediaRecorder treats as no duration limit.
			durationMillis = 0;
		}
		return durationMillis;
	} // getMaxDuration(Greeting.Type)

	/** Attempt pushing the temporary file as a greeting
	 * 	Performed when the recording is valid and the user applies it
	 *	@return TRUE if the greeting was created successfully */
	public boolean commitTempFile()
	{
		boolean returnValue = false;
		File greetingFile = getTempFile();

		// Nothing is committed when no recording exists for the current type.
		if(greetingFile.exists())
		{
			// Replace previous greeting
			Greeting oldGreeting = getGreeting(mCurrentType);
			// The old greeting is looked up before the new row is inserted. Both rows share the
			// type, so the type query would be ambiguous afterwards.
			File newGreetingFile = buildGreetingFile(mCurrentType, LOCAL_GREETING_UID);
			greetingFile.renameTo(newGreetingFile);

			// The new row is PENDING with SERVER_ID 0, so hasLocalGreeting and
			// hasPendingActivationGreeting both report it.
			Greeting newGreeting = Greeting.createInStorage
			(
				Uri.fromFile(newGreetingFile),
				mCurrentType,
				LOCAL_GREETING_UID,
				Greeting.State.PENDING
			);
			// Delete existing greeting and updates others
			if(newGreeting != null)
			{
				// The old greeting is removed only once the new row exists, so a failed insert
				// keeps it.
				if(oldGreeting != null)
				{
					oldGreeting.deleteInStorage();
				}
				disableOtherGreetings(mCurrentType);

				returnValue = true;
			}
		}
		return returnValue;
	} // commitTempFile()

	/** Disables all greetings except the given type
	 *	To call after a local recording (and before updating the server) */
	private void disableOtherGreetings(Greeting.Type except)
	{
		// Only one type is left untouched. Every other type is set INACTIVE, whatever its current
		// state.
		ContentValues values = new ContentValues(1);
		values.put("ACTIVE", Greeting.State.INACTIVE.value());

		mResolver.update
		(
			VVMProvider.Greetings.CONTENT_URI,
			values,
			"TYPE != " + except.value(),
			null
		);
	}

	/** Switch active greetings if there is an existing one
	 *	@return TRUE if the switching was successful or was not required (because already active) */
	public boolean switchActiveGreeting()
	{
		boolean operationResult = false;
		Greeting greetingToActivate = getGreeting(mCurrentType);

		// If there is a greeting to activate
		if(greetingToActivate != null)
		{
			// If the greeting is not already active
			if(Greeting.State.INACTIVE != greetingToActivate.getState())
			{
				// A greeting that is already active or pending needs no change and counts as
				// success.
				operationResult = true;
			}
			else
			{
				greetingToActivate.setState(Greeting.State.PENDING);
				if(greetingToActivate.updateInStorage())
				{
					// Other types are disabled only when the PENDING state was stored.
					disableOtherGreetings(mCurrentType);
					operationResult = true;
				}
			}
		}
		return operationResult;
	} // switchActiveGreeting()

	/** Deletes temp file (if any) */
	public void deleteTempFile()
	{
		deleteTempFileIfPresent(mCurrentType);
	}

	/** Deletes all temp files (if any) */
	public void deleteAllTempFiles()
	{
		for(Greeting.Type greetingType : Greeting.Type.values())
		{
			deleteTempFileIfPresent(greetingType);
		}
	}

	/** Build file object for storing a (new or existing) greeting */
	private File buildGreetingFile(Greeting.Type greetingType, long greetingServerUID)
	{
		// Local files get a random UUID, so each recording has a fresh name. Remote files use the
		// server id (e.g. <type>-remote-42.amr), so a given server greeting always maps to the
		// same file.
		boolean isFileLocal = (LOCAL_GREETING_UID == greetingServerUID);
		return new File(
			VVMProvider.Greetings.STORAGE_FOLDER + "/" +
			greetingType.toString().toLowerCase() +
			(isFileLocal? "-local-":"-remote-") +
			(isFileLocal? UUID.randomUUID().toString() : greetingServerUID) +
			".amr"
		);
	}

	/** Adds an attachment to the storage space from data coming from an input stream
	 *	@param inputStream Input stream from which to copy data
	 *	@param greetingType Targetted application storage space
	 *	@param serverId Attachment ID, used to identify the file
	 *	@return Created Uri, or null on failure */
	public Uri createAttachmentFromInputStream
	(
		InputStream inputStream,
		Greeting.Type greetingType,
		long serverId
	)
	{
		Uri returnedUri = null;
		// The caller keeps ownership of inputStream. It is read to its end but not closed here.
		File newFile = buildGreetingFile(greetingType, serverId);

		// Create folder if necessary
		newFile.getParentFile().mkdirs();

		// Creating the attachment file
		try
		{
			FileOutputStream fileOutputStream = new FileOutputStream(newFile);
			byte[] readBuffer = new byte[4096];
			int readCount;

			// Copying content
			while ((readCount = inputStream.read(readBuffer)) > 0)
			{
				fileOutputStream.write(readBuffer, 0, readCount);
			}

			// Closing file
			fileOutputStream.close();
			// The Uri is set only after the whole copy, so null means the file could not be
			// written.
			returnedUri = Uri.fromFile(newFile);
		}
		catch(FileNotFoundException fnfe)
		{
			if(Application.DEBUG)
				Log.w(TAG, "Could not create greeting attachment file\n" + fnfe.getMessage());

			newFile.delete(); // Malformed file is worse than no file
		}
		catch(IOException ioe)
		{
			if(Application.DEBUG)
				Log.w(TAG, "Could not write to greeting attachment file\n" + ioe.getMessage());

			newFile.delete();
		}
		return returnedUri;
	} // createAttachmentFromInputStream(InputStream, Greeting.Type, long)

	/** Builds up the greeting prompt file, appending the operator prompt audio to the data of a given file */
	public Uri buildPrompt(Uri messageUri)
	{
		AssetManager.AssetInputStream promptFile = null;
		FileInputStream fileInputStream = null;
		FileOutputStream fileOutputStream = null;
		try
		{
			// The prompt resource id is looked up by name at run time. If that lookup fails, the
			// catch below leaves the message Uri unchanged.
			final int operator_vs_prompt_id = Class.forName(R.class.getName() + "$raw")
				.getDeclaredField("operator_vs_prompt")
				.getInt(null);

			promptFile = (AssetManager.AssetInputStream)
				Application.getContext().getResources()
				.openRawResource(operator_vs_prompt_id);

			fileOutputStream = new FileOutputStream(PROMPT_TEMP_FILE, false);
			File messageFile = new File(messageUri.getPath());

			// The buffer holds the message file followed by the prompt minus its first 6 bytes.
			// For example, a 1000-byte file and a 506-byte prompt give 1500 bytes.
			int bufferSize = (int)
			(
				messageFile.length() + promptFile.available() - 6
			);

			byte[] buffer = new byte[bufferSize];

			// Aggregate prompt file and casted file
			fileInputStream = new FileInputStream(messageFile);
			fileInputStream.read(buffer);
			promptFile.skip(6);
			// After the skip, available() no longer counts the 6 header bytes.
			promptFile.read(buffer, (int)messageFile.length(), promptFile.available());

			// Write aggregated data to the final prompt file
			fileOutputStream.write(buffer);
			messageUri = Uri.fromFile(PROMPT_TEMP_FILE);
		}
		catch (Exception e)
		{
		}
		finally
		{
			// The streams are closed whether or not the prompt file was built.
			try
			{
				if (promptFile != null)
					promptFile.close();
				if (fileInputStream != null)
					fileInputStream.close();
				if (fileOutputStream != null)
					fileOutputStream.close();
			}
			catch (IOException e)
			{
			}
		}
		// On any failure the input Uri is returned instead of null.
		return messageUri;
	} // buildPrompt(Uri)

	/** Greeting recording */

	/** Sets current temp greeting type */
	public void setTempGreetingType(Greeting.Type greetingType)
	{
		mCurrentType = greetingType;
	}

	/** Retrieve current temp greeting type */
	public Greeting.Type getTempGreetingType()
	{
		return mCurrentType;
	}

	/** Starts recording a greeting to the temp file */
	public boolean startTempRecord(Greeting.Type greetingType)
	{
		boolean returnValue = true;

		deleteTempFileIfPresent(greetingType);
		// mCurrentType must be set before getMaxDuration() below, which reads it.
		mCurrentType = greetingType;

		// MediaRecorder requires this order: source, then output format, then encoder and output
		// file, then prepare and start.
		mRec = new MediaRecorder();
		mRec.setAudioSource(MediaRecorder.AudioSource.MIC);
		mRec.setOutputFormat(FILE_FORMAT);
		mRec.setAudioEncoder(AUDIO_CODEC);
		mRec.setOutputFile(getTempFile(greetingType).getAbsolutePath());
		mRec.setMaxDuration(getMaxDuration());

		try
		{
			mRec.prepare();
			mRec.start();
			mRecording = true;
		}
		catch (Exception e)
		{
			// The recorder is released and cleared so stopTempRecord never calls stop on a
			// recorder that did not start.
			mRec.release();
			mRec = null;
			mRecording = false;
			returnValue = false;
		}
		return returnValue;
	} // startTempRecord(Greeting.Type)

	public boolean startTempRecord()
	{
		return startTempRecord(mCurrentType);
	}

	/** Stops all recordings */
	public void stopTempRecord()
	{
		// Does nothing unless startTempRecord succeeded.
		if(mRecording)
		{
			mRecording = false;

			if(mRec != null)
			{
				mRec.stop();
				mRec.release();
				mRec = null;
			}
		}
	} // stopTempRecord()

	/** TRUE if a recording is in progress */
	public boolean isTempRecording()
	{
		return mRecording;
	}

	/** Get the temp file read uri */
	public Uri getTempFileUri()
	{
		return getTempFileUri(mCurrentType);
	}

	/** Get the URI of the existing temp file, or NULL */
	public Uri getExistingTempFileUri()
	{
		File tempFile = getTempFile();
		return (tempFile.exists()? Uri.fromFile(tempFile) : null);
	}

	/** Get the temp file read uri */
	public Uri getTempFileUri(Greeting.Type greetingType)
	{
		return Uri.fromFile(getTempFile(greetingType));
	}

	/** Get the temp file */
	public File getTempFile(Greeting.Type greetingType)
	{
		// There is one temp file per type, named .temp-<type>, so recordings of different types do
		// not overwrite each other.
		return new File(TEMP_PATH + greetingType.toString().toLowerCase());
	}

	/** Get the temp file */
	public File getTempFile()
	{
		return getTempFile(mCurrentType);
	}

	/** Deletes temp file if present and creates the destination directory if not already there */
	private void deleteTempFileIfPresent(Greeting.Type greetingType)
	{
		File file = getTempFile(greetingType);
		// When no file exists, the folder is created so the recorder can write its output there.
		if (file.exists())
			file.delete();
		else
			file.getParentFile().mkdirs();
	}
}
