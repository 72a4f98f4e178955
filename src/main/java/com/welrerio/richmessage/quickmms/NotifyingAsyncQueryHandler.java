package com.welrerio.richmessage.quickmms;

import java.lang.ref.WeakReference;

import android.content.AsyncQueryHandler;
import android.content.Context;
import android.database.Cursor;

/**
 * An AsyncQueryHandler that hands each finished query to a listener, held weakly so a view that
 * went away is not kept alive by a pending query; without a listener the cursor is closed.
 */
public class NotifyingAsyncQueryHandler extends AsyncQueryHandler {
    private WeakReference<AsyncQueryListener> mListener;

    public interface AsyncQueryListener {
        void onQueryComplete(int token, Object cookie, Cursor cursor);
    }

    public NotifyingAsyncQueryHandler(Context context, AsyncQueryListener listener) {
        super(context.getContentResolver());
        mListener = new WeakReference<AsyncQueryListener>(listener);
    }

    @Override
    protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
        AsyncQueryListener listener = mListener.get();
        if (listener != null) {
            listener.onQueryComplete(token, cookie, cursor);
        } else if (cursor != null) {
            cursor.close();
        }
    }
}
