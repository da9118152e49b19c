/*
 * Opens and versions the app's SQLite store: the contacts, call log, SIP messages and XMPP
 * messages tables, plus the account and hub-contact tables created by their DAOs. A single static
 * SQLiteDatabase is shared app-wide; open() must run before getDatabase() returns anything, and
 * release() closes it. Schemas older than 10 are dropped and rebuilt. Newer ones get stepwise
 * upgrades inside a transaction, with a full rebuild if any step fails.
 */
package cl.renvetor;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import cl.renvetor.service.social.database.AccountDAO;
import cl.renvetor.service.social.database.HubContactDAO;

import com.jalvatra.util.Log;

public class VippieDatabase extends SQLiteOpenHelper {

    /**
     * Column names are public so DAOs and queries elsewhere can build SQL against the same schema.
     */
    public static final String KEY_CONTACTS_KEY = "key";
    public static final String KEY_CONTACTS_NUMBER = "sip_number";
    public static final String KEY_CONTACTS_LOGIN = "sip_login";
    public static final String KEY_CONTACTS_IS_FAVORITE = "sip_is_favorite";

    public static final String KEY_CALLOG_ID = "id";
    public static final String KEY_CALLOG_NUMBER = "number";
    public static final String KEY_CALLOG_TYPE = "type";
    public static final String KEY_CALLOG_DURATION = "duration";
    public static final String KEY_CALLOG_DATE = "date";
    
    public static final String KEY_MESSAGE_ID = "id";
    public static final String KEY_MESSAGE_ADDR = "address";
    public static final String KEY_MESSAGE_BODY = "body";
    public static final String KEY_MESSAGE_STATUS = "status";
    public static final String KEY_MESSAGE_DATE = "date";
    public static final String KEY_MESSAGE_FOLDER = "folder";
    public static final String KEY_MESSAGE_CONF_ID = "conf_id";

    public static final String TABLE_CONTACTS = "contacts";
    public static final String TABLE_CALLLOG = "calllog";
    public static final String TABLE_MESSAGES = "messages";
    public static final String TABLE_XMPP_MESSAGES = "xmpp_messages";

    public static final String DATABASE_CREATE_CONTACTS_TABLE = "CREATE TABLE " + TABLE_CONTACTS + " (" + KEY_CONTACTS_KEY + " text not null, " + KEY_CONTACTS_NUMBER + " text, " + KEY_CONTACTS_LOGIN
    		        + " text, " + KEY_CONTACTS_IS_FAVORITE + " integer);";
    public static final String DATABASE_CREATE_CALLLOG_TABLE = "CREATE TABLE "+ TABLE_CALLLOG +" ("
    		+ KEY_CALLOG_ID + " integer primary key autoincrement, "
    		+ KEY_CALLOG_NUMBER + " text not null, "
    		+ KEY_CALLOG_TYPE + " integer, "
    		+ KEY_CALLOG_DURATION + " integer, "
    		+ KEY_CALLOG_DATE + " text);";
    
    public static final String DATABASE_CREATE_MESSAGE_TABLE = "CREATE TABLE " + TABLE_MESSAGES + " ("
    		+ KEY_MESSAGE_ID + " integer primary key autoincrement, "
    		+ KEY_MESSAGE_ADDR + " text not null, "
    		+ KEY_MESSAGE_BODY + " text, "
    		+ KEY_MESSAGE_STATUS + " text, "
    		+ KEY_MESSAGE_DATE + " date text, "
    		+ KEY_MESSAGE_FOLDER + " text, "
    		+ KEY_MESSAGE_CONF_ID + " integer);";
    
    /**
     * IF NOT EXISTS lets this statement run both in createTables and in the upgrade step without
     * failing on an existing table.
     */
    public static final String DATABASE_CREATE_XMPP_MESSAGE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_XMPP_MESSAGES + " ("
		    + KEY_MESSAGE_ID + " integer primary key autoincrement, "
		    + KEY_MESSAGE_ADDR + " text not null, "
		    + KEY_MESSAGE_BODY + " text, "
		    + KEY_MESSAGE_STATUS + " text, "
		    + KEY_MESSAGE_DATE + " date text, "
		    + KEY_MESSAGE_FOLDER + " text, "
		    + KEY_MESSAGE_CONF_ID + " integer);";


    /**
     * Raising this triggers onUpgrade; a new schema change also needs a matching step in
     * applyDatabaseUpgrades.
     */
    private static final int DATABASE_VERSION = 14;
    private static final String DATABASE_NAME = "data";

