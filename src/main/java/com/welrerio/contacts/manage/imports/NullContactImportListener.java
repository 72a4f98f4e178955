/*
 * Supplies empty start, progress, error and finish callbacks, so any import events sent to it are
 * ignored.
 */
package com.welrerio.contacts.manage.imports;

public class NullContactImportListener implements IContactImportListener {

	public void onError(int errorState) {}

	public void onFinished(IContactImportListener.ImportingInfo result) {}

	public void onImporting(ImportingInfo info) {}

	public void onStart(IContactImportListener.ImportingInfo info) {}

}
