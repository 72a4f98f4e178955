/*
 * Serves a searchable index of contacts from SQLite as an Android content provider, answering
 * prefix and T9-style lookups over name keys, numbers and emails. Insert, update, delete and
 * applyBatch defer to the base class, whose transaction hooks are filled in here by the
 * InTransaction methods for the lookup, t9lookup, weight and raw_weight tables; changes are
 * announced by notifyChange on the root URI. Queries go through the static UriMatcher. Key, mode
 * and source codes are read from path segments, and the key is filtered by removeInvalidChar.
 * ModeUtils flags then pick the row types, grouping, ordering and limit of the WHERE clause.
 * onCreate must have run initialize first.
 */
package com.welrerio.qsc.provider;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.welrerio.qsc.LogTag;
import com.welrerio.qsc.utils.ModeUtils;
import com.welrerio.qsc.utils.pinyin.PinyinHelper;

import java.util.ArrayList;
import java.util.List;

public class QProvider extends SQLiteContentProvider {

	private static final String TAG = "QProvider";
	private static final 	boolean		GROUP_VISIBLE_CHECK		= false;
	private static final	boolean		DEBUG					= false;


	/**
	 * Opened once in initialize and shared by the insert, update and delete handlers, so a failed
	 * onCreate leaves those handlers without a database.
	 */
	private SQLiteDatabase mDb;

	private QDatabaseHelper mDbHelper;

	private static final String Q_AUTHORITY = "com.welrerio.richmessage.qsc.provider";

	/**
	 * Every change notification goes to this root URI, not to the table URI that was written.
	 */
	public static final Uri Q_URI = Uri.parse("content://" + Q_AUTHORITY);

	private static final int CONTACT = 100;

	private static final int CONTACT_ID = 101;

	private static final int RAW_CONTACT_ID = 102;

	private static final int CONTACT_NAME = 103;

	private static final int LOOKUP = 200;

	private static final int T9LOOKUP = 210;

	private static final int WEIGHT = 250;

	private static final int RAW_WEIGHT = 260;

	/**
	 * Match codes for paths whose segments carry the search key, a mode code and a source code.
	 */
	private static final int NUMBERKEY = 300;
	private static final int NAMEKEY = 400;
	private static final int NAMEKEY_ALL = 401;

	private static final int SEARCH = 500;

	private static final int SEARCH_SUGGEST = 501;

	private static final int REFRESH_SHORTCUT = 502;

	private static final UriMatcher sUriMatcher;



	/**
	 * Ranking used when the source code is not 0, 1 or 2: match position first, then key size,
	 * generic weight and alphabetical order.
	 */
	public static final String DEFAULT_ORDER_BY = " str_index , str_size , weight desc ,alphabet_sort";

	public static final String NAME_KEY_ALL_ORDER_BY = " alphabet_sort , sms_weight desc " ;

	/**
	 * The SINGLE_ variants rank by weight before str_size, and the MULTI_ variants rank by
	 * str_size first; which one is used depends on whether the key has one character or more.
	 */
	public static final String SINGLE_CHAR_CALL_DEFAULT_ORDER_BY = " str_index , call_weight desc ,str_size , alphabet_sort";

	public static final String MULTI_CHAR_CALL_DEFAULT_ORDER_BY = " str_index , str_size , call_weight desc ,alphabet_sort";

	public static final String SINGLE_CHAR_SMS_DEFAULT_ORDER_BY = " str_index , sms_weight desc ,str_size , alphabet_sort";

	public static final String MULTI_CHAR_SMS_DEFAULT_ORDER_BY = " str_index , str_size , sms_weight desc ,alphabet_sort";

	public static final String SINGLE_CHAR_EMAIL_DEFAULT_ORDER_BY = " str_index , email_weight desc ,str_size , alphabet_sort";

	public static final String MULTI_CHAR_EMAIL_DEFAULT_ORDER_BY = " str_index , str_size , email_weight desc ,alphabet_sort";

	private static final int KEY_SIZE = 6;


