package com.welrerio.richmessage.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.provider.ContactsContract;
import android.text.Annotation;
import android.text.Editable;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ReplacementSpan;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.MultiAutoCompleteTextView;

import com.welrerio.richmessage.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

/**
 * The recipients field. A typed address becomes an address chip once a separator (',' or ';')
 * follows it or the field loses focus; a picked suggestion ("name&lt;address&gt;," with the
 * annotations name and number) becomes one at once. A chip stands for the text "address," and
 * shows the contact's name. Delete next to a chip selects it, a second Delete removes it. The
 * watcher hears of accepted and removed addresses, and of what the user entered.
 */
public class AddressPadMini extends MultiAutoCompleteTextView {

    public interface AddressWatcher {
        /** An address became a chip. */
        void onAccept(String address);

        /** The user removed the chip of this address. */
        void onRemove(String address);

        /** The suggestions for the typed text are shown. */
        void onStopRefresh(String address);

        /** The user entered an address; all addresses of the field, comma separated. */
        void onInput(String address);
    }

    public static class ContactInfo {
        private String mName;
        private String mAddress;

        public String getName() {
            return mName;
        }

        public void setName(String name) {
            mName = name;
        }

        public String getAddress() {
            return mAddress;
        }

        public void setAddress(String address) {
            mAddress = address;
        }
    }

    /** Draws an address's text as a chip: the name on a background, selected or not. */
    public class AddressSpan extends ReplacementSpan {
        private final String mAddress;
        private String mName;
        private Drawable mBackground = mAddressBg;
        private Drawable mSelectedBackground = mSelectedAddressBg;
        private int mUnSelectTextColor = mAddressTextColor;
        private boolean mSelected;

        AddressSpan(String name, String address) {
            mName = TextUtils.isEmpty(name) ? address : name;
            mAddress = address;
        }

        public String getAddress() {
            return mAddress;
        }

        public void setBackground(Drawable background) {
            mBackground = background;
            invalidate();
        }

        public void setSelectedBackground(Drawable background) {
            mSelectedBackground = background;
            invalidate();
        }

        public void setUnSelectTextColor(int color) {
            mUnSelectTextColor = color;
            invalidate();
        }

        @Override
        public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
            if (fm != null) {
                paint.getFontMetricsInt(fm);
            }
            return (int) paint.measureText(mName) + 2 * mPadding + mPadding / 2;
        }

