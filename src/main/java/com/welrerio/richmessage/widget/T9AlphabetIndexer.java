package com.welrerio.richmessage.widget;

import android.database.Cursor;
import android.text.TextUtils;
import android.widget.SectionIndexer;

import com.welrerio.qsc.utils.pinyin.PinyinHelper;

/**
 * Sections of a list of contacts by the first letter of their names, as AlphabetIndexer, where a
 * name starting with a Chinese character goes under the first letter of its pinyin. A name that
 * starts with no letter goes under the alphabet's first section ("#").
 */
public class T9AlphabetIndexer implements SectionIndexer {
    private final String[] mSections;
    private final int[] mRowSections;

    /** Reads the name column of each row of the cursor now; the cursor keeps its position. */
    public T9AlphabetIndexer(Cursor cursor, int sortedColumnIndex, CharSequence alphabet) {
        mSections = new String[alphabet.length()];
        for (int i = 0; i < mSections.length; i++) {
            mSections[i] = String.valueOf(alphabet.charAt(i));
        }
        mRowSections = new int[cursor.getCount()];
        int saved = cursor.getPosition();
        for (int row = 0; row < mRowSections.length && cursor.moveToPosition(row); row++) {
            mRowSections[row] = sectionOf(cursor.getString(sortedColumnIndex), alphabet);
        }
        cursor.moveToPosition(saved);
    }

    private static int sectionOf(String name, CharSequence alphabet) {
        if (TextUtils.isEmpty(name)) {
            return 0;
        }
        char c = name.trim().isEmpty() ? ' ' : name.trim().charAt(0);
        if (PinyinHelper.isHanzi(c)) {
            String[] pinyin = net.sourceforge.pinyin4j.PinyinHelper.toHanyuPinyinStringArray(c);
            if (pinyin != null && pinyin.length > 0 && pinyin[0].length() > 0) {
                c = pinyin[0].charAt(0);
            }
        }
        c = Character.toUpperCase(c);
        for (int i = 0; i < alphabet.length(); i++) {
            if (alphabet.charAt(i) == c) {
                return i;
            }
        }
        return 0;
    }

    public Object[] getSections() {
        return mSections;
    }

    /** The first row of the section, else of the next section that has rows, else the count. */
    public int getPositionForSection(int sectionIndex) {
        int best = mRowSections.length;
        int bestSection = Integer.MAX_VALUE;
        for (int row = 0; row < mRowSections.length; row++) {
            int s = mRowSections[row];
            if (s >= sectionIndex && s < bestSection) {
                best = row;
                bestSection = s;
                if (s == sectionIndex) {
                    break;
                }
            }
        }
        return best;
    }

    public int getSectionForPosition(int position) {
        if (position < 0 || position >= mRowSections.length) {
            return 0;
        }
        return mRowSections[position];
    }
}
