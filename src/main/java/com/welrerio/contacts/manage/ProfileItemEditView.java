package com.welrerio.contacts.manage;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.welrerio.sync.client.profilesuggestion.IntegrationProfileItem;
import com.welrerio.sync.client.profilesuggestion.IntegrationProfileName;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One part of the own profile in the suggestion editor. Type 5 offers the names to choose one
 * from; type 1 (phones) and 4 (emails) list the current values and the suggested ones, each with
 * a check box to keep it. Suggested values take the account's free fields in order; login values
 * cannot be dropped. Maps run from value to account field key.
 */
public class ProfileItemEditView extends LinearLayout {
    private static final String[] PHONE_KEYS = { "mobile_telephone_number",
            "mobile_2_telephone_number", "mobile_3_telephone_number" };
    private static final String[] EMAIL_KEYS = { "email_address", "email_2_address", "email_3_address" };

    private int mType;
    private List<IntegrationProfileName> mNames;
    private RadioGroup mNameGroup;
    private final Map<String, String> mDataList = new LinkedHashMap<String, String>();
    private final Map<String, String> mRemoveList = new HashMap<String, String>();

    public ProfileItemEditView(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public void setNameData(List<IntegrationProfileName> names, Bitmap icon, Context context, int type) {
        mType = type;
        mNames = names;
        if (icon != null) {
            ImageView iconView = new ImageView(context);
            iconView.setImageBitmap(icon);
            addView(iconView);
        }
        mNameGroup = new RadioGroup(context);
        for (int i = 0; i < names.size(); i++) {
            RadioButton button = new RadioButton(context);
            button.setId(i + 1);
            button.setText(names.get(i).toString());
            mNameGroup.addView(button);
        }
        if (!names.isEmpty()) {
            mNameGroup.check(1);
        }
        addView(mNameGroup);
    }

    public void setContactData(Map<String, String> current, List<IntegrationProfileItem> suggested,
            Context context, int type, List<String> loginValues) {
        mType = type;
        mDataList.putAll(current);
        String[] keys = type == 1 ? PHONE_KEYS : EMAIL_KEYS;
        for (IntegrationProfileItem item : suggested) {
            if (mDataList.containsKey(item.getValue())) {
                continue;
            }
            for (String key : keys) {
                if (!mDataList.containsValue(key)) {
                    mDataList.put(item.getValue(), key);
                    break;
                }
            }
        }
        for (final Map.Entry<String, String> entry : mDataList.entrySet()) {
            CheckBox box = new CheckBox(context);
            box.setText(entry.getKey());
            box.setChecked(true);
            box.setEnabled(loginValues == null || !loginValues.contains(entry.getKey()));
            box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton button, boolean checked) {
                    if (checked) {
                        mRemoveList.remove(entry.getKey());
                    } else {
                        mRemoveList.put(entry.getKey(), entry.getValue());
                    }
                }
            });
            addView(box);
        }
    }

    public int getDataType() {
        return mType;
    }

    /**
     * The chosen name; null when this view holds no names.
     */
    public IntegrationProfileName getName() {
        if (mNameGroup == null || mNameGroup.getCheckedRadioButtonId() < 1) {
            return null;
        }
        return mNames.get(mNameGroup.getCheckedRadioButtonId() - 1);
    }

    public Map<String, String> getDataList() {
        return mDataList;
    }

    public Map<String, String> getRemoveList() {
        return mRemoveList;
    }
}
