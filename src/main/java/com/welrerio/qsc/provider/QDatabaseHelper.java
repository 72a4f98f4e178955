package com.welrerio.qsc.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.welrerio.qsc.LogTag;
import com.welrerio.qsc.provider.task.VersionTransform;
import com.welrerio.qsc.provider.task.VersionTransform110_111;

/**
 * Extends SQLiteOpenHelper, which calls onCreate or onUpgrade the first time the database is
 * opened.
 */
public class QDatabaseHelper extends SQLiteOpenHelper {

    private static final String TAG = "QDbHlp[Q]";

    /**
     * Names of the four tables this helper creates, used in every SQL string below.
     */
    public static interface Tables {
        public static final String LOOKUP = "lookup";
        public static final String WEIGHT = "weight";
        public static final String RAW_WEIGHT = "raw_weight";
        public static final String T9LOOKUP = "t9lookup";
    }

    /**
     * Integer codes named for call, SMS and email weights. The type columns of weight and
     * raw_weight default to 0, which is the value of CALL_WEIGHT.
     */
    public static interface WEIGHT_TYPE {
        public static final int CALL_WEIGHT = 0;
        public static final int SMS_WEIGHT = 1;
        public static final int EMAIL_WEIGHT = 2;
    }

    /**
     * Column names shared by lookup and t9lookup. Both create helpers build their tables from this
     * one list, so a new column must be added to both helpers and to a new upgrade step.
     */
    public static interface lookupColumn {
        public static final String ID = "_id";
        public static final String CONTACT_ID = "contact_id";
        public static final String RAW_CONTACT_ID = "raw_contact_id";
        public static final String NAME = "name";
        public static final String NUMBER = "number";
        public static final String EMAIL = "email";
        public static final String VERSION = "version";
        public static final String KEY = "key";
        public static final String NAME_KEY = "name_key";
        public static final String EMAIL_KEY = "email_key";
        public static final String TYPE = "type";
        public static final String INDEX = "str_index";
        public static final String SIZE = "str_size";
        /**
         * The constant name and the stored column name differ, and the SQL uses is_sim.
         */
        public static final String NUMBER_TYPE = "is_sim";
        public static final String LOOKUP = "lookup";
        public static final String SEARCH_TYPE = "search_type";
        public static final String WEIGHT = "weight";
        public static final String VISIBLE_IN_GROUP = "visible_in_group";
        public static final String NAME_DIGEST = "name_digest";
        public static final String ALPAHBET_SORT = "alphabet_sort";
        public static final String CALL_WEIGHT = "call_weight";
        public static final String SMS_WEIGHT = "sms_weight";
        public static final String EMAIL_WEIGHT = "email_weight";

    }

    /**
     * The search_type column in lookup defaults to 0, which is the value of NUMBER_TYPE.
     */
    public static interface SEARCH_TYPE {
        public static final int NUMBER_TYPE = 0;
        public static final int LETTER_TYPE = 1;
    }

    /**
     * Column names of the weight table. The 110 and 112 upgrade steps together produce the same
     * columns that createWeightTable builds.
     */
    public static interface weightColumn {
        public static final String ID = "_id";
        public static final String NAME = "name";
        public static final String NAME_DIGEST = "name_digest";
        public static final String WEIGHT = "weight";
        public static final String TYPE = "type";
        public static final String CONTACT_TIMES = "contact_times";
        public static final String LAST_CONTACTED_TIME = "last_contacted_time";
    }

    /**
     * Column names of raw_weight. Unlike weight, it has a required person_id and no name_digest.
     */
    public static interface rawWeightColumn {
        public static final String ID = "_id";
        public static final String PERSON_ID = "person_id";
        public static final String NAME = "name";
        public static final String WEIGHT = "weight";
        public static final String TYPE = "type";
        public static final String CONTACT_TIMES = "contact_times";
        public static final String LAST_CONTACTED_TIME = "last_contacted_time";
    }

    /**
     * Setting key names, each followed by the constant holding its integer default.
     */
    public static interface Keys {
        public static final String AUTO_REFRESH = "auto_refresh";
        public static final int AUTO_REFRESH_DEFAULT_VALUE = 1;