	static {
		// With -1 as the no-match code, unknown URIs fall to default branches: query and insert
		// return null, update and delete return 0, and getType throws.
		sUriMatcher = new UriMatcher(-1);
		sUriMatcher.addURI(Q_AUTHORITY, "contact", CONTACT);
		sUriMatcher.addURI(Q_AUTHORITY, "contact_name/#", CONTACT_NAME);
		sUriMatcher.addURI(Q_AUTHORITY, "raw_contact_id/#", RAW_CONTACT_ID);
		sUriMatcher.addURI(Q_AUTHORITY, "lookup", LOOKUP);
		sUriMatcher.addURI(Q_AUTHORITY, "t9lookup", T9LOOKUP);
		sUriMatcher.addURI(Q_AUTHORITY, "weight", WEIGHT);
		sUriMatcher.addURI(Q_AUTHORITY, "raw_weight", RAW_WEIGHT);
		// This pattern yields six path segments, e.g. numberkey/23/mode/7/s/0, and query reads key
		// "23" from index 1, mode 7 from index 3 and source 0 from index 5; namekey_all has no key
		// segment, so it has five.
		sUriMatcher.addURI(Q_AUTHORITY, "numberkey/*/mode/#/s/#", NUMBERKEY);
		sUriMatcher.addURI(Q_AUTHORITY, "namekey/*/mode/#/s/#", NAMEKEY);
		sUriMatcher.addURI(Q_AUTHORITY, "namekey_all/mode/#/s/#", NAMEKEY_ALL);

		sUriMatcher.addURI(Q_AUTHORITY, "search", SEARCH);
		sUriMatcher.addURI(Q_AUTHORITY, "search_suggest_query", SEARCH_SUGGEST);
		// The suggestion key is read from selectionArgs[0], not from this optional trailing
		// segment.
		sUriMatcher.addURI(Q_AUTHORITY, "search_suggest_query/*", SEARCH_SUGGEST);
		sUriMatcher.addURI(Q_AUTHORITY, "search_suggest_shortcut", REFRESH_SHORTCUT);
		sUriMatcher.addURI(Q_AUTHORITY, "search_suggest_shortcut/*",
				REFRESH_SHORTCUT);
	}


	public static void log(String logStr)
	{
		LogTag.log(TAG, logStr);
	}

	public static void logg(String logStr)
	{
		LogTag.logg(TAG, logStr);
	}

	@Override
	public boolean onCreate() {
		super.onCreate();
		// A RuntimeException during setup is logged and reported as a failed start rather than
		// crashing the process.
		try {
			return initialize();
		} catch (RuntimeException e) {
			Log.e(TAG, "Cannot start provider", e);
			return false;
		}
	}

	private boolean initialize() {
		// The cast relies on getDatabaseHelper(Context) below, which returns the shared
		// QDatabaseHelper instance.
		mDbHelper = (QDatabaseHelper) getDatabaseHelper();
		mDb = mDbHelper.getReadableDatabase();
		return (mDb != null);
	}

	@Override
	protected QDatabaseHelper getDatabaseHelper(Context context) {
		return QDatabaseHelper.getInstance(context);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return super.insert(uri, values);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		return super.update(uri, values, selection, selectionArgs);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return super.delete(uri, selection, selectionArgs);
	}

	@Override
	public ContentProviderResult[] applyBatch(
			ArrayList<ContentProviderOperation> operations)
			throws OperationApplicationException {
		return super.applyBatch(operations);
	}

	@Override
	protected void onBeginTransaction() {
		super.onBeginTransaction();
	}

	@Override
	protected void beforeTransactionCommit() {
		super.beforeTransactionCommit();
	}

	@Override
	protected void notifyChange() {
		// The base class calls this no-argument form, which always asks for network sync.
		notifyChange(true);
	}

	protected void notifyChange(boolean syncToNetwork) {
		getContext().getContentResolver().notifyChange(Q_URI, null, syncToNetwork);
	}

