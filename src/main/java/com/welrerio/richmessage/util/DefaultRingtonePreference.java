package com.welrerio.richmessage.util;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.welrerio.richmessage.R;
import com.welrerio.richmessage.ui.RingListActivity;

/**
 * The notification ringtone item. A click opens RingListActivity, which stores the choice under
 * pref_key_ringtone in the default preferences; the summary shows the stored ringtone's title.
 */
public class DefaultRingtonePreference extends Preference {
    private static final String SILENT = "art_mms_notification_silent";

    public DefaultRingtonePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The XML default (the system notification sound) is stored like any chosen ringtone. */
    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getString(index);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        if (!restorePersistedValue && defaultValue != null) {
            persistString((String) defaultValue);
        }
    }

    @Override
    protected void onClick() {
        // The extras are handed on by RingListActivity to the system ringtone picker.
        Intent intent = new Intent(getContext(), RingListActivity.class);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
        String current = PreferenceManager.getDefaultSharedPreferences(getContext())
                .getString(getKey(), null);
        if (!TextUtils.isEmpty(current) && !SILENT.equals(current)) {
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(current));
        }
        getContext().startActivity(intent);
    }

    public void setRingToneSummary() {
        String value = PreferenceManager.getDefaultSharedPreferences(getContext())
                .getString(getKey(), null);
        if (TextUtils.isEmpty(value)) {
            setSummary(null);
        } else if (SILENT.equals(value)) {
            setSummary(R.string.uia_ringtone_silent);
        } else {
            Ringtone ringtone = RingtoneManager.getRingtone(getContext(), Uri.parse(value));
            setSummary(ringtone != null ? ringtone.getTitle(getContext()) : value);
        }
    }
}
