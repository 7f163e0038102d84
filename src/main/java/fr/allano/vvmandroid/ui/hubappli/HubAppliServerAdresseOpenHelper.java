package fr.allano.vvmandroid.ui.hubappli;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import fr.allano.common.android.ui.toolkit.Application;

import java.util.ArrayList;
import java.util.List;

/**
 * Manage the cache of the url of the server.
 * 
 */
public class HubAppliServerAdresseOpenHelper extends SQLiteOpenHelper {
	/** Tag. */
	private final static String TAG = Application.getApplicationTag() + "-"
			+ HubAppliServerAdresseOpenHelper.class.getName();

	// HubAppli DB creation format
	/** Database name. */
	private static final String DATABASE_NAME = "hubappli";
	/** Name of the address table. */
	private static final String HUBAPPLI_SERVER_ADRESSE_TABLE_NAME = "hubappli_server_adresse";
	/** Primary address column. */
	private static final String PRIMARY_ADRESSE = "primary_adresse";
	/** Secondary address column. */
	private static final String SECONDARY_ADRESSE = "secondary_adresse";
	/** Database creation command. */
	private static final String HUBAPPLI_SERVER_ADRESSE_TABLE_CREATE = "CREATE TABLE "
			+ HUBAPPLI_SERVER_ADRESSE_TABLE_NAME + " (" + PRIMARY_ADRESSE
			+ " TEXT, " + SECONDARY_ADRESSE + " TEXT);";

	/** List of the upgrade request. */
	private static final List<String> requestToUpgrade;

	static {
		requestToUpgrade = new ArrayList<String>();
		requestToUpgrade.add("UPDATE 1 to 2");
		requestToUpgrade.add("UPDATE 2 to 3");
	}

	/**
	 * Class Constructor.
	 * 
	 * @param context
	 *            Current Context.
	 */
	public HubAppliServerAdresseOpenHelper(Context context) {
		// The schema version is fixed at 1 here, so this constructor always opens the database at
		// version 1.
		super(context, DATABASE_NAME, null, 1);
	}

	/**
	 * Class Constructor.
	 * 
	 * @param context
	 *            Current Context.
	 * @param name
	 *            ignored, the database name is always used.
	 * @param factory
	 * @param version
	 */
	public HubAppliServerAdresseOpenHelper(Context context, String name,
			SQLiteDatabase.CursorFactory factory, int version) {
		super(context, DATABASE_NAME, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(HUBAPPLI_SERVER_ADRESSE_TABLE_CREATE);
	}

	@Override
	public void onUpgrade(final SQLiteDatabase db, final int oldVersion,
			final int newVersion) {

		// Each pass runs the request that moves the schema from currentDBVersion to the next one.
		// For example, old 1 and new 3 run entries 0 and 1. A newVersion above the list size plus
		// one throws IndexOutOfBoundsException.
		for (int currentDBVersion = oldVersion; currentDBVersion < newVersion; ++currentDBVersion) {
			// the first request upgrades from version 1, hence the minus 1
			db.execSQL(requestToUpgrade.get(currentDBVersion - 1));
		}
	}

	/**
	 * Update server addresses in Db.
	 * 
	 * @param context
	 *            Activity context.
	 * @param primaryServeurUrl
	 *            url on primary server.
	 * @param backupServeurUrl
	 *            url on backup server.
	 */
	public static void updateServerAdresses(Context context,
			String primaryServeurUrl, String backupServeurUrl) {
		// Each call opens its own helper and closes it before returning, so no connection outlives
		// the call.
		HubAppliServerAdresseOpenHelper bddObject = new HubAppliServerAdresseOpenHelper(
				context);
		SQLiteDatabase sqlBddObject = bddObject.getWritableDatabase();
		// update le resultat.
		ContentValues values = new ContentValues();

		values.put(PRIMARY_ADRESSE, primaryServeurUrl);
		values.put(SECONDARY_ADRESSE, backupServeurUrl);
		// A null where clause rewrites every row. On an empty table nothing is written, because
		// rows are only inserted by selectServerAdresses.
		sqlBddObject.update(HUBAPPLI_SERVER_ADRESSE_TABLE_NAME, values, null,
				null);
		sqlBddObject.close();
		bddObject.close();
	}

	/**
	 * Select Server addresses in cache.
	 * 
	 * @param context
	 *            Activity context.
	 * @param primaryServeurUrl
	 *            url on primary server.
	 * @param backupServeurUrl
	 *            url on backup server.
	 * @return List of address, 1 = primary, 2 = backup, empty if an error
	 *         occurred.
	 */
	public static List<String> selectServerAdresses(Context context,
			String primaryServeurUrl, String backupServeurUrl) {
		// This list stays empty when an SQLiteException occurs, so callers must check its size
		// before reading index 0 or 1.
		List<String> serveurAdresses = new ArrayList<String>();
		HubAppliServerAdresseOpenHelper bddObject = new HubAppliServerAdresseOpenHelper(
				context);
		SQLiteDatabase sqlBddObject = bddObject.getReadableDatabase();

		Cursor serveurAdresseCursor = null;

		try {
			String[] columns = { PRIMARY_ADRESSE, SECONDARY_ADRESSE };
			serveurAdresseCursor = sqlBddObject.query(
					HUBAPPLI_SERVER_ADRESSE_TABLE_NAME, columns, null, null,
					null, null, null);

			// Check if resultList is not empty.
			if (serveurAdresseCursor.getCount() > 0) {
				// Only the first row is read, since the table is only seeded while it is empty.
				if (serveurAdresseCursor.moveToNext()) {
					serveurAdresses.add(serveurAdresseCursor.getString(0));
					serveurAdresses.add(serveurAdresseCursor.getString(1));
				}
				// Otherwise the cache is void and we need to initialize it.
			} else {
				// An empty table is seeded with the caller's URLs, and those same URLs are
				// returned. After this the table holds a single row.
				sqlBddObject.close();
				SQLiteDatabase sqlBddObjectInsert = bddObject
						.getWritableDatabase();
				ContentValues values = new ContentValues();
				values.put(PRIMARY_ADRESSE, primaryServeurUrl);
				values.put(SECONDARY_ADRESSE, backupServeurUrl);
				sqlBddObjectInsert.insert(HUBAPPLI_SERVER_ADRESSE_TABLE_NAME,
						"", values);
				sqlBddObjectInsert.close();
				serveurAdresses.add(primaryServeurUrl);
				serveurAdresses.add(backupServeurUrl);
			}

		} catch (SQLiteException sqlE) {
			if (Application.DEBUG) {
				Log.e(TAG,
						"Erreur lors de la récupération de l'adresse en cache du serveur du hub d'appli",
						sqlE);
			}
		} finally {
			if (serveurAdresseCursor != null) {
				serveurAdresseCursor.close();
			}
			// The finally block closes the handles on every path, including the exception path.
			sqlBddObject.close();
			bddObject.close();
		}
		return serveurAdresses;
	}

}