    /**
     * Process-wide handle shared by every caller; null until open() and again after release().
     */
    private static SQLiteDatabase mDb;

    /**
     * Private, so a helper is only built inside open().
     */
    private VippieDatabase(Context ctx) {
        super(ctx, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createTables(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int prevVersion, int newVersion) {
        Log.i(String.format("VippieDatabase - onUpgrade: %d -> %d", prevVersion, newVersion));
        boolean recreate = false;

        // Versions below 10 get no migration path; every table is dropped and recreated, losing
        // stored rows.
        if (prevVersion < 10) {
            recreate = true;
        }
        else {
            try {
                // All steps share one transaction. If any step throws, the database is rebuilt from
                // scratch, replacing whatever the earlier steps changed.
                db.beginTransaction();
                applyDatabaseUpgrades(db, prevVersion, newVersion);
                db.setTransactionSuccessful();
                Log.i("VippieDatabase - onUpgrade successful!");
            }
            catch (Exception e) {
                Log.e("VippieDatabase - Error while upgrading database - recreate needed");
                recreate = true;
                db.setTransactionSuccessful();
            }
            finally {
                // Guards endTransaction so the finally block does not fail if no transaction is
                // active, such as when beginTransaction itself threw.
                if (db.inTransaction()) {
                    db.endTransaction();
                }
            }
        }

        if (recreate) {
            // Runs after the transaction has ended, dropping and recreating every table.
            recreateDatabase(db);
        }
    }

    private void recreateDatabase(SQLiteDatabase db) {
        Log.d("VippieDatabase - recreating database");
        dropTables(db);
        createTables(db);
    }

    /**
     * Each step runs when the old version is at or below its threshold and the new one is above
     * it. Going from 10 to 14 applies the first three steps; the recreated messages table already
     * has the conference id column.
     */
    private void applyDatabaseUpgrades(SQLiteDatabase db, int previousVersion, int newVersion) {
        Log.d("VippieDatabase - applying database upgrades");

        if (previousVersion <= 10 && newVersion > 10) {
            Log.v("Recreating messages table");
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_MESSAGES);
            db.execSQL(DATABASE_CREATE_MESSAGE_TABLE);
        }

        if (previousVersion <= 11 && newVersion > 11) {
            Log.v("Creating xmpp messages table");
            db.execSQL(DATABASE_CREATE_XMPP_MESSAGE_TABLE);
        }

        if (previousVersion <= 12 && newVersion > 12) {
            AccountDAO.create(db);
            HubContactDAO.create(db);
        }

        // For example 12 to 14 runs the xmpp step? No: it runs the DAO step and this column step,
        // while 11 to 13 runs the xmpp and DAO steps only.
        if (previousVersion > 10 && previousVersion <= 13 && newVersion > 13) {
            db.execSQL("ALTER TABLE " + TABLE_MESSAGES + " ADD " + KEY_MESSAGE_CONF_ID + " integer");
        }
    }

    public static void open(Context ctx) {
        if(mDb == null) {
            // getWritableDatabase is what invokes onCreate or onUpgrade, so the schema is current
            // once this returns.
            mDb = (new VippieDatabase(ctx)).getWritableDatabase();
        }
    }
    
    public static SQLiteDatabase getDatabase(){
    	return mDb;
    }

    /**
     * Closing and clearing the handle lets a later open() build a fresh helper.
     */
    public static void release() {
        if(mDb != null) {
            mDb.close();
            mDb = null;
        }
    }

    /**
     * Builds the full current schema, so a fresh install and a rebuild end at the same version-14
     * layout.
     */
    private void createTables(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE_CONTACTS_TABLE);
        database.execSQL(DATABASE_CREATE_CALLLOG_TABLE);
        database.execSQL(DATABASE_CREATE_MESSAGE_TABLE);
        database.execSQL(DATABASE_CREATE_XMPP_MESSAGE_TABLE);
        AccountDAO.create(database);
        HubContactDAO.create(database);
    }

    /**
     * IF EXISTS lets these drops succeed on a partial or old schema where some tables are absent.
     */
    private void dropTables(SQLiteDatabase database) {
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_CONTACTS);
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_CALLLOG);
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_MESSAGES);
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_XMPP_MESSAGES);
        AccountDAO.drop(database);
        HubContactDAO.drop(database);
    }
}