	@Override
	protected Uri insertInTransaction(Uri uri, ContentValues values) {
		long id = 0L;
		// SQLiteDatabase.insert returns -1 on failure, so the result then ends in "/-1". Only
		// unmatched URIs yield null.
		switch (sUriMatcher.match(uri)) {
		case	LOOKUP:
			id = mDb.insert("lookup" , null, values);
			break;
		case	T9LOOKUP:
			id = mDb.insert("t9lookup" , null, values);
			break;
		case	WEIGHT:
			id = mDb.insert("weight" , null, values);
			break;
		case	RAW_WEIGHT:
			id = mDb.insert("raw_weight" , null, values);
			break;
		default:
			return null;
		}
		uri = Uri.withAppendedPath(uri, String.valueOf(id));
		return uri;
	}

	@Override
	protected int deleteInTransaction(Uri uri, String selection,
			String[] selectionArgs) {
		int count = 0;
		// URIs outside the four tables delete nothing and report 0.
		int match = sUriMatcher.match(uri);
		switch (match) {
			case	LOOKUP:
				count = mDb.delete("lookup" , selection, selectionArgs);
				break;
			case	T9LOOKUP:
				count = mDb.delete("t9lookup", selection, selectionArgs);
				break;
			case	WEIGHT:
				count = mDb.delete("weight" , selection, selectionArgs);
				break;
			case	RAW_WEIGHT:
				count = mDb.delete("raw_weight" , selection, selectionArgs);
				break;
		}
		return count;
	}

