package com.welrerio.richmessage.xmessage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.welrerio.richmessage.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ImAttachmentActivityTest {

    /** Send copies the picked photo to an IM file and hands back its path and type. */
    @Test
    public void sendReturnsTheCopiedPhoto() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File photo = new File(app.getFilesDir(), "picked.jpg");
        FileOutputStream out = new FileOutputStream(photo);
        out.write(new byte[] { 1, 2, 3, 4, 5 });
        out.close();
        Activity activity = Robolectric.buildActivity(ImAttachmentActivity.class,
                new Intent(ImAttachmentActivity.GET_PHOTO_ACTION, Uri.fromFile(photo))).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));

        activity.findViewById(R.id.bottom_button_2).performClick();
        ShadowActivity shadow = shadowOf(activity);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        String path = shadow.getResultIntent().getStringExtra(ImAttachmentActivity.PATH);
        assertTrue(new File(Uri.parse(path).getPath()).length() == 5);
        assertEquals("image/jpeg", shadow.getResultIntent().getStringExtra(ImAttachmentActivity.MIMETYPE));
    }
}
