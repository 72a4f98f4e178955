/*
 * Stand-in for the native library of the number-location plug-in (libnumberlocation-jni.so and
 * its number table libnumberinfo.bin) behind NumberLocationProvider's native getLocation; no host
 * JVM can load it. A Robolectric shadow of that one method: it looks the first seven digits of a
 * mobile number up in the small table of number blocks it holds and answers "city.province" as
 * the library does, or null for a block it does not hold.
 * src/test/resources/robolectric.properties installs it for every test and the start.
 */
package com.welrerio.host;

import com.welrerio.richmessage.providers.NumberLocationProvider;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(NumberLocationProvider.class)
public class NumberLocationLibrary {
    private static final Map<String, String> BLOCKS = new HashMap<String, String>();
    static {
        BLOCKS.put("1380013", "北京市.北京");
        BLOCKS.put("1390411", "大连市.辽宁");
        BLOCKS.put("1391234", "上海市.上海");
        BLOCKS.put("1360200", "广州市.广东");
    }

    @Implementation
    protected String getLocation(String number) {
        return number == null || number.length() < 7 ? null : BLOCKS.get(number.substring(0, 7));
    }
}
