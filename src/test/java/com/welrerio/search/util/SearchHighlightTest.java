package com.welrerio.search.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Arrays;

public class SearchHighlightTest {

    private static final String TEXT = "Reminder for everyone: the project meeting is in Beijing tomorrow, 北京天安门 at nine";

    @Test
    public void fragmentStartsShortlyBeforeTheKeyword() {
        String analyzed = SearchHighlight.getBestFragmentsForUi(Arrays.asList("", TEXT), Arrays.asList("beijing"), 5, 0);
        assertEquals("...s in Beijing tomorrow, 北京天安门 at nine", analyzed);

        String plain = SearchHighlight.getBestFragmentsForUi(Arrays.asList(TEXT), Arrays.asList("天安门"), 5, 1);
        assertEquals("...w, 北京天安门 at nine", plain);
    }

    @Test
    public void noMatchGivesTheContentOrNothing() {
        assertEquals(TEXT, SearchHighlight.getBestFragmentsForUi(Arrays.asList(TEXT), Arrays.asList("上海"), 5, 0));
        assertEquals("", SearchHighlight.getBestFragmentsForUi(Arrays.asList(TEXT), Arrays.<String> asList(), 5, 1));
    }
}
