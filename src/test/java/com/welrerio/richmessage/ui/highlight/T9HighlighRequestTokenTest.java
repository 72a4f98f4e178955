package com.welrerio.richmessage.ui.highlight;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class T9HighlighRequestTokenTest {
    private static final String C = "#1E90ff";

    static String font(String s) {
        return "<font color=\"" + C + "\">" + s + "</font>";
    }

    /** A pinyin key colours the Hanzi it spells; a T9 key colours the matching letters. */
    @Test
    public void nameMatchesAreColoured() {
        T9HighlighRequestToken t = new T9HighlighRequestToken();
        assertEquals(font("张") + font("三"),
                t.calculateNameHighLightText("张三", "zhangs", "zhangsan", 200, 0, 2, false, C));
        assertEquals(font("Smi") + "th Lee",
                t.calculateNameHighLightText("Smith Lee", "764", "76484", 200, 0, 2, true, C));
        assertEquals("138" + font("0") + font("0") + font("1") + font("3") + "8000",
                t.calculateNumberHighLightText("13800138000", "0013", "13800138000", 1000, 4, 4, C));
        assertEquals(font("a") + font("b") + font("@") + "cd.com",
                t.calculateEmailHighLightText("ab@cd.com", "ab@", "ab@cd.com", 2000, 0, 3, C));
    }
}
