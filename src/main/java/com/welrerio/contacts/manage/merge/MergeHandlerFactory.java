/*
 * Returns a new ContactMerge as the MergeHandler for the given Context.
 */
package com.welrerio.contacts.manage.merge;

import android.content.Context;

public class MergeHandlerFactory {

	public static MergeHandler newInstanceContactMergeHandler(Context context) {
		return new ContactMerge(context);
	}

}
