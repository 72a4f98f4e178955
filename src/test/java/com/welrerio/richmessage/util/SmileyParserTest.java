package com.welrerio.richmessage.util;

import static org.junit.Assert.assertEquals;

import android.text.Spanned;
import android.text.style.ImageSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SmileyParserTest {

    @Test
    public void smileyCodesBecomeImageSpans() {
        SmileyParser.init(RuntimeEnvironment.getApplication());
        SmileyParser parser = SmileyParser.getInstance();

        Spanned text = parser.addSmileySpans("hi :-) and [kiss]");
        ImageSpan[] spans = text.getSpans(0, text.length(), ImageSpan.class);
        assertEquals(2, spans.length);
        assertEquals(3, text.getSpanStart(spans[0]));
        assertEquals(6, text.getSpanEnd(spans[0]));
        assertEquals(17, parser.getMatcherEndPosition());
        assertEquals(-1, parser.getMatcherStartPosition("no smiley here"));
    }
}
