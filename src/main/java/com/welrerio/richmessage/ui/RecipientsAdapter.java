/*
 * Cursor adapter for a recipient auto-complete drop-down, backed by a T9 contact search provider.
 * runQueryOnBackgroundThread takes the last comma- or semicolon-separated token typed, stores its
 * lowercase form in mkeyword, and queries T9Header's search URI with T9_PROJECTION. bindView
 * highlights the part of the name, number or email that matched mkeyword, and convertToString
 * turns a chosen row into "name<address>," text carrying name and number annotations. The
 * SMART_INDEX constants are column positions in T9_PROJECTION, so the two must change together.
 */
package com.welrerio.richmessage.ui;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.Annotation;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.View;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.welrerio.richmessage.R;
import com.welrerio.richmessage.ui.highlight.T9Header;
import com.welrerio.richmessage.ui.highlight.T9HighlighRequestToken;
import com.welrerio.richmessage.util.ThemeManager;

class RecipientsAdapter extends ResourceCursorAdapter {
    private final ContentResolver mContentResolver;
    private static final int SMART_INDEX_NUMBER = 1;
    private static final int SMART_INDEX_NAME = 2;
    private static final int SMART_INDEX_EMAIL = 3;
    private static final int SMART_INDEX_KEY = 4;
    private static final int SMART_INDEX_TYPE = 5;
    private static final int SMART_INDEX_STR_INDEX = 6;
    private static final int SMART_INDEX_STR_SIZE = 7;
    private static final int SMART_INDEX_NAME_KEY = 11;
    private ThemeManager mThemeManager ;
    /**
     * Column 0 is aliased to _id, which CursorAdapter requires.
     */
    private String T9_PROJECTION[] = { " raw_contact_id  as _id ", "number", "name",
            "email", "key", "type", "str_index", "str_size", "contact_id", "is_sim", "lookup","name_key"
            };

    /**
     * Volatile because getInputword writes it on the filter's background thread while bindView
     * reads it on the UI thread.
     */
    private volatile String mkeyword;
    RecipientsAdapter(Context context) {
        super(context, R.layout.drop_down_list_item, null, true);
        mContentResolver = context.getContentResolver();
        mThemeManager = ThemeManager.getInstance();
    }

    @Override
    public final CharSequence convertToString(Cursor cursor) {
        String name = cursor.getString(SMART_INDEX_NAME);

        // Angle brackets are swapped for parentheses because getSpannableString wraps the address
        // in them; "Ann <work>" becomes "Ann (work)".
        if (!TextUtils.isEmpty(name) && name.contains("<") && name.contains(">")) {
            name = name.replace("<", "(").replace(">", ")");
        }

        String strNumber = cursor.getString(SMART_INDEX_NUMBER);
        String strEmail = cursor.getString(SMART_INDEX_EMAIL);

        // Picks the address to insert: an email match uses the email, a number match uses the
        // number, otherwise the first non-empty of number then email, and null when both are
        // empty.
        int type = cursor.getInt(SMART_INDEX_TYPE);
        // 2000: email match, 1000: number match
        if (type == 2000) {
            return getSpannableString(name, strEmail);
        } else if (type == 1000) {
            return getSpannableString(name, strNumber);
        } else if (!TextUtils.isEmpty(strNumber)) {
            return getSpannableString(name, strNumber);
        } else if (!TextUtils.isEmpty(strEmail)) {
            return getSpannableString(name, strEmail);
        }
        return null;
    }

