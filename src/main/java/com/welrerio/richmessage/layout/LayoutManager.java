package com.welrerio.richmessage.layout;

import android.content.Context;
import android.content.res.Configuration;
import android.util.Log;

/**
 * Holds the layout parameters of the current orientation; the Application hands each
 * configuration change on.
 */
public class LayoutManager {
    private static final String TAG = "LayoutManager";

    private static LayoutManager sInstance;

    private final Context mContext;
    private LayoutParameters mLayoutParams;

    private LayoutManager(Context context) {
        mContext = context;
        mLayoutParams = getLayoutParameters(context.getResources().getConfiguration());
    }

    public static void init(Context context) {
        if (sInstance == null) {
            sInstance = new LayoutManager(context);
        }
    }

    public static LayoutManager getInstance() {
        if (sInstance == null) {
            throw new IllegalStateException("Uninitialized.");
        }
        return sInstance;
    }

    public void onConfigurationChanged(Configuration newConfig) {
        mLayoutParams = getLayoutParameters(newConfig);
        Log.v(TAG, "LayoutParameters: " + ((DefaultLayoutParameters) mLayoutParams).getTypeDescription());
    }

    private LayoutParameters getLayoutParameters(Configuration config) {
        int type = config.orientation == Configuration.ORIENTATION_LANDSCAPE
                ? LayoutParameters.LANDSCAPE : LayoutParameters.PORTRAIT;
        return new DefaultLayoutParameters(mContext, type);
    }
}
