package com.welrerio.richmessage.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.widget.EditText;

import com.welrerio.richmessage.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SmallScreensTest {

    /** A new password opens the box; later only the same password does. */
    @Test
    public void securityBoxPasswordIsSetThenChecked() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SecurityBoxEntrance a = Robolectric.setupActivity(SecurityBoxEntrance.class);
        ((EditText) a.findViewById(R.id.password1)).setText("1234");
        ((EditText) a.findViewById(R.id.password2)).setText("1234");
        a.findViewById(R.id.confirm).performClick();
        assertEquals(SecurityBox.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        for (int i = 0; i < 100 && com.welrerio.richmessage.mms.util.MD5Manager.getMD5(app, "secbox_psw") == null; i++) {
            Thread.sleep(10);
        }

        SecurityBoxEntrance b = Robolectric.setupActivity(SecurityBoxEntrance.class);
        assertEquals(View.VISIBLE, b.findViewById(R.id.password).getVisibility());
        ((EditText) b.findViewById(R.id.password)).setText("9999");
        b.findViewById(R.id.yes).performClick();
        assertEquals(app.getString(R.string.password_wrong), ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(app).getNextStartedActivity());
        ((EditText) b.findViewById(R.id.password)).setText("1234");
        b.findViewById(R.id.yes).performClick();
        assertEquals(SecurityBox.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /** The wizard pages three views by its dots; leaving it marks it shown. */
    @Test
    public void welcomeWizardPagesAndMarksItselfShown() {
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<ImSettingWizard> c = Robolectric.buildActivity(ImSettingWizard.class).setup();
        ImSettingWizard a = c.get();
        ViewPager pager = (ViewPager) a.findViewById(R.id.viewpager);
        assertEquals(3, pager.getAdapter().getCount());
        a.findViewById(R.id.dot_3).performClick();
        assertEquals(2, pager.getCurrentItem());
        assertFalse(a.findViewById(R.id.dot_3).isEnabled());
        a.findViewById(R.id.start).performClick();
        assertTrue(a.isFinishing());
        c.pause().stop().destroy();
        assertTrue(app.getSharedPreferences(ImSettingWizard.IM_SETTING_WIZARD, 0)
                .getBoolean(ImSettingWizard.IM_SETTING_WIZARD, false));
    }

    /** The subject keeps only what fits its byte limit. */
    @Test
    public void subjectFilterCapsBytes() {
        SubjectLengthFilter f = new SubjectLengthFilter(RuntimeEnvironment.getApplication(), 10);
        SpannableStringBuilder dest = new SpannableStringBuilder("abcdef");
        assertEquals("ghij", f.filter("ghijkl", 0, 6, dest, 6, 6).toString());
        assertEquals("", f.filter("x", 0, 1, new SpannableStringBuilder("0123456789"), 10, 10).toString());
    }

    /** With no recorder the meter draws its lowest level at the bottom. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void vuMeterDrawsLowestLevelWhenIdle() {
        VUMeter m = new VUMeter(RuntimeEnvironment.getApplication());
        m.measure(View.MeasureSpec.makeMeasureSpec(20, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY));
        m.layout(0, 0, 20, 40);
        Bitmap bmp = Bitmap.createBitmap(20, 40, Bitmap.Config.ARGB_8888);
        m.draw(new Canvas(bmp));
        Bitmap amp1 = android.graphics.BitmapFactory.decodeResource(
                RuntimeEnvironment.getApplication().getResources(), R.drawable.voice_amp1);
        assertEquals(amp1.getPixel(0, 0), bmp.getPixel(0, 39));
        assertEquals(0, bmp.getPixel(0, 0));
    }
}