        public static final String SEARCH_MODE = "search_mode";
        public static final int SEARCH_MODE_DEFAULT_VALUE = 7;

        public static final String LIST_COLOR = "list_color";
        public static final int LIST_COLOR_DEFAULT_VALUE = 2;

        public static final String LIST_ITEM = "list_item";
        public static final int LIST_ITEM_DEFAULT_VALUE = 50;

        public static final String SMART_ORDER = "smart_order";
        public static final int SMART_ORDER_DEFAULT_VALUE = 1;

        public static final String NUMBER_SEARCH_MODE = "number_search_mode";
        public static final int NUMBER_SEARCH_MODE_DEFAULT_VALUE = 1;
    }

    /**
     * Passes a null cursor factory, so SQLiteOpenHelper uses its default cursors.
     */
    public QDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * The empty body means no setup runs when a connection opens.
     */
    @Override
    public void onOpen(SQLiteDatabase db)
    {
    }

    /**
     * Runs only when qsc.db does not exist yet. It creates all four tables directly in their
     * current layout, so no upgrade step applies to a new database.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        createLookupTable(db);
        createT9LookupTable(db);
        createWeightTable(db);
        createRawWeightTable(db);

        // case_sensitive_like=false makes LIKE compare ASCII letters without regard to case.
        // default_cache_size sets the page cache size SQLite uses by default.
        db.execSQL("PRAGMA case_sensitive_like=false ");
        db.execSQL("PRAGMA default_cache_size=8000 ");
        // ANALYZE gathers table and index statistics for the query planner over the tables just
        // created.
        db.execSQL("ANALYZE;");
    }

    /**
     * Applies its steps in ascending order. Each if-block matches the current oldVersion, changes
     * the schema or data, and then bumps oldVersion so the next block matches in the same call.
     * For example, an upgrade from 113 runs the 113, 114, 115 and 116 blocks. The blocks are plain
     * ifs rather than else-ifs, so dropping one bump stops the chain at that step.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Below 107 the lookup and weight tables are dropped and rebuilt through onCreate, which
        // already builds the current schema, so no later step runs.
        if (oldVersion < 107) {
            LogTag.log("QDB", "onUpgrade less than 107 ,the new version :" + newVersion + " old:" + oldVersion);
            db.execSQL("DROP TABLE IF EXISTS " + Tables.LOOKUP);
            db.execSQL("DROP TABLE IF EXISTS " + Tables.WEIGHT);
            oldVersion = 107;
            onCreate(db);
            return;
        }
        // Clears number on rows whose type is 5 and email on rows whose type is 4. The codes are
        // written as literals and have no constant in this class.
        if (oldVersion == 107) {
            LogTag.log("QDB", "onUpgrade currrent 107 ,the new version :" + newVersion + " old:" + oldVersion);
            db.execSQL("UPDATE " + Tables.LOOKUP + " SET " + lookupColumn.NUMBER
                    + " = null WHERE " + lookupColumn.TYPE + " = " + 5
                    + " ");
            db.execSQL("UPDATE " + Tables.LOOKUP + " SET  "
                    + lookupColumn.EMAIL + " = null WHERE "
                    + lookupColumn.TYPE + " = " + 4 + " ");
            oldVersion = 108;
        }
        // Sets version to 0 on every lookup row. Steps 111 and 113 through 116 repeat the same
        // reset.
        if (oldVersion == 108) {
            db.execSQL("UPDATE " + Tables.LOOKUP + " SET " + lookupColumn.VERSION + " = 0 ");
            oldVersion = 109;
        }
        if (oldVersion == 109) {
            // SQLite only allows ALTER TABLE ADD of a NOT NULL column when a non-null default is
            // given, so every existing row gets visible_in_group 1.
            String  commandADDVisibleInGroup = "ALTER TABLE " + Tables.LOOKUP + " ADD "+ lookupColumn.VISIBLE_IN_GROUP + " INTEGER NOT NULL DEFAULT 1;";
            db.execSQL(commandADDVisibleInGroup);

            oldVersion = 110;
        }

        // Adds name_digest to lookup and replaces the weight table with a four-column version. The
        // DROP discards any existing weight rows.
        if (oldVersion == 110) {
            String commandADDNameDigest = "ALTER TABLE " + Tables.LOOKUP + " ADD "+ lookupColumn.NAME_DIGEST + " TEXT " + " " + " ;";
            db.execSQL(commandADDNameDigest);

            // Dropping first lets the CREATE TABLE below succeed, and IF EXISTS keeps the drop
            // from failing when the table is absent.
            db.execSQL("DROP TABLE IF EXISTS " + Tables.WEIGHT);
            final StringBuilder weightSb = new StringBuilder();
            weightSb.append("CREATE TABLE ").append(Tables.WEIGHT).append(" (")
                           .append(weightColumn.ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT,")
                           .append(weightColumn.NAME).append(" TEXT,")
                           .append(weightColumn.NAME_DIGEST).append(" TEXT ")
                           .append(" , ").append(weightColumn.WEIGHT).append(" INTEGER NOT NULL DEFAULT 0 ")
                           .append(");");
           db.execSQL(weightSb.toString());
           db.execSQL("CREATE INDEX memory_digest_key on " + Tables.WEIGHT + " (" + weightColumn.NAME_DIGEST + " )");

            // Runs once lookup has name_digest and the new weight table and its index exist. It
            // receives the same db handle the upgrade is using.
            VersionTransform transform = new VersionTransform110_111(db);
            transform.doTask();

            oldVersion = 111;
        }

        // Adds alphabet_sort to lookup as a nullable TEXT column, so existing rows hold null, then
        // resets version on every row.
        if (oldVersion == 111) {
            String commandADDAlphabetSort = "ALTER TABLE " + Tables.LOOKUP + " ADD "+ lookupColumn.ALPAHBET_SORT + " TEXT " + " " + " ;";
            db.execSQL(commandADDAlphabetSort);
            db.execSQL("UPDATE " + Tables.LOOKUP + " SET " + lookupColumn.VERSION
                    + " = 0 ");
            oldVersion = 112;
        }

        // Adds three per-channel weight columns to lookup, each NOT NULL with default 0, then
        // moves the old weight value into call_weight.
        if (oldVersion == 112) {
            String sql = "ALTER TABLE " + Tables.LOOKUP
                    + " ADD " + lookupColumn.CALL_WEIGHT
                    + " INTEGER NOT NULL DEFAULT 0 ";
            db.execSQL(sql);
            sql = "ALTER TABLE " + Tables.LOOKUP
                    + " ADD " + lookupColumn.SMS_WEIGHT
                    + " INTEGER NOT NULL DEFAULT 0 ";
            db.execSQL(sql);
            sql = "ALTER TABLE " + Tables.LOOKUP
                    + " ADD " + lookupColumn.EMAIL_WEIGHT
                    + " INTEGER NOT NULL DEFAULT 0 ";
            db.execSQL(sql);
            // The copy must run before weight is zeroed, or the value is lost. A row with weight
            // 12 ends with call_weight 12, weight 0, and sms_weight and email_weight 0.
            String commandListWeightCpy = "UPDATE " + Tables.LOOKUP + " set " + lookupColumn.CALL_WEIGHT + " = "
                    + lookupColumn.WEIGHT;
            db.execSQL(commandListWeightCpy);
            String commandListWeightSetTo0 = "UPDATE " + Tables.LOOKUP + " set " + lookupColumn.WEIGHT
                    + " = 0 ";
            db.execSQL(commandListWeightSetTo0);

            // These three columns bring the weight table built in the 110 step up to the layout
            // that createWeightTable produces.
            String commandWeightsAddType =  "ALTER TABLE " + Tables.WEIGHT + " ADD " + weightColumn.TYPE +" INTEGER NOT NULL DEFAULT 0 ";
            db.execSQL(commandWeightsAddType);
            String commandWeightsAddConTimes = "ALTER TABLE " +  Tables.WEIGHT + " ADD " + weightColumn.CONTACT_TIMES +" INTEGER NOT NULL DEFAULT 0 ";
            db.execSQL(commandWeightsAddConTimes);
            String commandWeightsAddLastConTime = "ALTER TABLE " +  Tables.WEIGHT + " ADD " + weightColumn.LAST_CONTACTED_TIME +" INTEGER NOT NULL DEFAULT 0 ";
            db.execSQL(commandWeightsAddLastConTime);

            // Drops and recreates memory_digest_key on name_digest. IF EXISTS keeps the drop from
            // failing when the index is absent.
            db.execSQL("DROP INDEX IF EXISTS memory_digest_key");
            db.execSQL("CREATE INDEX memory_digest_key on " + Tables.WEIGHT + " (" + weightColumn.NAME_DIGEST + " )");

            // Creates raw_weight with the same definition as createRawWeightTable, followed by its
            // person_id index.
            final StringBuilder rawWeightSb = new StringBuilder();
            rawWeightSb.append("CREATE TABLE ").append(Tables.RAW_WEIGHT).append(" (")
                       .append(rawWeightColumn.ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT,")
                       .append(rawWeightColumn.PERSON_ID).append(" INTEGER NOT NULL , ")
                       .append(rawWeightColumn.NAME).append(" TEXT,")
                       .append(rawWeightColumn.WEIGHT).append(" INTEGER NOT NULL DEFAULT 0 , ")
                       .append(rawWeightColumn.TYPE).append(" INTEGER NOT NULL DEFAULT 0 , ")
                       .append(rawWeightColumn.CONTACT_TIMES).append(" INTEGER NOT NULL DEFAULT 0 ,")
                       .append(rawWeightColumn.LAST_CONTACTED_TIME).append(" INTEGER NOT NULL DEFAULT 0 ")
                       .append(");");
            db.execSQL(rawWeightSb.toString());
            db.execSQL("CREATE INDEX raw_weight_person_id_key on " + Tables.RAW_WEIGHT + " (" + rawWeightColumn.PERSON_ID + " )");

            // Marks every existing weight row as contacted once at upgrade time. The time is
            // System.currentTimeMillis in milliseconds since the epoch, concatenated into the SQL
            // as a literal.
            String currentTime = System.currentTimeMillis() + "";
            String commandUpdateLastContact = "UPDATE " +  Tables.WEIGHT + " set " + weightColumn.CONTACT_TIMES + " = 1 , "
                    + weightColumn.LAST_CONTACTED_TIME + " = " + currentTime ;
            db.execSQL(commandUpdateLastContact);

            oldVersion = 113;
        }

        // Steps 113 to 115 only reset version to 0 on every lookup row.
        if (oldVersion == 113) {
            db.execSQL("UPDATE " + Tables.LOOKUP + " SET " + lookupColumn.VERSION
                    + " = 0 ");
            oldVersion = 114;
        }

        if (oldVersion == 114) {
            db.execSQL("UPDATE " + Tables.LOOKUP + " SET " + lookupColumn.VERSION
                    + " = 0 ");
            oldVersion = 115;
        }

        if (oldVersion == 115) {
            db.execSQL("UPDATE " + Tables.LOOKUP + " SET " + lookupColumn.VERSION
                    + " = 0 ");
            oldVersion = 116;
        }

        // Final step. It creates t9lookup for databases that lack it and resets version again.
        // oldVersion is not bumped because 117 is DATABASE_VERSION.
        if (oldVersion == 116) {
            createT9LookupTable(db);
            db.execSQL("UPDATE " + Tables.LOOKUP + " SET " + lookupColumn.VERSION
                    + " = 0 ");
        }
    }

    /**
     * Builds lookup with every column the upgrade chain adds, so a new database matches one
     * upgraded to 117. Defaults are type 1, str_index and str_size -1, visible_in_group 1, and 0
     * for search_type, is_sim and the weight columns. version is NOT NULL with no default, so
     * every insert must supply it.
     */
    private void createLookupTable(SQLiteDatabase db) {
        final StringBuilder sbLookup = new StringBuilder();
        sbLookup.append("CREATE TABLE ").append(Tables.LOOKUP).append(" (")
                .append(lookupColumn.ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT,")
                .append(lookupColumn.CONTACT_ID).append(" INTEGER NOT NULL ,")
                .append(lookupColumn.RAW_CONTACT_ID).append(" INTEGER NOT NULL ,")
                .append(lookupColumn.NAME).append(" TEXT,")
                .append(lookupColumn.NUMBER).append(" TEXT,")
                .append(lookupColumn.EMAIL).append(" TEXT,")
                .append(lookupColumn.VERSION).append(" INTEGER NOT NULL,")
                .append(lookupColumn.KEY).append(" TEXT ,")
                .append(lookupColumn.NAME_KEY).append(" TEXT ,")
                .append(lookupColumn.EMAIL_KEY).append(" TEXT ,")
                .append(lookupColumn.TYPE).append(" INTEGER NOT NULL DEFAULT 1 ,")
                .append(lookupColumn.INDEX).append(" INTEGER NOT NULL DEFAULT -1 , ")
                .append(lookupColumn.SIZE).append(" INTEGER NOT NULL DEFAULT -1 ,")
                .append(lookupColumn.NUMBER_TYPE).append(" INTEGER NOT NULL DEFAULT 0 , ")
                .append(lookupColumn.LOOKUP).append(" TEXT, ")
                .append(lookupColumn.SEARCH_TYPE).append(" INTEGER NOT NULL DEFAULT 0 ,")
                .append(lookupColumn.WEIGHT).append(" INTEGER NOT NULL DEFAULT 0,")
                .append(lookupColumn.VISIBLE_IN_GROUP).append(" INTEGER NOT NULL DEFAULT 1 ,")
                .append(lookupColumn.NAME_DIGEST).append(" TEXT ,")
                .append(lookupColumn.ALPAHBET_SORT).append(" TEXT , ")
                .append(lookupColumn.CALL_WEIGHT).append(" INTEGER NOT NULL DEFAULT 0 , ")
                .append(lookupColumn.SMS_WEIGHT).append(" INTEGER NOT NULL DEFAULT 0 , ")
                .append(lookupColumn.EMAIL_WEIGHT).append(" INTEGER NOT NULL DEFAULT 0 ")
                .append(" );");
        db.execSQL(sbLookup.toString());

        // Composite index on number, key and type, in that order, so it serves queries that filter
        // on number first.
        StringBuilder idxSb = new StringBuilder();
        idxSb.append("CREATE INDEX ").append("index_lookup_with_number_key").append(" on ").
                              append(Tables.LOOKUP).append(" (").append(lookupColumn.NUMBER).append(" , ").append(lookupColumn.KEY).
                              append(" , ").append(lookupColumn.TYPE).append(" )");
        db.execSQL(idxSb.toString());
    }

    /**
     * Creates t9lookup with exactly the lookup column list and the same lookupColumn names, but
     * without the composite index. It is called both from onCreate and from the 116 upgrade step.
     */
    private void createT9LookupTable(SQLiteDatabase db) {
        final StringBuilder sbLookup = new StringBuilder();
        sbLookup.append("CREATE TABLE ").append(Tables.T9LOOKUP).append(" (")
                .append(lookupColumn.ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT,")
                .append(lookupColumn.CONTACT_ID).append(" INTEGER NOT NULL ,")
                .append(lookupColumn.RAW_CONTACT_ID).append(" INTEGER NOT NULL ,")
                .append(lookupColumn.NAME).append(" TEXT,")
                .append(lookupColumn.NUMBER).append(" TEXT,")
                .append(lookupColumn.EMAIL).append(" TEXT,")
                .append(lookupColumn.VERSION).append(" INTEGER NOT NULL,")
                .append(lookupColumn.KEY).append(" TEXT ,")
                .append(lookupColumn.NAME_KEY).append(" TEXT ,")
                .append(lookupColumn.EMAIL_KEY).append(" TEXT ,")
                .append(lookupColumn.TYPE).append(" INTEGER NOT NULL DEFAULT 1 ,")
                .append(lookupColumn.INDEX).append(" INTEGER NOT NULL DEFAULT -1 , ")
                .append(lookupColumn.SIZE).append(" INTEGER NOT NULL DEFAULT -1 ,")
                .append(lookupColumn.NUMBER_TYPE).append(" INTEGER NOT NULL DEFAULT 0 , ")
                .append(lookupColumn.LOOKUP).append(" TEXT, ")
                .append(lookupColumn.SEARCH_TYPE).append(" INTEGER NOT NULL DEFAULT 0 ,")
                .append(lookupColumn.WEIGHT).append(" INTEGER NOT NULL DEFAULT 0,")
                .append(lookupColumn.VISIBLE_IN_GROUP).append(" INTEGER NOT NULL DEFAULT 1 ,")
                .append(lookupColumn.NAME_DIGEST).append(" TEXT ,")
                .append(lookupColumn.ALPAHBET_SORT).append(" TEXT , ")
                .append(lookupColumn.CALL_WEIGHT).append(" INTEGER NOT NULL DEFAULT 0 , ")
                .append(lookupColumn.SMS_WEIGHT).append(" INTEGER NOT NULL DEFAULT 0 , ")
                .append(lookupColumn.EMAIL_WEIGHT).append(" INTEGER NOT NULL DEFAULT 0 ")
                .append(" );");
        db.execSQL(sbLookup.toString());
    }

    /**
     * Creates weight with an autoincrement id, name, name_digest and four integer columns that
     * default to 0, then indexes name_digest as memory_digest_key.
     */
    private void createWeightTable(SQLiteDatabase db) {
        final StringBuilder weightSb = new StringBuilder();
        weightSb.append("CREATE TABLE ").append(Tables.WEIGHT).append(" (")
                .append(weightColumn.ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT,")
                .append(weightColumn.NAME).append(" TEXT,")
                .append(weightColumn.NAME_DIGEST).append(" TEXT ")
                .append(" , ").append(weightColumn.WEIGHT).append(" INTEGER NOT NULL DEFAULT 0")
                .append(" , ").append(weightColumn.TYPE).append(" INTEGER NOT NULL DEFAULT 0")
                .append(" , ").append(weightColumn.CONTACT_TIMES).append(" INTEGER NOT NULL DEFAULT 0")
                .append(" ,").append(weightColumn.LAST_CONTACTED_TIME).append(" INTEGER NOT NULL DEFAULT 0 ")
                .append(");");
            db.execSQL(weightSb.toString());
        db.execSQL("CREATE INDEX memory_digest_key on " + Tables.WEIGHT + " (" + weightColumn.NAME_DIGEST + " )");
    }

    /**
     * Creates raw_weight with a required person_id and indexes that column as
     * raw_weight_person_id_key.
     */
    private void createRawWeightTable(SQLiteDatabase db) {
        final StringBuilder rawWeightSb = new StringBuilder();
        rawWeightSb.append("CREATE TABLE ").append(Tables.RAW_WEIGHT).append(" (")
                   .append(rawWeightColumn.ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT,")
                   .append(rawWeightColumn.PERSON_ID).append(" INTEGER NOT NULL , ")
                   .append(rawWeightColumn.NAME).append(" TEXT,")
                   .append(rawWeightColumn.WEIGHT).append(" INTEGER NOT NULL DEFAULT 0 , ")
                   .append(rawWeightColumn.TYPE).append(" INTEGER NOT NULL DEFAULT 0 , ")
                   .append(rawWeightColumn.CONTACT_TIMES).append(" INTEGER NOT NULL DEFAULT 0 ,")
                   .append(rawWeightColumn.LAST_CONTACTED_TIME).append(" INTEGER NOT NULL DEFAULT 0 ")
                   .append(");");
        db.execSQL(rawWeightSb.toString());
        db.execSQL("CREATE INDEX raw_weight_person_id_key on " + Tables.RAW_WEIGHT + " (" + rawWeightColumn.PERSON_ID + " )");
    }

    private static final String DATABASE_NAME = "qsc.db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on existing databases, and each
     * new version needs a matching block at the end of onUpgrade.
     */
    private static final int DATABASE_VERSION = 117;
    /**
     * Holds the one shared helper, created on the first call to getInstance.
     */
    private static QDatabaseHelper sSingleton = null;

    /**
     * Synchronized on the class, so two threads cannot create two helpers. The helper is built
     * from the context of the first call, and later contexts are ignored.
     */
    public static synchronized QDatabaseHelper getInstance(Context context) {
        if (sSingleton == null) {
            sSingleton = new QDatabaseHelper(context);
        }
        return sSingleton;
    }

    /**
     * Synchronized on this helper, so concurrent callers open or upgrade the database one at a
     * time. The result comes from SQLiteOpenHelper unchanged.
     */
    @Override
    public synchronized SQLiteDatabase getWritableDatabase() {
        return super.getWritableDatabase();
    }
}