	@Override
	protected int updateInTransaction(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int count = 0;
		int match = sUriMatcher.match(uri);
		switch (match) {
		// The path id replaces any caller selection. For example, raw_contact_id/42 updates rows
		// with raw_contact_id = 42 in both lookup and t9lookup.
		case	RAW_CONTACT_ID:
			selection = "raw_contact_id = ?";
			selectionArgs = new String[] { uri.getLastPathSegment() };
			// falls through: both tables of the raw contact get the update
		case	LOOKUP:
			// This row count is discarded, so the returned count covers t9lookup only.
			mDb.update("lookup", values, selection, selectionArgs);
			// falls through: the t9lookup table gets the same update
		case	T9LOOKUP:
			count = mDb.update("t9lookup", values, selection, selectionArgs);
			break;
		case	WEIGHT:
			count = mDb.update("weight", values, selection, selectionArgs);
			break;
		case	RAW_WEIGHT:
			count = mDb.update("raw_weight", values, selection, selectionArgs);
			break;
		}

		return count;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {

		// Reads use the helper's database directly. Every branch leaves cursor null on malformed
		// input, and the switch cases share sb and the local variables declared in earlier cases.
		final int match = sUriMatcher.match(uri);
		SQLiteDatabase db = mDbHelper.getReadableDatabase();
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		StringBuilder sb = new StringBuilder();
		Cursor cursor = null;
		String groupby = null;
		switch (match) {
		// Grouping by raw_contact_id gives one row per raw contact; the caller's sortOrder is
		// ignored here.
		case CONTACT: {
			qb.setTables("lookup");
			groupby = "raw_contact_id";
			cursor = qb.query(db, projection, selection, selectionArgs, groupby, null, null, null);
			break;
		}
		case LOOKUP: {
			qb.setTables("lookup");
			cursor = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
			break;
		}
		case CONTACT_NAME: {
			String contactId = uri.getLastPathSegment();
			qb.setTables("lookup");
			// The limit "1" returns only the first lookup row for the contact id given in the
			// path.
			cursor = qb.query(db, projection, "contact_id =  ? ",
					new String[] { contactId }, null, null, null,
					"1");
			break;
		}

		case WEIGHT:
			qb.setTables("weight");
			cursor = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder, null);
			break;

		case RAW_WEIGHT:
			qb.setTables("raw_weight");
			cursor = qb.query(db, projection ,selection, selectionArgs,null,null,sortOrder,null);
			break;

		case NUMBERKEY:
			List<String> segList = uri.getPathSegments() ;
			int segSize = segList.size();
			log("segSize :" + segSize);
			if (segSize != 6) {
				cursor = null;
				break;
			}

			String key = segList.get(1);
			// The # wildcards only admit digits, but a value outside the int range still makes
			// parseInt throw.
			int mode = Integer.parseInt(segList.get(3));
			int fromSource = Integer.parseInt(segList.get(5));

			// A key that becomes empty after filtering, or a mode of 0, yields no cursor.
			key = removeInvalidChar(key);
			if (TextUtils.isEmpty(key)) {
				cursor = null;
				break;
			}

			int len = key.length();
			log("mode is :" + mode);

			if (mode == 0) {
				cursor = null;
				break;
			}

			// Sources 0, 1 and 2 rank by call, SMS or email weight, and any other source keeps
			// DEFAULT_ORDER_BY. For example, key "2" with source 0 gives " type  ,  str_index ,
			// call_weight desc ,str_size , alphabet_sort".
			String defaultOrderBy = DEFAULT_ORDER_BY;
			switch (fromSource) {
				case 0:	//from Phone
					if (len > 1) {
						defaultOrderBy = MULTI_CHAR_CALL_DEFAULT_ORDER_BY;
					} else {
						defaultOrderBy = SINGLE_CHAR_CALL_DEFAULT_ORDER_BY;
					}
					break;
				case 1:	//from message
					if (len > 1) {
						defaultOrderBy = MULTI_CHAR_SMS_DEFAULT_ORDER_BY;
					} else {
						defaultOrderBy = SINGLE_CHAR_SMS_DEFAULT_ORDER_BY;
					}
					break;
				case 2:	//from email
					if (len > 1) {
						defaultOrderBy = MULTI_CHAR_EMAIL_DEFAULT_ORDER_BY;
					} else {
						defaultOrderBy = SINGLE_CHAR_EMAIL_DEFAULT_ORDER_BY;
					}
					break;
				default:
					break;
			}
			String orderByString = " type  , " + defaultOrderBy;

			boolean numberSearch = false;
			boolean numberAnySearchMode = false;
			// Together with key, this bounds a string range that acts as a prefix match: key "23"
			// gives the range from "23" up to but not including "24".
			String keyMax  = getMaxLimitKey(key);
			int limitCount = ModeUtils.getListShowCount(mode);
			String Limit;
			// A show count of 4095 from ModeUtils means the query has no LIMIT.
			if (limitCount == 4095) {
				Limit = null;
			} else {
				Limit = "" + limitCount;
			}
			log("Now check the number mode");
			if (ModeUtils.isNumberNeed(mode)) {
				log("Number need is true");
				numberSearch = true;
				if (ModeUtils.isAnyNumberMatch(mode)) {
					log("Number any match is true");
					numberAnySearchMode = true;
				}
			}
			String otherCondition = null;
			String keyString = "(key >= '" + key + "' AND key < '" + keyMax + "')";
			// These four types are always matched by prefix. Plain number mode adds 1000 to the
			// prefix list, while any-match mode instead ORs in a substring test on type 1000 rows.
			String typeString = "100 , 400 , 200 , 500";
			if (numberSearch && !numberAnySearchMode) {
				typeString += " , 1000";
			} else if (numberSearch && numberAnySearchMode) {
				otherCondition = "( key like '%" + key + "%' AND type = 1000 )";
			}
			// In SQLite a NULL number compares as NULL, and an empty string sorts below ' ', so
			// both are excluded.
			sb.append(" (number >= ' ' ) AND ");
			sb.append(" ( ");
			sb.append(" ( ");
			sb.append(keyString).append(" AND ").append(" type in (" + typeString + ")");
			sb.append(" ) ");
			if (otherCondition != null) {
				sb.append(" OR ").append(otherCondition);
			}
			sb.append(" )");
			logg("search string :where " + sb.toString() + " group by contact_id , number order by" +
					orderByString + " limit " + Limit);
			qb.setTables("t9lookup");
			// Grouping by contact_id and number returns each contact and number pair once.
			cursor = qb.query(db, projection, sb.toString(), selectionArgs, "contact_id , number", null, orderByString, Limit);
			break;

		case NAMEKEY:
		case NAMEKEY_ALL:
			// NAMEKEY_ALL carries no key, so its mode and source sit at indexes 2 and 4, and the
			// key stays null.
			segList = uri.getPathSegments() ;
			segSize = segList.size();
			log("segSize :" + segSize);

			if (match == NAMEKEY) {
				if (segSize != 6) {
					cursor = null;
					break;
				}
				key = segList.get(1);
				mode = Integer.parseInt(segList.get(3));
				fromSource = Integer.parseInt(segList.get(5));
				key = removeInvalidChar(key);
				if (TextUtils.isEmpty(key)) {
					cursor = null;
					break;
				}
			} else {
				if (segSize != 5) {
					cursor = null;
					break;
				}
				key = null;
				mode = Integer.parseInt(segList.get(2));
				fromSource = Integer.parseInt(segList.get(4));
			}

			/** Step 1: mode 0 ,will not query any token. **/
			if (mode == 0) {
				cursor = null;
				break;
			}

			/** Step 2: search from the lookup table. **/
			/** Step 2.1: Do we need to query the Email field **/
			String groupByString;
			if (ModeUtils.isEmailNeed(mode) &&
					ModeUtils.isNumberNeed(mode)) {
				groupByString = "contact_id , number , email";
			} else if (ModeUtils.isEmailNeed (mode)) {
				groupByString = "contact_id , email";
			} else {
				groupByString = "contact_id , number";
			}

			/** Step 2.2: Check we need to set orderby smary or alphabet? **/
			len = (key == null? 99 : key.length());
			switch (fromSource) {
				case 0:	//from Phone
					if (len > 1) {
						defaultOrderBy = MULTI_CHAR_CALL_DEFAULT_ORDER_BY;
					} else {
						defaultOrderBy = SINGLE_CHAR_CALL_DEFAULT_ORDER_BY;
					}
					break;
				case 1:	//from message
					if (len > 1) {
						defaultOrderBy = MULTI_CHAR_SMS_DEFAULT_ORDER_BY;
					} else {
						defaultOrderBy = SINGLE_CHAR_SMS_DEFAULT_ORDER_BY;
					}
					break;
				case 2:	//from email
					if (len > 1) {
						defaultOrderBy = MULTI_CHAR_EMAIL_DEFAULT_ORDER_BY;
					} else {
						defaultOrderBy = SINGLE_CHAR_EMAIL_DEFAULT_ORDER_BY;
					}
					break;
				default:
					defaultOrderBy = DEFAULT_ORDER_BY;
					break;
			}
			// Smart ordering puts type ahead of the ranking columns; otherwise only the ranking
			// columns apply.
			if (ModeUtils.isSmartOrderAvailible(mode)) {
				orderByString = " type "  + " , " + defaultOrderBy;
			} else {
				orderByString = " "+ defaultOrderBy;
			}
			// Listing every entry ignores the key-based ranking and sorts alphabetically, then by
			// SMS weight.
			if (match == NAMEKEY_ALL) {
				orderByString = NAME_KEY_ALL_ORDER_BY;

			}
			/** Step 2.3: Check we need to set limit for this query **/
			limitCount = ModeUtils.getListShowCount(mode);
			if (limitCount == 4095) {
				Limit = null;
			} else {
				Limit = "" + limitCount;
			}
			// Counts the OR terms added so far. For example, with the email and number flags set
			// and key "zh", the clause becomes "(( key like 'zh%' AND type =2000  ) OR ( key like
			// 'zh%' AND type =1000  )) ".
			int selectionItemCount = 0;
			sb.append("(");
			if (ModeUtils.isEmailNeed(mode) && !TextUtils.isEmpty(key)) {
				if (selectionItemCount > 0) {
					sb.append(" OR ");
				}
				sb.append("( key like '" + key + "%' AND type =2000  )");
				selectionItemCount ++;
			}
			if (ModeUtils.isNumberNeed(mode) && !TextUtils.isEmpty(key)) {
				if (selectionItemCount > 0) {
					sb.append(" OR ");
				}
				if (ModeUtils.isAnyNumberMatch(mode)) {
					sb.append("( key like '%" + key + "%' AND type = 1000 )");
				} else {
					sb.append("( key like '" + key + "%' AND type =1000  )");
				}
				selectionItemCount ++;
			}

			if (ModeUtils.isHanziNameNeed(mode) && !TextUtils.isEmpty(key)) {
				if (selectionItemCount > 0) {
					sb.append(" OR ");
				}
				sb.append("( name_key like '" + key + "%' AND type =300  )");
				selectionItemCount ++;
			}
			if (ModeUtils.isFullNameNeed(mode) && !TextUtils.isEmpty(key)) {
				if (selectionItemCount > 0) {
					sb.append(" OR ");
				}
				sb.append("( name_key like '" + key + "%' AND  ( type = 200 OR type =500 )  )");
				selectionItemCount ++;
			}
			if (ModeUtils.isPartialNameNeed(mode) && !TextUtils.isEmpty(key)) {
				if (selectionItemCount > 0) {
					sb.append(" OR ");
				}
				sb.append("( name_key like '" + key + "%' AND ( type =100 OR type =400 )  )");
				selectionItemCount ++;
			}
			// With no terms, which is always the case for a null key, the opening parenthesis is
			// discarded and (1 = 1) matches every row.
			if (selectionItemCount > 0) {
				sb.append(") ");
			} else {
				sb.setLength(0);
				sb.append("( 1 = 1 ) ");
			}

			// Rows need a number, or, when email is searched, a number or an email.
			if (!ModeUtils.isEmailNeed(mode)) {
				sb.append(" AND (number is not null )");
			} else {
				sb.append(" AND (number is not null OR email is not null )");
			}

			qb.setTables("lookup");
			logg("search string by nameKey :" + sb.toString() + " groupby:" + groupByString + " orderBy:" + orderByString + " limit:" + Limit);
			cursor = qb.query(db, projection, sb.toString(), selectionArgs, groupByString, null, orderByString, Limit);
			break;

		case SEARCH_SUGGEST:
			// The caller's projection is replaced. Aliasing to _id, suggest_text_1 and
			// suggest_text_2 supplies the column names the Android search suggestion framework
			// reads.
			String[] proj = new String[12];
			proj[0] = " raw_contact_id as _id";
			proj[1] = "name as suggest_text_1";
			proj[2] = "number as suggest_text_2";
			proj[3] = "email ";
			proj[4] = "key ";
			proj[5] = "name_key";
			proj[6] = "type";
			proj[7] = "str_index";
			proj[8] = "str_size";
			proj[9] = "is_sim";
			proj[10] = "lookup";
			proj[11] = "contact_id";

			key = null;
			// The key is inlined into the clause, so the query below passes null selection
			// arguments.
			if (selectionArgs != null && selectionArgs.length > 0) {
				key = selectionArgs[0];
			}

			log("SEARCH_SUGGEST  key :" + key);
			key = removeInvalidChar(key);
			if (TextUtils.isEmpty(key)) {
				cursor = null;
				break;
			}
			// The limit comes from the URI's "limit" query parameter, and there is none if it is
			// absent or invalid.
			Limit = getLimit(uri);

			defaultOrderBy = DEFAULT_ORDER_BY;
			orderByString = " type  , " + defaultOrderBy;

			// Suggestions ignore mode flags and always OR all five name, number and email match
			// kinds.
			sb.append(" ( ");
			sb.append("( name_key like '" + key + "%' AND ( type =100 OR type =400 )  )");
			sb.append(" OR ");
			sb.append("( name_key like '" + key + "%' AND  ( type = 200 OR type =500 )  )");
			sb.append(" OR ");
			sb.append("( name_key like '" + key + "%' AND type =300  )");
			sb.append(" OR ");
			sb.append("( key like '%" + key + "%' AND type = 1000 )");
			sb.append(" OR ");
			sb.append("( key like '" + key + "%' AND type =2000  )");

			sb.append(" ) ");

			qb.setTables("lookup");
			log(" Suggest search string by nameKey :" + sb.toString() + " groupby:contact_id , number , email" +
				" orderBy:" + orderByString+ " limit:" + Limit);
			cursor = qb.query(db, proj, sb.toString(), null, "contact_id , number , email", null, orderByString, Limit);
			if (cursor != null) {
				log("I got curosr :" + cursor.getCount());
			} else {
				log("I got a null curosr");
			}
			break;

		default:
		}

		return cursor;
	}

