package com.welrerio.richmessage.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Telephony;
import android.view.View;
import android.widget.TextView;

import com.welrerio.host.TelephonyProvider;
import com.welrerio.richmessage.R;
import com.welrerio.richmessage.mms.pdu.EncodedStringValue;
import com.welrerio.richmessage.mms.pdu.NotificationInd;
import com.welrerio.richmessage.mms.pdu.PduBody;
import com.welrerio.richmessage.mms.pdu.PduPart;
import com.welrerio.richmessage.mms.pdu.PduPersister;
import com.welrerio.richmessage.mms.pdu.RetrieveConf;
import com.welrerio.richmessage.providers.PduForSummary;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class MmsActivityTest {
    private final Application mApp = RuntimeEnvironment.getApplication();

    static PduPart part(String type, String location, byte[] data) {
        PduPart part = new PduPart();
        part.setContentType(type.getBytes());
        part.setContentLocation(location.getBytes());
        part.setData(data);
        return part;
    }

    /** A received MMS of one slide (a picture above its text), as the device's store keeps it. */
    static Uri receivedMms(Application app, String from, String text) throws Exception {
        PduBody body = new PduBody();
        body.addPart(part("application/smil", "smil.xml", ("<smil><head><layout>"
                + "<region id=\"Image\" top=\"0\" left=\"0\" width=\"100%\" height=\"50%\"/>"
                + "<region id=\"Text\" top=\"240\" left=\"0\" width=\"100%\" height=\"50%\"/>"
                + "</layout></head><body><par dur=\"5000ms\"><img src=\"pic.png\" region=\"Image\"/>"
                + "<text src=\"text_0.txt\" region=\"Text\"/></par></body></smil>").getBytes()));
        body.addPart(part("image/png", "pic.png", new byte[] { (byte) 0x89, 'P', 'N', 'G' }));
        body.addPart(part("text/plain", "text_0.txt", text.getBytes()));
        RetrieveConf conf = new RetrieveConf();
        conf.setFrom(new EncodedStringValue(from));
        conf.setSubject(new EncodedStringValue("Trip"));
        conf.setBody(body);
        PduPersister persister = PduPersister.getPduPersister(app);
        Uri uri = persister.persist(conf, Telephony.Mms.Inbox.CONTENT_URI);
        // retrieved, as TransactionService marks it
        ContentValues retrieved = new ContentValues();
        retrieved.put("st", 134);
        app.getContentResolver().update(uri, retrieved, null, null);
        new PduForSummary(app).insertSummary(uri, persister.load(uri));
        return uri;
    }

    static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 200 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(true, done.call());
    }

    /**
     * A tap on an MMS in the inbox shows its slide; reply and forward start the composer, the
     * menu's play opens the slideshow of it and its attachments item their list.
     */
    @Test
    public void inboxTapShowsTheSlidesAndItsActionsWork() throws Exception {
        TelephonyProvider.install();
        SmsActivityTest.clearSummary(mApp);
        receivedMms(mApp, "+15550001", "on the beach");

        Intent open = SmsActivityTest.tapFirstInInbox(mApp);
        assertEquals(MmsActivity.class.getName(), SmsActivityTest.resolve(open));

        final MmsActivity activity = Robolectric.buildActivity(MmsActivity.class, open).setup().get();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ((TextView) activity.findViewById(R.id.name)).getText().length() > 0
                        && activity.findViewById(R.id.static_view_text_part_bottom) != null;
            }
        });
        assertEquals("+15550001", ((TextView) activity.findViewById(R.id.name)).getText().toString());
        assertEquals("on the beach", ((TextView) activity.findViewById(
                R.id.static_view_text_part_bottom)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.static_view_image_part).getVisibility());

        activity.findViewById(R.id.bottom_button_1).performClick();
        Intent reply = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.intent.action.MMS_REPLY_ACTION", reply.getAction());
        assertEquals(ComposeMessageActivity.class.getName(), SmsActivityTest.resolve(reply));
        activity.findViewById(R.id.bottom_button_2).performClick();
        Intent forward = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.intent.action.MMS_FORWARD_ACTION", forward.getAction());
        assertEquals(ComposeMessageActivity.class.getName(), SmsActivityTest.resolve(forward));
        RoboMenu menu = new RoboMenu(activity);
        activity.onPrepareOptionsMenu(menu);
        activity.onOptionsItemSelected(menu.findItem(3));
        assertEquals(AttachmentListActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        activity.onOptionsItemSelected(menu.findItem(0));
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(SlideshowActivity.class.getName(), play.getComponent().getClassName());
        SlideshowActivity slideshow = Robolectric.buildActivity(SlideshowActivity.class, play)
                .setup().get();
        SlideView slide = (SlideView) slideshow.findViewById(R.id.slide_view);
        assertEquals("on the beach", ((TextView) slide.getChildAt(2)).getText().toString());
    }

    /** A tap on an MMS not downloaded yet closes the screen it opens, which has no slide to show. */
    @Test
    public void notDownloadedMmsClosesItsScreen() throws Exception {
        TelephonyProvider.install();
        SmsActivityTest.clearSummary(mApp);
        NotificationInd ind = new NotificationInd();
        ind.setFrom(new EncodedStringValue("+15550002"));
        ind.setMessageSize(2000);
        ind.setExpiry(System.currentTimeMillis() / 1000L + 3600);
        ind.setContentLocation("http://127.0.0.1/1".getBytes());
        PduPersister persister = PduPersister.getPduPersister(mApp);
        Uri uri = persister.persist(ind, Telephony.Mms.Inbox.CONTENT_URI);
        new PduForSummary(mApp).insertSummary(uri, persister.load(uri));

        Intent open = SmsActivityTest.tapFirstInInbox(mApp);
        assertEquals(MmsActivity.class.getName(), SmsActivityTest.resolve(open));
        final MmsActivity activity = Robolectric.buildActivity(MmsActivity.class, open).setup().get();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return activity.isFinishing();
            }
        });
    }
}
