package com.welrerio.richmessage.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DraftCacheTest {

    @Test
    public void draftFlagIsKeptPerThread() {
        DraftCache.init(RuntimeEnvironment.getApplication());
        DraftCache cache = DraftCache.getInstance();

        cache.setDraftState(5, true);
        assertTrue(cache.hasDraft(5));
        assertFalse(cache.hasDraft(6));

        cache.setDraftState(5, false);
        assertFalse(cache.hasDraft(5));
    }
}