	/**
	 * Copies the key and raises its last character by one, with '9' becoming 'A', so "29" gives
	 * "2A". A null or empty key is returned unchanged.
	 */
	private String getMaxLimitKey(String key) {
		if (TextUtils.isEmpty(key)) {
			return key;
		}

		StringBuilder sb = new StringBuilder();
		int len = key.length();
		for (int i = 0; i < len; i++) {
			char c = key.charAt(i);
			if (i == len - 1) {
				if (c == '9') {
					sb.append('A');
				} else {
					sb.append((char)(c+1));
				}
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Keeps the characters accepted by isValidChar, drops spaces and replaces each other character
	 * with "[#]". For example, "a b#" becomes "ab[#]". A null key stays null, which
	 * TextUtils.isEmpty treats as empty.
	 */
	private String removeInvalidChar(String key) {
		if (key == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (char c : key.toCharArray()) {
			if (isValidChar(c)) {
				sb.append(c);
			} else {
				/** to match #, we should append [#] in the key. **/
				if (c != ' ') {
					sb.append("[#]");
				}
			}
		}
		log("after remove Invalid Char :" + sb);
		return sb.toString();
	}

	/**
	 * Accepts ASCII letters, ASCII digits, '+' and any character PinyinHelper reports as Hanzi.
	 */
	private boolean isValidChar(char c) {
		return ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')
				|| (c >= '0' && c <= '9') || c == '+'|| PinyinHelper.isHanzi(c));
	}

	@Override
	public String getType(Uri uri) {
		int match = sUriMatcher.match(uri);
		switch (match) {
			case LOOKUP:
				return "lookup";
			default:
				throw new IllegalArgumentException("Unknown URI: " + uri);
		}
	}

	/**
	 * Returns the parameter only when it parses as a non-negative int, so "limit=20" gives "20"
	 * while "limit=-1", "limit=abc" or no parameter give null.
	 */
	private static String getLimit(Uri uri) {
        String limitParam = getQueryParameter(uri, "limit");
        if (limitParam != null) {
            try {
                int l = Integer.parseInt(limitParam);
                if (l >= 0) {
                    return String.valueOf(l);
                }
            } catch (NumberFormatException e) {
            }
        }
        return null;
    }

    /**
     * Scans the still-encoded query for the parameter name followed by '=', takes text up to the
     * next '&' and decodes only that value. For "limit=20&x=1" and "limit", it returns "20".
     */
    static String getQueryParameter(Uri uri, String parameter) {
        String query = uri.getEncodedQuery();
        if (query == null) {
            return null;
        }

        int queryLength = query.length();
        int parameterLength = parameter.length();

        int index = 0;
        while (true) {
            index = query.indexOf(parameter, index);
            if (index == -1) {
                return null;
            }

            index += parameterLength;

            // If the name ends the query, no '=' can follow, so there is no value.
            if (queryLength == index) {
                return null;
            }

            // An occurrence not followed by '=' is skipped, and the search resumes just past it.
            if (query.charAt(index) == '=') {
                break;
            }
        }

        index++;

        int ampIndex = query.indexOf('&', index);
        String value;
        if (ampIndex == -1) {
            value = query.substring(index);
        } else {
            value = query.substring(index, ampIndex);
        }

        return Uri.decode(value);
    }
}