    private CharSequence getSpannableString(String name, String orgNumber) {
        // An address that comes back empty after decorating and trimming yields null, so nothing
        // is inserted.
        String sourceNumber = MessageUtils.getPhoneNumberDecorater(orgNumber).trim();
        SpannableString result = null;
        if (TextUtils.isEmpty(sourceNumber)) {
            return null;
        } else {
            // If the decorated address is 5551234, name "Ann" gives "Ann<5551234>," and a null
            // name gives "<5551234>,".
            result = new SpannableString((name == null ? "" : name) + "<" + sourceNumber + ">,");
        }

        int len = result.length();
        // Both annotations span the whole text; "name" carries the address instead when the name
        // is empty.
        if (!TextUtils.isEmpty(name)) {
            result.setSpan(new Annotation("name", name), 0, len,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            result.setSpan(new Annotation("name", sourceNumber), 0, len,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        result.setSpan(new Annotation("number", sourceNumber), 0, len,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return result;
    }

    @Override
    public final void bindView(View view, Context context, Cursor cursor) {
        view.setBackgroundDrawable(mThemeManager.getThemeDrawable("selector"));
        TextView name = (TextView) view.findViewById(R.id.name);
        TextView label = (TextView) view.findViewById(R.id.number);
        TextView location = (TextView) view.findViewById(R.id.location);
        name.setTextColor(mThemeManager.getThemeColor("drop_down_list_name"));
        label.setTextColor(mThemeManager.getThemeColor("drop_down_list_number"));
        location.setTextColor(mThemeManager.getThemeColor("drop_down_list_location"));

        String contactName = cursor.getString(SMART_INDEX_NAME);

        String strNumber = cursor.getString(SMART_INDEX_NUMBER);
        String strEmail = cursor.getString(SMART_INDEX_EMAIL);
        String keyString = cursor.getString(SMART_INDEX_KEY);
        int type = cursor.getInt(SMART_INDEX_TYPE);
        int indexStr = cursor.getInt(SMART_INDEX_STR_INDEX);
        int indexStrSize = cursor.getInt(SMART_INDEX_STR_SIZE);

        String myLoc = MessageUtils.getLocationByNumber(strNumber, context);
        location.setText(myLoc);

        final String matchKeyword = "#1E90ff"; //the color of highlight text
        T9HighlighRequestToken highlightToken = new T9HighlighRequestToken();

        // Number and email matches highlight the label; any other type highlights the name using
        // the name_key column and shows the plain number, or else the email, as the label.
        if (type == 1000) {

            String numberString = highlightToken.calculateNumberHighLightText(strNumber, mkeyword, keyString, type, indexStr, indexStrSize, matchKeyword);

            name.setText(contactName);
            label.setText(Html.fromHtml(numberString));
        } else if (type == 2000) {
            String emailString = highlightToken.calculateEmailHighLightText(strEmail, mkeyword, keyString, type, indexStr, indexStrSize, matchKeyword);
            name.setText(contactName);
            label.setText(Html.fromHtml(emailString));
        } else {

            String name_key = cursor.getString(SMART_INDEX_NAME_KEY);
            String nameString = highlightToken.calculateNameHighLightText(contactName, mkeyword, name_key, type, indexStr, indexStrSize,false, matchKeyword);
            name.setText(Html.fromHtml(nameString));
            if (!TextUtils.isEmpty(strNumber)) {
                label.setText(strNumber);
            } else if (!TextUtils.isEmpty(strEmail)) {
                label.setText(strEmail);
            }

        }

    }

    @Override
    public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
        // An empty or null keyword returns null, so no query runs.
        String cons = getInputword(constraint);
        if (cons != null && cons.length() != 0) {
            Uri uri = T9Header.buildNameSearchUri(cons);
            return mContentResolver.query(uri, T9_PROJECTION, null, null, null);
        }
        return null;
    }

    private String getInputword(CharSequence constraint) {
        String cons = null;
        if (constraint != null) {
            cons = constraint.toString();
            // Semicolons become commas so either separator splits tokens, and only the last one is
            // searched: "Ann<555>;bo" gives "bo". A lone "," splits to no parts and gives "".
            if (cons.contains(";")) {
                cons = cons.replaceAll(";", ",");
            }

            if (cons.contains(",")) {
                String names[] = cons.split(",");
                cons = names.length > 0 ? names[names.length - 1] : "";
            }

            // A token containing an apostrophe becomes empty, so no query runs for it.
            if (cons.contains("'")) {
                cons = "";
            } else {
                cons = cons.trim();
            }

            // mkeyword changes only for a non-null constraint; the rows bound next highlight
            // against it.
            mkeyword = cons.toLowerCase();
        }

        return cons;
    }
}
