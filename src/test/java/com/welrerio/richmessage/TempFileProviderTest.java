package com.welrerio.richmessage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TempFileProviderTest {

    /** A camera writes its capture through the scrap uri; the capture then gets its own name. */
    @Test
    public void captureWrittenToTheScrapUriIsRenamed() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        OutputStream out = context.getContentResolver().openOutputStream(TempFileProvider.SCRAP_CONTENT_URI);
        out.write(new byte[] { 1, 2, 3 });
        out.close();

        Uri uri = TempFileProvider.renameScrapFile(".jpg", "capture", context);

        File file = new File(uri.getPath());
        assertEquals("capture.jpg", file.getName());
        assertTrue(file.exists());
        FileInputStream in = new FileInputStream(file);
        assertEquals(3, in.available());
        in.close();
        // The scrap file was taken: nothing is left to rename.
        assertNull(TempFileProvider.renameScrapFile(".jpg", null, context));
    }
}