        @Override
        public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top,
                int y, int bottom, Paint paint) {
            Drawable bg = mSelected ? mSelectedBackground : mBackground;
            int width = (int) paint.measureText(mName) + 2 * mPadding;
            if (bg != null) {
                bg.setBounds((int) x, top, (int) x + width, bottom);
                bg.draw(canvas);
            }
            int color = paint.getColor();
            paint.setColor(mSelected ? mSelectedAddressTextColor : mUnSelectTextColor);
            canvas.drawText(mName, x + mPadding, y, paint);
            paint.setColor(color);
        }
    }

    private final Drawable mAddressBg;
    private final Drawable mSelectedAddressBg;
    private final int mAddressTextColor;
    private final int mSelectedAddressTextColor;
    private final int mPadding;
    private AddressWatcher mWatcher;
    /** Set while the field itself rewrites its text, so the rewrite is not taken for input. */
    private boolean mChanging;

    /** A contact added or renamed: the chips show the names the contacts hold now. */
    private final ContentObserver mContactsObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            for (AddressSpan span : getAddressesSpan()) {
                span.mName = lookupName(span.mAddress);
            }
            mChanging = true;
            setText(getText());
            setSelection(getText().length());
            mChanging = false;
        }
    };

    public AddressPadMini(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AddressPadMini);
        mAddressBg = a.getDrawable(R.styleable.AddressPadMini_addressBg);
        mSelectedAddressBg = a.getDrawable(R.styleable.AddressPadMini_selectedAddressBg);
        mAddressTextColor = a.getColor(R.styleable.AddressPadMini_addressTextColor, getCurrentTextColor());
        mSelectedAddressTextColor = a.getColor(R.styleable.AddressPadMini_selectedAddressTextColor,
                mAddressTextColor);
        a.recycle();
        mPadding = (int) (getTextSize() / 3);
        setTokenizer(new CommaTokenizer());
        addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                int end = s.length();
                if (!mChanging && end > 0 && (s.charAt(end - 1) == ',' || s.charAt(end - 1) == ';')
                        && s.getSpans(end - 1, end, AddressSpan.class).length == 0) {
                    acceptTyped(end - 1);
                }
            }
        });
        context.getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI,
                true, mContactsObserver);
    }

    public void setAddressWatcher(AddressWatcher watcher) {
        mWatcher = watcher;
    }

    public ContactInfo getContactInfo() {
        return new ContactInfo();
    }

    public void clearContentObserver(Context context) {
        context.getContentResolver().unregisterContentObserver(mContactsObserver);
    }

    /** The chips in the order they stand. */
    public AddressSpan[] getAddressesSpan() {
        final Editable text = getText();
        AddressSpan[] spans = text.getSpans(0, text.length(), AddressSpan.class);
        Arrays.sort(spans, new Comparator<AddressSpan>() {
            public int compare(AddressSpan a, AddressSpan b) {
                return text.getSpanStart(a) - text.getSpanStart(b);
            }
        });
        return spans;
    }

    public String[] getAddressesArray() {
        AddressSpan[] spans = getAddressesSpan();
        String[] addresses = new String[spans.length];
        for (int i = 0; i < spans.length; i++) {
            addresses[i] = spans[i].mAddress;
        }
        return addresses;
    }

    /** The chips' addresses, each followed by ','. */
    public String getPureAddresses() {
        StringBuilder sb = new StringBuilder();
        for (AddressSpan span : getAddressesSpan()) {
            sb.append(span.mAddress).append(',');
        }
        return sb.toString();
    }

    /** The chips' addresses and the text typed after them. */
    public String getAddresses() {
        return getText().toString();
    }

    /** Replaces the field's addresses with these contacts' chips. */
    public void setAddresses(ArrayList<ContactInfo> contacts) {
        mChanging = true;
        setText("");
        for (ContactInfo ci : contacts) {
            addChip(getText().length(), getText().length(), ci.getName(), ci.getAddress());
        }
        mChanging = false;
    }

    /** A picked suggestion replaces the typed text as a chip. */
    @Override
    protected void replaceText(CharSequence text) {
        String name = null;
        String address = null;
        if (text instanceof Spanned) {
            for (Annotation a : ((Spanned) text).getSpans(0, text.length(), Annotation.class)) {
                if ("name".equals(a.getKey())) {
                    name = a.getValue();
                } else if ("number".equals(a.getKey())) {
                    address = a.getValue();
                }
            }
        }
        if (TextUtils.isEmpty(address)) {
            super.replaceText(text);
            return;
        }
        clearComposingText();
        mChanging = true;
        addChip(chipsEnd(), getText().length(), name, address);
        mChanging = false;
        input();
    }

    @Override
    public void onFilterComplete(int count) {
        super.onFilterComplete(count);
        if (mWatcher != null) {
            mWatcher.onStopRefresh(getText().subSequence(chipsEnd(), getText().length()).toString());
        }
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        if (!focused) {
            acceptTyped(getText().length());
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        int cursor = getSelectionStart();
        if (keyCode == KeyEvent.KEYCODE_DEL && cursor == getSelectionEnd()) {
            Editable text = getText();
            for (AddressSpan span : text.getSpans(cursor, cursor, AddressSpan.class)) {
                if (text.getSpanEnd(span) == cursor) {
                    if (!span.mSelected) {
                        span.mSelected = true;
                        invalidate();
                    } else {
                        mChanging = true;
                        text.delete(text.getSpanStart(span), cursor);
                        mChanging = false;
                        if (mWatcher != null) {
                            mWatcher.onRemove(span.mAddress);
                        }
                    }
                    return true;
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /** The end of the last chip: typed text starts there. */
    private int chipsEnd() {
        int end = 0;
        Editable text = getText();
        for (AddressSpan span : text.getSpans(0, text.length(), AddressSpan.class)) {
            end = Math.max(end, text.getSpanEnd(span));
        }
        return end;
    }

    /** The text typed between the last chip and end (a separator may follow) becomes a chip. */
    private void acceptTyped(int end) {
        int start = chipsEnd();
        String address = getText().subSequence(start, end).toString().trim();
        if (address.length() > 0) {
            mChanging = true;
            addChip(start, getText().length(), lookupName(address), address);
            mChanging = false;
            input();
        }
    }

    private void addChip(int start, int end, String name, String address) {
        Editable text = getText();
        String chip = address + ",";
        text.replace(start, end, chip);
        text.setSpan(new AddressSpan(name, address), start, start + chip.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        setSelection(text.length());
        if (mWatcher != null) {
            mWatcher.onAccept(address);
        }
    }

    private void input() {
        if (mWatcher != null) {
            mWatcher.onInput(getAddresses());
        }
    }

    /** The name of the contact with this number, or the address itself. */
    private String lookupName(String address) {
        String name = address;
        Cursor c = getContext().getContentResolver().query(
                Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(address)),
                new String[] { ContactsContract.PhoneLookup.DISPLAY_NAME }, null, null, null);
        if (c != null) {
            if (c.moveToFirst() && !TextUtils.isEmpty(c.getString(0))) {
                name = c.getString(0);
            }
            c.close();
        }
        return name;
    }
}
