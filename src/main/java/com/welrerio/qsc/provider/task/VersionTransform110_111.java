/*
 * Upgrades the database from version 110 to 111 by copying name weights from the lookup table into
 * the weight table. Through the base doTask, prepare first writes an MD5 digest of each raw
 * contact's name into lookup's name_digest column. transform then reads name, digest and weight
 * back into mWeightMap keyed by digest, and writes one weight row per map entry. finish empties
 * the map. The digest step must run before the import, because the import reads name_digest.
 */
package com.welrerio.qsc.provider.task;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.welrerio.qsc.utils.DigestUtils;
import com.welrerio.qsc.utils.WeightUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * from database version 110 transform to version 111
 * */
public final class VersionTransform110_111 extends VersionTransform {
	
	/**
	 * structure
	 * */
	private static final class TransferBean {
		/**
		 * value
		 * */
		String name;
		String nameDigest;
		int weight;
		
		/**
		 * Constructor
		 * */
		TransferBean(final String name, final String digest, final int weight) {
			this.name = name;
			this.nameDigest = digest;
			this.weight = weight;
		}
	}
	
	/**
	 * custom exception
	 * */
	private static class TransferException extends RuntimeException {

		public TransferException(final String detailMessage) {
			super(detailMessage);
		}
		
	}
	
	/**
	 * These are the positions of name, name_digest and weight in the columns array built by
	 * importWeightFromLookup, so reordering that array requires changing these.
	 */
	private static final int NAME_INDEX = 0;
	private static final int NAME_DIGEST_INDEX = 1;
	private static final int WEIGHT_INDEX = 2;
	
	/**
	 * key is "name_digest"
	 * value is (name, digest, weight)
	 * */
	private HashMap<String, TransferBean> mWeightMap = new HashMap<String, TransferBean>();
	
	public VersionTransform110_111(SQLiteDatabase db) {
		super(db, 110, 111);
	}

	@Override
	protected void transform() {
		try {
			/**
			 * 1, import all the <name,name_digest, weight> in lookup table
			 * */
			importWeightFromLookup();
			
			/**
			 * 2, insert items to weight table
			 * */
			insertToWeight();
		} catch (TransferException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void prepare() {
		super.prepare();
		// The map is emptied here so that a second doTask on the same object starts without
		// entries left from an earlier run.
		mWeightMap.clear();
		
		/**
		 * first, generate the name_digest
		 * */
		genDigestInLookup();
	}
	
	@Override
	protected void finish() {
		/**
		 * release resources
		 * */
		mWeightMap.clear();
		super.finish();
	}

	private void importWeightFromLookup() throws TransferException {
		if (mDb == null) {
			return;
		}
		
		String[] columns = new String[] {
				"name", "name_digest", "weight",
		};
		// Groups by raw_contact_id to get one row per raw contact, orders by highest weight first,
		// and returns at most WeightUtils.MAX_WEIGHT_ROW rows.
		Cursor c = mDb.query("lookup", 
				columns,
				null, null, "raw_contact_id", null,
				"weight DESC ",
				WeightUtils.MAX_WEIGHT_ROW.toString());
		
		if (c == null) {
			return;
		}
		try {
			if (c.getCount() == 0) {
				return;
			}
			if (c.moveToFirst()) {
				do {
					// Rows that share a digest collapse to one key, and put keeps the last one
					// read; for two contacts named alike with weights 5 and 3, read in that order,
					// the entry with weight 3 is kept.
					String name = c.getString(NAME_INDEX);
					String digest = c.getString(NAME_DIGEST_INDEX);
					int weight = c.getInt(WEIGHT_INDEX);
					/**
					 * save to bean
					 * */
					mWeightMap.put(digest, new TransferBean(name, digest, weight));
					/**
					 * log
					 * */
					log("importWeightFromLookup  name:" + name  + " digest:" + digest + " weight:" + weight);
				} while (c.moveToNext()); 
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Closing in finally releases the cursor even after an early return on an empty result
			// or a caught exception.
			c.close();
		}
	}

	
	private void insertToWeight() throws TransferException {
		// There is nothing to insert when the import found no rows or mDb was null.
		if (mWeightMap.size() == 0) {
			return;
		}
		
		Iterator<Map.Entry<String, TransferBean>> it = mWeightMap.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, TransferBean> entry = it.next();
			String digest = entry.getKey();
            TransferBean bean = entry.getValue();
            /**
             * check 
             * */
            if (TextUtils.equals(digest, bean.nameDigest)) {
            	ContentValues cv = new ContentValues();
            	cv.put("name", bean.name);
            	cv.put("name_digest", bean.nameDigest);
            	cv.put("weight", bean.weight);
            	/**
            	 * log
            	 * */
            	log("insertToWeight :" + bean.name + " digest :" + bean.nameDigest + " weight:" + bean.weight);
            	/**
            	 * insert it
            	 * */
            	mDb.insert("weight", null, cv);
            }
		}
	}
	
	/**
	 * fill the name_digest column of the lookup table
	 * */
	private void genDigestInLookup() {
		if (mDb == null) {
			return;
		}
		
		String[] columns = new String[] {
				"raw_contact_id", "name",
		};
		// Returns one row per raw_contact_id, and the update below then sets that digest on every
		// lookup row carrying the same id.
		Cursor c = mDb.query("lookup", 
				columns,
				null, null, "raw_contact_id", null,
				null, null);
		
		if (c == null) {
			return;
		}
		try {
			if (c.getCount() == 0) {
				return;
			}
			if (c.moveToFirst()) {
				do {
					Long rcId = c.getLong(0);
					String name = c.getString(1);
					// Equal names give equal digests, which lets importWeightFromLookup merge
					// contacts by name.
					String digest = DigestUtils.digestMD5(name);
					
					ContentValues cv = new ContentValues();
					cv.put("name_digest", digest);
					/**
					 * update it
					 * */
					mDb.update("lookup", cv, "raw_contact_id = ?", new String[] {
						rcId.toString(),
					});
					
					/**
					 * log
					 * */
					log("genDigestInLookup rcid:" + rcId + " name:" + name + " digest:" + digest);
					
				} while (c.moveToNext()); 
			}
		} catch (Exception e) {
			// A failure stops the loop, but rows already updated keep their digests, and doTask
			// still goes on to transform.
			e.printStackTrace();
		} finally {
			c.close();
		}
	}
}
