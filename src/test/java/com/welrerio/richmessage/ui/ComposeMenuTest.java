package com.welrerio.richmessage.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.welrerio.host.MmscServer;
import com.welrerio.host.TelephonyProvider;
import com.welrerio.richmessage.R;
import com.welrerio.richmessage.map.GoogleMapActivity;
import com.welrerio.richmessage.mms.pdu.PduBody;
import com.welrerio.richmessage.mms.pdu.PduHeaders;
import com.welrerio.richmessage.mms.pdu.SendReq;
import com.welrerio.richmessage.providers.SyncDataManagerTest;
import com.welrerio.richmessage.transaction.TransactionService;
import com.welrerio.richmessage.util.DummyApnSettings;

import host.contacts.ContactsFixture;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ComposeMenuTest {
    private static final byte[] SOUND = "#!AMR\n sound of the clip".getBytes();

    private final Application mApp = RuntimeEnvironment.getApplication();
    private MmscServer mMmsc;
    private byte[] mPicture;

    @Before
    public void setUp() throws Exception {
        TelephonyProvider.install();
        mMmsc = new MmscServer(mApp);
        PreferenceManager.getDefaultSharedPreferences(mApp).edit()
                .putString(DummyApnSettings.KEY_SERVICE_CENTER, mMmsc.url()).commit();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        mPicture = png.toByteArray();
    }

    @After
    public void tearDown() {
        mMmsc.stop();
    }

    private ComposeMessageActivity compose() {
        return Robolectric.buildActivity(ComposeMessageActivity.class, new Intent(mApp,
                ComposeMessageActivity.class).putExtra("address", "13800138000")).setup().get();
    }

    /** The MENU key opens the compose menu; the item is tapped on its page, or on its submenu. */
    static void tap(Activity activity, int itemId) {
        Application app = RuntimeEnvironment.getApplication();
        PopupWindow menu = shadowOf(app).getLatestPopupWindow();
        if (menu == null || !menu.isShowing()) {
            activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN,
                    KeyEvent.KEYCODE_MENU));
            menu = shadowOf(app).getLatestPopupWindow();
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(tap((ViewGroup) menu.getContentView(), itemId));
    }

    private static boolean tap(ViewGroup group, int itemId) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof GridView && child.isShown()) {
                GridView grid = (GridView) child;
                for (int p = 0; p < grid.getAdapter().getCount(); p++) {
                    Object item = grid.getAdapter().getItem(p);
                    if (item instanceof MenuItem && ((MenuItem) item).getItemId() == itemId) {
                        return grid.performItemClick(grid.getAdapter().getView(p, null, grid), p, 0);
                    }
                }
            } else if (child instanceof ViewGroup && tap((ViewGroup) child, itemId)) {
                return true;
            }
        }
        return false;
    }

    /** The picker the item started gives back this uri. */
    private void pick(Activity activity, Uri uri) {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(uri));
    }

    private Uri file(String name, byte[] data) throws Exception {
        File file = new File(mApp.getCacheDir(), name);
        FileOutputStream out = new FileOutputStream(file);
        out.write(data);
        out.close();
        return Uri.fromFile(file);
    }

    /** Picks "after" (1) or "before" (0) in the dialog that adds a slide, or a text position. */
    private static void choose(int position) {
        ListView list = ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView();
        list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
    }

    /** A picture with the text on page 1, a sound and a contact card beside the slides, a
     * subject and a delivery report: the MMSC gets them all, and the message lands in the sent
     * box. */
    @Test
    public void mmsComposedThroughTheMenuReachesTheMmscWithEveryPart() throws Exception {
        long contact = ContactsFixture.add(ContactsFixture.setUp(), null, null, "San", "Zhang",
                "13700137001");
        ComposeMessageActivity activity = compose();
        ((EditText) activity.findViewById(R.id.embedded_text_editor)).setText("the view");
        tap(activity, R.id.compose_add_picture);
        pick(activity, file("view.png", mPicture));
        tap(activity, R.id.compose_add_page);
        choose(1);
        tap(activity, R.id.compose_add_audio);
        pick(activity, file("wind.amr", SOUND));
        tap(activity, R.id.compose_add_vcard);
        pick(activity, Uri.parse("content://com.android.contacts/contacts/lookup/" + contact + "/"
                + contact));
        tap(activity, R.id.compose_manage_subject);
        ((EditText) activity.findViewById(R.id.subject)).setText("Trip");
        tap(activity, R.id.compose_delivery_report);
        assertEquals("Slide 2/2, view.png, wind.amr, San Zhang.vcf",
                ((TextView) activity.findViewById(R.id.attachment_list)).getText().toString());

        activity.findViewById(R.id.send_button).performClick();
        runTransactionService();
        waitForSentBox();

        SendReq req = (SendReq) mMmsc.received().get(0);
        assertEquals("13800138000", req.getTo()[0].getString());
        assertEquals("Trip", req.getSubject().getString());
        assertEquals(PduHeaders.VALUE_YES, req.getDeliveryReport());
        PduBody body = req.getBody();
        String smil = new String(body.getPart(0).getData());
        assertEquals(2, smil.split("<par ").length - 1);
        assertArrayEquals(mPicture, body.getPartByContentLocation("view.png").getData());
        assertArrayEquals(SOUND, body.getPartByContentLocation("wind.amr").getData());
        assertTrue(new String(body.getPartByContentLocation("San Zhang.vcf").getData())
                .contains("TEL;CELL:13700137001"));
        assertTrue(!smil.contains("vcf"));
    }

    /** An MMS to two recipients stays in the history once the monitor has put its sent row in
     * their thread again. */
    @Test
    public void mmsToTwoRecipientsStaysInTheHistoryOnceSent() throws Exception {
        SyncDataManagerTest.dropMonitor();
        ComposeMessageActivity activity = Robolectric.buildActivity(ComposeMessageActivity.class,
                new Intent(mApp, ComposeMessageActivity.class).putExtra("is_compose_mode", true))
                .setup().get();
        ((EditText) activity.findViewById(R.id.recipients_editor))
                .setText("13800138000, 13900139000");
        tap(activity, R.id.compose_add_picture);
        pick(activity, file("view.png", mPicture));
        activity.findViewById(R.id.send_button).performClick();
        runTransactionService();
        waitForSentBox();

        SyncDataManagerTest.waitForSummary("msg_box = 2 AND type = 1").close();
        // the monitor may pass over it again (its row out and in) before it settles
        ListView history = (ListView) activity.findViewById(R.id.history);
        for (int i = 0; i < 150 && history.getAdapter().getCount() != 1; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, history.getAdapter().getCount());
    }

    private void waitForSentBox() throws Exception {
        int box = 0;
        for (int i = 0; i < 200 && box != 2; i++) {
            Thread.sleep(20);
            Cursor c = mApp.getContentResolver().query(Uri.parse("content://mms"),
                    new String[] { "msg_box" }, null, null, null);
            box = c.moveToFirst() ? c.getInt(0) : 0;
            c.close();
        }
        assertEquals(2, box);
    }

    private void runTransactionService() throws Exception {
        for (Intent i; (i = shadowOf(mApp).getNextStartedService()) != null;) {
            if (TransactionService.class.getName().equals(i.getComponent().getClassName())) {
                Robolectric.buildService(TransactionService.class, i).create().startCommand(0, 1);
            }
        }
        for (int i = 0; i < 200 && mMmsc.received().isEmpty(); i++) {
            Thread.sleep(50);
        }
    }

    /** The map, in its send mode, gives the place to the text. */
    @Test
    public void locationFromTheMapGoesIntoTheText() {
        PackageInfo services = new PackageInfo();
        services.packageName = "com.google.android.gms";
        shadowOf(mApp.getPackageManager()).installPackage(services);
        ComposeMessageActivity activity = compose();
        tap(activity, R.id.compose_add_location);
        ShadowActivity.IntentForResult map = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(GoogleMapActivity.class.getName(), map.intent.getComponent().getClassName());
        String place = "[Bund, https://maps.google.com/maps?ll=31.25,121.5"
                + "&spn=0.00716,0.009645&oq=j&t=m&z=15&hl=en]";
        shadowOf(activity).receiveResult(map.intent, Activity.RESULT_OK, new Intent()
                .putExtra(GoogleMapActivity.TYPE, GoogleMapActivity.TEXT_LOCATON)
                .putExtra(GoogleMapActivity.LOCATION, place));
        assertEquals(place, ((EditText) activity.findViewById(R.id.embedded_text_editor))
                .getText().toString());
    }

    /** The preview plays the slides as composed: the picture's slide, then the text's. */
    @Test
    public void previewPlaysTheComposedSlides() throws Exception {
        ComposeMessageActivity activity = compose();
        tap(activity, R.id.compose_add_picture);
        pick(activity, file("view.png", mPicture));
        tap(activity, R.id.compose_add_page);
        choose(1);
        ((EditText) activity.findViewById(R.id.embedded_text_editor)).setText("second page");
        tap(activity, R.id.compose_preview);

        ShadowActivity.IntentForResult preview = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(SlideshowActivity.class.getName(),
                preview.intent.getComponent().getClassName());
        assertEquals("preview", preview.intent.getStringExtra("mode"));
        SlideshowActivity player = Robolectric.buildActivity(SlideshowActivity.class,
                preview.intent).setup().get();
        assertEquals("Slide:1/2", player.getTitle().toString());
        player.findViewById(R.id.next_slide).performClick();
        assertEquals("Slide:2/2", player.getTitle().toString());
    }

    /** A draft opened again keeps what it held when what it became cannot be stored: here the
     * picture added to it is gone from the device before the screen is left. */
    @Test
    public void draftThatCannotBeStoredAgainStaysAsItWas() throws Exception {
        Intent open = new Intent(mApp, ComposeMessageActivity.class)
                .putExtra("address", "13800138000");
        ActivityController<ComposeMessageActivity> compose =
                Robolectric.buildActivity(ComposeMessageActivity.class, open).setup();
        tap(compose.get(), R.id.compose_manage_subject);
        ((EditText) compose.get().findViewById(R.id.subject)).setText("Trip");
        compose.pause().stop().destroy();

        compose = Robolectric.buildActivity(ComposeMessageActivity.class, open).setup();
        tap(compose.get(), R.id.compose_add_picture);
        Uri picture = file("view.png", mPicture);
        pick(compose.get(), picture);
        new File(picture.getPath()).delete();
        compose.pause().stop().destroy();

        compose = Robolectric.buildActivity(ComposeMessageActivity.class, open).setup();
        assertEquals("Trip", ((EditText) compose.get().findViewById(R.id.subject))
                .getText().toString());
    }

    /** A picture that would take the message past its size limit is refused. */
    @Test
    public void mediaPastTheSizeLimitIsRefused() throws Exception {
        ComposeMessageActivity activity = compose();
        tap(activity, R.id.compose_add_audio);
        pick(activity, file("long.amr", new byte[MessageUtils.MESSAGE_SIZE_LIMIT * 1024 + 1]));
        assertEquals(activity.getString(R.string.exceed_message_size_limitation),
                ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, activity.findViewById(R.id.attachment_list).getVisibility());
    }
}
