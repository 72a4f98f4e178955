package com.welrerio.qsc.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welrerio.qsc.parser.CommonTypeToken;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class PinyinUtilsTest {

    @Test
    public void aHanziOfTwoReadingsGivesTheKeysOfBoth() {
        // 曾 reads ceng and zeng
        HashMap<String, CommonTypeToken> keys = PinyinUtils.getSearchKey("\u66fe\u7530");
        for (String key : new String[] { "cengtian", "zengtian", "ct", "zt", "tian", "t" }) {
            assertTrue(key + " in " + keys.keySet(), keys.containsKey(key));
        }
        assertEquals(CommonTypeToken.FULL_NAME_TYPE, keys.get("zengtian").getType());
    }

    @Test(timeout = 20000)
    public void aLongNameOfTwoReadingHanziGivesItsKeysAtOnce() {
        // 32 times 曾, each read ceng or zeng
        StringBuilder name = new StringBuilder();
        StringBuilder capitals = new StringBuilder();
        for (int i = 0; i < 31; i++) {
            name.append('\u66fe');
            capitals.append('c');
        }
        HashMap<String, CommonTypeToken> keys = PinyinUtils.getSearchKey(name.append('\u66fe').toString());
        assertTrue(keys.keySet().toString(), keys.containsKey("c" + capitals));
        assertTrue(keys.keySet().toString(), keys.containsKey("z" + capitals));
    }

    @Test
    public void latinWordsGiveWholeWordAndReversedKeys() {
        HashMap<String, CommonTypeToken> keys = PinyinUtils.getSearchKey("John Smith-2");
        for (String key : new String[] { "JohnSmith2", "JS2", "Smith2", "S2", "2", "2SmithJohn", "2SJ" }) {
            assertTrue(key + " in " + keys.keySet(), keys.containsKey(key));
        }
    }
}
