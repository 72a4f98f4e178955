package com.welrerio.search.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.welrerio.search.adapt.SearchQuery;

import org.junit.Test;

import java.util.Arrays;

public class QueryProcesserTest {

    @Test
    public void clausesStayAndFreeTextIsEscaped() throws Exception {
        SearchQuery q = QueryProcesser.parseQuery("type:message folder_id:1 mime:(a b) Hello a+b(");
        assertTrue(q.hasTypeClause());
        assertEquals("type:message mime:(a b) Hello a\\+b\\( ", q.queryString());
        assertFalse(QueryProcesser.parseQuery("hello").hasTypeClause());
        assertEquals(Arrays.asList("hello", "北京"), QueryProcesser.extractKeywords("mime:(a b) Hello 北京 !!! ，。"));
    }
}
