/*
 * Defines one database upgrade step between two versions. doTask runs prepare, then the subclass's
 * transform, then finish, and each works on the database and version pair set by the constructor.
 */
package com.welrerio.qsc.provider.task;

import android.database.sqlite.SQLiteDatabase;

import com.welrerio.qsc.LogTag;

public abstract class VersionTransform {
	
	protected static void log(final String msg) {
		LogTag.log("VersionTransform", msg);
	}
	
	protected SQLiteDatabase mDb;
	protected int mFromVersion;
	protected int mToVersion;
	
	public VersionTransform(final SQLiteDatabase db, final int fromVersion, final int toVersion) {
		mDb = db;
		mFromVersion = fromVersion;
		mToVersion = toVersion;
	}
	
	protected void prepare() {
		log("Prepare  @  From version:" + mFromVersion + " toVersion:" + mToVersion);
	}
	
	protected void finish() {
		log("Finish from version:" + mFromVersion + " toVersion:" + mToVersion);
	}
	
	/**
	 * must call this api if do the version transform
	 * */
	public void doTask() {
		// The order matters because subclasses may set up state in prepare that transform relies
		// on.
		prepare();
		transform();
		finish();
	}
	
	/**
	 * to realize
	 * */
	protected abstract void transform();
}
