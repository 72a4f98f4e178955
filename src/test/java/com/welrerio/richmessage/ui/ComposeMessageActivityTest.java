package com.welrerio.richmessage.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.CompletionInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;

import com.welrerio.host.TelephonyProvider;
import com.welrerio.qsc.provider.QDatabaseHelper;
import com.welrerio.qsc.provider.QProvider;
import com.welrerio.qsc.service.QService;
import com.welrerio.qsc.service.SettingMgr;
import com.welrerio.richmessage.R;
import com.welrerio.richmessage.model.ImageModel;
import com.welrerio.richmessage.model.SlideshowModel;
import com.welrerio.richmessage.mms.pdu.EncodedStringValue;
import com.welrerio.richmessage.mms.pdu.PduBody;
import com.welrerio.richmessage.mms.pdu.PduPart;
import com.welrerio.richmessage.mms.pdu.PduPersister;
import com.welrerio.richmessage.mms.pdu.SendReq;
import com.welrerio.richmessage.providers.MmsSmsDatabaseHelper;
import com.welrerio.richmessage.providers.PduForSummary;
import com.welrerio.richmessage.providers.TelephonyConstant;
import com.welrerio.richmessage.transaction.MessageStatusReceiver;
import com.welrerio.richmessage.transaction.MmsSystemEventReceiver;
import com.welrerio.richmessage.transaction.SmsReceiverService;
import com.welrerio.richmessage.ui.highlight.T9Header;
import com.welrerio.richmessage.util.DraftCache;
import com.welrerio.richmessage.xmessage.walkietalkie.Walkietalkie;

import host.contacts.ContactsFixture;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSmsManager;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ComposeMessageActivityTest {
    private final Application mApp = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        TelephonyProvider.install();
        // the default SmsManager outlives a test: an earlier test's last sent SMS is dropped
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
        android.database.sqlite.SQLiteDatabase db =
                MmsSmsDatabaseHelper.getInstance(mApp).getWritableDatabase();
        for (String table : new String[] { "message_summary", "threads", "canonical_addresses" }) {
            db.delete(table, null, null);
        }
    }

    private String query(Uri uri, String column) {
        Cursor c = mApp.getContentResolver().query(uri, new String[] { column }, null, null, null);
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    /** An SMS "hello" received from 13800138000; the id of its thread. */
    private long received() {
        android.content.ContentValues in = new android.content.ContentValues();
        in.put("address", "13800138000");
        in.put("body", "hello");
        mApp.getContentResolver().insert(TelephonyConstant.Sms.Inbox.CONTENT_URI, in);
        return Long.parseLong(query(TelephonyConstant.MessageSummary.CONTENT_URI, "thread_id"));
    }

    private static void waitFor(java.util.concurrent.Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 200 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(true, done.call());
    }

    /** Opening a thread lists its messages as bubbles, the message's text in each. */
    @Test
    public void threadMessagesAreListedAsBubbles() throws Exception {
        long thread = received();

        Intent open = new Intent(mApp, ComposeMessageActivity.class).putExtra("thread_id", thread);
        Activity activity = Robolectric.buildActivity(ComposeMessageActivity.class, open).setup().get();
        android.widget.ListView history = (android.widget.ListView) activity.findViewById(R.id.history);
        assertEquals(1, history.getAdapter().getCount());
        android.view.View row = history.getAdapter().getView(0, null, history);
        assertEquals("hello", ((android.widget.TextView) row.findViewById(R.id.text_content))
                .getText().toString());
    }

    /** A reply typed in the conversation is queued, sent through SmsManager, moved to the sent
     * box, and marked delivered by its status report. */
    @Test
    public void replyIsSentThroughSmsManagerAndMarkedDelivered() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(mApp).edit()
                .putBoolean("pref_key_sms_delivery_reports", true).commit();
        long thread = received();

        Intent open = new Intent(mApp, ComposeMessageActivity.class).putExtra("thread_id", thread);
        Activity activity = Robolectric.buildActivity(ComposeMessageActivity.class, open).setup().get();
        assertEquals("13800138000",
                ((EditText) activity.findViewById(R.id.recipients_editor)).getText().toString());
        ((EditText) activity.findViewById(R.id.embedded_text_editor)).setText("on my way");
        activity.findViewById(R.id.send_button).performClick();

        // the sender's thread queues the row and asks SmsReceiver to send; the receiver starts
        // the sending service
        final ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        runSender();
        waitFor(() -> sms.getLastSentTextMessageParams() != null);
        ShadowSmsManager.TextSmsParams params = sms.getLastSentTextMessageParams();
        assertEquals("13800138000", params.getDestinationAddress());
        assertEquals("on my way", params.getText());

        // the radio reports the part sent
        Intent sent = shadowOf(params.getSentIntent()).getSavedIntent();
        Uri row = sent.getData();
        assertEquals("4", query(row, "type"));
        mApp.sendOrderedBroadcast(sent, null, null, null, Activity.RESULT_OK, null, null);
        shadowOf(Looper.getMainLooper()).idle();
        runSender();
        waitFor(() -> "2".equals(query(row, "type")));

        // and the delivery report: an SMS-STATUS-REPORT whose status is "received"
        Intent delivered = shadowOf(params.getDeliveryIntent()).getSavedIntent();
        assertEquals(MessageStatusReceiver.class.getName(), delivered.getComponent().getClassName());
        delivered.putExtra("pdu", statusReport(0)).putExtra("format", "3gpp");
        mApp.sendBroadcast(delivered);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("0", query(row, "status"));
        assertNotNull(ContentUris.parseId(row));
    }

    /** A long reply whose first part the radio fails to send stays in the failed box when its
     * last part goes out. */
    @Test
    public void longReplyWithAFailedPartIsNotMarkedSent() throws Exception {
        shadowOf(SmsManager.getDefault()).clearLastSentMultipartTextMessageParams();
        long thread = received();
        Intent open = new Intent(mApp, ComposeMessageActivity.class).putExtra("thread_id", thread);
        Activity activity = Robolectric.buildActivity(ComposeMessageActivity.class, open).setup().get();
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 20; i++) {
            text.append("on my way ");
        }
        ((EditText) activity.findViewById(R.id.embedded_text_editor)).setText(text);
        activity.findViewById(R.id.send_button).performClick();

        final ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        runSender();
        waitFor(() -> sms.getLastSentMultipartTextMessageParams() != null);
        java.util.List<android.app.PendingIntent> parts =
                sms.getLastSentMultipartTextMessageParams().getSentIntents();
        Intent first = shadowOf(parts.get(0)).getSavedIntent();
        Uri row = first.getData();
        mApp.sendOrderedBroadcast(first, null, null, null, SmsManager.RESULT_ERROR_GENERIC_FAILURE,
                null, null);
        shadowOf(Looper.getMainLooper()).idle();
        runSender();
        waitFor(() -> "5".equals(query(row, "type")));

        Intent last = shadowOf(parts.get(parts.size() - 1)).getSavedIntent();
        mApp.sendOrderedBroadcast(last, null, null, null, Activity.RESULT_OK, null, null);
        shadowOf(Looper.getMainLooper()).idle();
        final SmsReceiverService sender = runSender();
        waitFor(() -> shadowOf(sender).isStoppedBySelf());
        assertEquals("5", query(row, "type"));
    }

    /** Typing a contact's pinyin initials suggests it, highlighted, with its number's location;
     * the one picked gets the message. */
    @Test
    public void suggestedContactIsPickedAndGetsTheMessage() throws Exception {
        resetQuickSearch();
        Robolectric.setupContentProvider(QProvider.class, T9Header.QSC_AUTHORITY);
        long id = ContactsFixture.add(ContactsFixture.setUp(), null, null, "\u5f20\u4e09", null,
                "13904110000");
        // as the data monitor tells the quick search of the new contact
        mApp.sendBroadcast(new Intent("com.welrerio.richmessage.SQLITE_CHANGE").putExtra("value",
                "/data/data/com.android.providers.contacts/databases/contacts2.db$raw_contacts$"
                        + id + "-18$23"));
        shadowOf(Looper.getMainLooper()).idle();
        Intent start = null;
        for (Intent next; (next = shadowOf(mApp).getNextStartedService()) != null; ) {
            if (QService.class.getName().equals(next.getComponent().getClassName())) {
                start = next;
            }
        }
        Robolectric.buildService(QService.class, start).create().startCommand(0, 1);
        for (int i = 0; i < 300 && query(T9Header.buildNameSearchUri("zs"), "name") == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
            Thread.sleep(20);
        }

        // with the number-location plug-in installed, as the system tells of the new package
        new MmsSystemEventReceiver().onReceive(mApp, new Intent(Intent.ACTION_PACKAGE_ADDED,
                Uri.parse("package:com.welrerio.richmessage.plugin.location")));
        shadowOf(Looper.getMainLooper()).idle();

        Activity activity = Robolectric.buildActivity(ComposeMessageActivity.class,
                new Intent(mApp, ComposeMessageActivity.class).putExtra("is_compose_mode", true))
                .setup().get();
        MultiAutoCompleteTextView to =
                (MultiAutoCompleteTextView) activity.findViewById(R.id.recipients_editor);
        // the initials typed at the cursor, as the keyboard types them
        to.setSelection(0);
        to.getText().insert(0, "zs");
        waitFor(() -> to.getAdapter().getCount() == 1);
        View row = to.getAdapter().getView(0, null, (ViewGroup) to.getParent());
        TextView name = (TextView) row.findViewById(R.id.name);
        assertEquals("\u5f20\u4e09", name.getText().toString());
        assertEquals("\u8fbd\u5b81\u00b7\u5927\u8fde",
                ((TextView) row.findViewById(R.id.location)).getText().toString());
        assertTrue(((Spanned) name.getText()).getSpans(0, 2, ForegroundColorSpan.class).length > 0);

        // the suggestion list shows, and the contact is taken from it
        to.showDropDown();
        to.onCommitCompletion(new CompletionInfo(0, 0, null));
        assertEquals("\u5f20\u4e09<13904110000>,", to.getText().toString());
        ((EditText) activity.findViewById(R.id.embedded_text_editor)).setText("lunch?");
        activity.findViewById(R.id.send_button).performClick();
        assertEquals("13904110000", query(TelephonyConstant.Sms.CONTENT_URI, "address"));
        resetQuickSearch();
    }

    /** The quick search's index and services outlive a test: each use starts them afresh. */
    private static void resetQuickSearch() throws Exception {
        for (Class<?> c : new Class<?>[] { QService.class, SettingMgr.class, QDatabaseHelper.class }) {
            for (java.lang.reflect.Field f : c.getDeclaredFields()) {
                if (f.getType() == c) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
    }

    /** Text left in a thread is kept as its draft (type 3 in the device's store, box 3 in the
     * summary), and the conversation list opens the thread with it. */
    @Test
    public void draftSavedOnLeavingReopensFromTheList() throws Exception {
        long thread = received();
        ActivityController<ComposeMessageActivity> compose = Robolectric.buildActivity(
                ComposeMessageActivity.class, new Intent(mApp, ComposeMessageActivity.class)
                        .putExtra("thread_id", thread)).setup();
        ((EditText) compose.get().findViewById(R.id.embedded_text_editor)).setText("at 8?");
        compose.get().onBackPressed();
        compose.pause().stop().destroy();

        Cursor draft = mApp.getContentResolver().query(TelephonyConstant.Sms.CONTENT_URI,
                new String[] { "_id" }, "type = 3 AND body = 'at 8?'", null, null);
        assertTrue(draft.moveToFirst());
        assertEquals("3", query(Uri.withAppendedPath(TelephonyConstant.MessageSummary.SMS_CONTENT_URI,
                draft.getString(0)), "msg_box"));
        draft.close();
        assertTrue(DraftCache.getInstance().hasDraft(thread));

        MessageListSwitcher main = Robolectric.buildActivity(MessageListSwitcher.class,
                new Intent(mApp, MessageListSwitcher.class)).setup().get();
        waitFor(() -> ((MessageFragmentConversation) main.getFragmentManager()
                .findFragmentByTag("fragment_message_list")).getListAdapter() != null);
        ListView threads = ((MessageFragmentConversation) main.getFragmentManager()
                .findFragmentByTag("fragment_message_list")).getListView();
        waitFor(() -> threads.getAdapter().getCount() == 1);
        threads.performItemClick(null, 0, threads.getAdapter().getItemId(0));
        compose = Robolectric.buildActivity(ComposeMessageActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        EditText text = (EditText) compose.get().findViewById(R.id.embedded_text_editor);
        assertEquals("at 8?", text.getText().toString());
        assertEquals(1, ((ListView) compose.get().findViewById(R.id.history)).getAdapter().getCount());

        // emptied, the draft is dropped
        text.setText("");
        compose.pause().stop();
        assertEquals(null, query(TelephonyConstant.Sms.CONTENT_URI.buildUpon()
                .appendPath("draft").build(), "body"));
        assertEquals(false, DraftCache.getInstance().hasDraft(thread));
    }

    /** A message to two recipients shows in the history of their thread. */
    @Test
    public void groupSendShowsInTheHistory() {
        Activity activity = Robolectric.buildActivity(ComposeMessageActivity.class,
                new Intent(mApp, ComposeMessageActivity.class).putExtra("is_compose_mode", true))
                .setup().get();
        ((EditText) activity.findViewById(R.id.recipients_editor))
                .setText("13800138000, 13900139000");
        ((EditText) activity.findViewById(R.id.embedded_text_editor)).setText("hi all");
        activity.findViewById(R.id.send_button).performClick();

        ListView history = (ListView) activity.findViewById(R.id.history);
        assertEquals(1, history.getAdapter().getCount());
        assertEquals("hi all", ((TextView) history.getAdapter().getView(0, null, history)
                .findViewById(R.id.text_content)).getText().toString());
    }

    /** A voice clip that ImDownloadService has fetched from the recipient waits for a tap on its
     * bubble while "play voice messages at once" is off, and plays at once while it is on. */
    @Test
    public void receivedVoiceClipPlaysAtOnceOnlyWithAutoPlayOn() throws Exception {
        File clip = new File(mApp.getCacheDir(), "clip.3gp");
        // an AMR header and 50 empty frames
        java.nio.file.Files.write(clip.toPath(), Arrays.copyOf("#!AMR\n".getBytes(), 6 + 13 * 50));
        android.content.ContentValues in = new android.content.ContentValues();
        in.put("address", "13800138000");
        in.put("mimetype", "audio/ptt");
        in.put("file_uri", Uri.fromFile(clip).toString());
        in.put("sr_stat", 134);
        Uri im = mApp.getContentResolver().insert(TelephonyConstant.IM.Inbox.CONTENT_URI, in);
        PreferenceManager.getDefaultSharedPreferences(mApp).edit()
                .putBoolean(IPSettingsActivity.IM_VOICE_AUTO_PLAY, false).commit();
        Activity activity = Robolectric.buildActivity(ComposeMessageActivity.class,
                new Intent(mApp, ComposeMessageActivity.class).putExtra("address", "13800138000"))
                .setup().get();
        Intent fetched = new Intent(Walkietalkie.PLAY_WT).putExtra("id", im.getLastPathSegment())
                .putExtra("fromuser", "13800138000");
        mApp.sendBroadcast(fetched);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(!Walkietalkie.sIsPlayingAudio);
        ListView history = (ListView) activity.findViewById(R.id.history);
        history.performItemClick(history.getAdapter().getView(0, null, history), 0, 0);
        assertTrue(Walkietalkie.sIsPlayingAudio);
        Walkietalkie.stopAudio();

        PreferenceManager.getDefaultSharedPreferences(mApp).edit()
                .putBoolean(IPSettingsActivity.IM_VOICE_AUTO_PLAY, true).commit();
        mApp.sendBroadcast(fetched);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Walkietalkie.sIsPlayingAudio);
        // the player outlives the test
        Walkietalkie.stopAudio();
    }

    /** The contacts button opens the picker with the recipients checked and takes its choice. */
    @Test
    public void contactsButtonTakesThePickersChoice() {
        Activity activity = Robolectric.buildActivity(ComposeMessageActivity.class,
                new Intent(mApp, ComposeMessageActivity.class).putExtra("address", "13800138000"))
                .setup().get();
        activity.findViewById(R.id.recipients_picker).performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult pick =
                shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.welrerio.richmessage.action.SINGLE_PICK_CONTACTS", pick.intent.getAction());
        assertEquals("13800138000",
                pick.intent.getStringArrayExtra(ContactsMultiPickActivity.EXTRA_SELECTED)[0]);
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra(
                ContactsMultiPickActivity.EXTRA_NUMBERS, new String[] { "13800138000", "13900139000" }));
        assertEquals("13800138000,13900139000", ((EditText) activity
                .findViewById(R.id.recipients_editor)).getText().toString());
    }

    /** A horizontal fling over a new message offers the recent conversations. */
    @Test
    public void flingOffersRecentConversations() throws Exception {
        received();
        Activity activity = Robolectric.buildActivity(ComposeMessageActivity.class,
                new Intent(mApp, ComposeMessageActivity.class).putExtra("is_compose_mode", true))
                .setup().get();
        long t = android.os.SystemClock.uptimeMillis();
        for (int i = 0; i <= 4; i++) {
            activity.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 10 * i,
                    i == 0 ? 0 : i == 4 ? 1 : 2, 700 - 150 * i, 300, 0));
        }
        android.app.Dialog recent = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(recent instanceof RecentRecipientsDialog);
        assertEquals("13800138000", ((TextView) recent.findViewById(R.id.button0)
                .findViewById(R.id.recent_recipient_name)).getText().toString());
    }

    /** Tapping an MMS bubble opens the message in MmsActivity. */
    @Test
    public void tapOnMmsBubbleOpensIt() throws Exception {
        Uri mms = mmsUri(storeMms());
        long thread = Long.parseLong(query(TelephonyConstant.MessageSummary.CONTENT_URI, "thread_id"));
        Activity activity = Robolectric.buildActivity(ComposeMessageActivity.class,
                new Intent(mApp, ComposeMessageActivity.class).putExtra("thread_id", thread))
                .setup().get();
        ListView history = (ListView) activity.findViewById(R.id.history);
        history.performItemClick(history.getAdapter().getView(0, null, history), 0, 0);
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(MmsActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(mms, open.getData());
    }

    /** An MMS opened for editing, and one forwarded, come with their subject, text and image,
     * and are sent with them. */
    @Test
    public void editedAndForwardedMmsKeepTheirParts() throws Exception {
        Uri mms = mmsUri(storeMms());
        // as MmsActivity's edit
        Activity edit = Robolectric.buildActivity(ComposeActivity.class, new Intent(
                Intent.ACTION_EDIT, mms, mApp, ComposeActivity.class).putExtra("msg_type", 1)
                .putExtra("address", "13800138000")).setup().get();
        assertEquals("Photo", ((EditText) edit.findViewById(R.id.subject)).getText().toString());
        assertEquals("look", ((EditText) edit.findViewById(R.id.embedded_text_editor))
                .getText().toString());
        assertEquals("photo.png", ((TextView) edit.findViewById(R.id.attachment_list))
                .getText().toString());
        edit.findViewById(R.id.send_button).performClick();
        assertEquals("13800138000 Photo look 8", outboxMms());

        Activity forward = Robolectric.buildActivity(ComposeMessageActivity.class, new Intent(
                ComposeMessageActivity.MMS_FORWARD_ACTION, mms, mApp, ComposeMessageActivity.class))
                .setup().get();
        EditText to = (EditText) forward.findViewById(R.id.recipients_editor);
        assertEquals("", to.getText().toString());
        to.setText("13900139000");
        forward.findViewById(R.id.send_button).performClick();
        assertEquals("13900139000 Photo look 8", outboxMms());
    }

    /** A forwarded MMS passes its forward-locked picture and sound on as the locked messages
     * they came in, a card that its SMIL names only through a ref beside them, and a picture
     * that its SMIL names by Content-ID on its slide. */
    @Test
    public void forwardedMmsPassesEachPartOnAsItCame() throws Exception {
        byte[] picture = ("--b1\r\nContent-Type: image/png\r\n\r\n" + new String(IMAGE,
                "iso-8859-1") + "\r\n--b1--\r\n").getBytes("iso-8859-1");
        byte[] sound = "--b1\r\nContent-Type: audio/amr\r\n\r\n#!AMR\n\r\n--b1--\r\n".getBytes();
        SendReq req = new SendReq();
        req.setTo(new EncodedStringValue[] { new EncodedStringValue("13800138000") });
        PduBody body = new PduBody();
        body.addPart(part("application/smil", "smil.xml", ("<smil><body><par><img src=\"lock.dm\"/>"
                + "<audio src=\"tune.dm\"/><ref src=\"Li.vcf\"/></par><par><img src=\"cid:view\"/>"
                + "</par></body></smil>").getBytes()));
        body.addPart(part("application/vnd.oma.drm.message", "lock.dm", picture));
        body.addPart(part("application/vnd.oma.drm.message", "tune.dm", sound));
        body.addPart(part("text/x-vcard", "Li.vcf", "BEGIN:VCARD\r\nFN:Li\r\nEND:VCARD\r\n".getBytes()));
        body.addPart(part("image/png", "view.png", IMAGE));
        body.getPart(4).setContentId("<view>".getBytes());
        req.setBody(body);
        Uri mms = mmsUri(new PduForSummary(mApp).insert(TelephonyConstant.Mms.Sent.CONTENT_URI, req));

        Activity forward = Robolectric.buildActivity(ComposeMessageActivity.class, new Intent(
                ComposeMessageActivity.MMS_FORWARD_ACTION, mms, mApp, ComposeMessageActivity.class))
                .setup().get();
        ((EditText) forward.findViewById(R.id.recipients_editor)).setText("13900139000");
        forward.findViewById(R.id.send_button).performClick();

        PduBody sent = outbox().getBody();
        for (String name : new String[] { "lock.dm", "tune.dm", "Li.vcf" }) {
            PduPart part = sent.getPartByContentLocation(name);
            java.io.InputStream in = mApp.getContentResolver().openInputStream(part.getDataUri());
            assertEquals(new String(body.getPartByContentLocation(name).getContentType()) + " "
                    + new String(body.getPartByContentLocation(name).getData(), "iso-8859-1"),
                    new String(part.getContentType()) + " " + new String(in.readAllBytes(),
                    "iso-8859-1"));
            in.close();
        }
        assertTrue(SlideshowModel.createFromPduBody(mApp, sent).get(1).get(0) instanceof ImageModel);
    }

    private static Uri mmsUri(Uri stored) {
        return ContentUris.withAppendedId(TelephonyConstant.Mms.CONTENT_URI, ContentUris.parseId(stored));
    }

    /** An MMS sent to 13800138000 with the subject "Photo", the text "look" and an image. */
    private Uri storeMms() throws Exception {
        SendReq req = new SendReq();
        req.setTo(new EncodedStringValue[] { new EncodedStringValue("13800138000") });
        req.setSubject(new EncodedStringValue("Photo"));
        req.setDate(System.currentTimeMillis() / 1000L);
        PduBody body = new PduBody();
        body.addPart(part("text/plain", "text_0.txt", "look".getBytes()));
        body.addPart(part("image/png", "photo.png", IMAGE));
        req.setBody(body);
        return new PduForSummary(mApp).insert(TelephonyConstant.Mms.Sent.CONTENT_URI, req);
    }

    private static final byte[] IMAGE = { (byte) 0x89, 'P', 'N', 'G', 0, 1, 2, 3 };

    private static PduPart part(String type, String name, byte[] data) {
        PduPart part = new PduPart();
        part.setContentType(type.getBytes());
        part.setContentLocation(name.getBytes());
        part.setContentId(name.getBytes());
        part.setData(data);
        return part;
    }

    /** The newest MMS of the outbox: its recipient, subject, text and the size of its image. */
    private String outboxMms() throws Exception {
        SendReq req = outbox();
        StringBuilder sb = new StringBuilder(req.getTo()[0].getString() + " "
                + req.getSubject().getString());
        for (int i = 0; i < req.getBody().getPartsNum(); i++) {
            PduPart part = req.getBody().getPart(i);
            String type = new String(part.getContentType());
            if (type.equals("text/plain")) {
                sb.append(" ").append(new String(part.getData()));
            } else if (type.equals("image/png")) {
                java.io.InputStream in = mApp.getContentResolver().openInputStream(part.getDataUri());
                sb.append(" ").append(in.readAllBytes().length);
                in.close();
            }
        }
        return sb.toString();
    }

    /** The newest MMS of the outbox. */
    private SendReq outbox() throws Exception {
        Cursor c = mApp.getContentResolver().query(Uri.parse("content://mms/outbox"),
                new String[] { "_id" }, null, null, "_id DESC");
        assertTrue(c.moveToFirst());
        SendReq req = (SendReq) PduPersister.getPduPersister(mApp).load(
                Uri.parse("content://mms/" + c.getLong(0)));
        c.close();
        return req;
    }

    /** Runs the SMS sending service with the next intent started for it. */
    private SmsReceiverService runSender() throws Exception {
        final Intent[] send = new Intent[1];
        waitFor(() -> {
            Intent next;
            while (send[0] == null && (next = shadowOf(mApp).getNextStartedService()) != null) {
                if (SmsReceiverService.class.getName().equals(next.getComponent().getClassName())) {
                    send[0] = next;
                }
            }
            return send[0] != null;
        });
        return Robolectric.buildService(SmsReceiverService.class, send[0]).create()
                .startCommand(0, 1).get();
    }

    /** A GSM SMS-STATUS-REPORT pdu with the given TP-Status. */
    static byte[] statusReport(int status) {
        return new byte[] { 0x00, // no service centre address
                0x06, // SMS-STATUS-REPORT
                0x01, // message reference
                0x0b, (byte) 0x91, 0x31, 0x08, 0x31, 0x08, 0x00, (byte) 0xf0, // 13800138000
                0x62, 0x21, 0x61, 0x21, 0x43, 0x65, 0x00, // service centre time stamp
                0x62, 0x21, 0x61, 0x21, 0x43, 0x65, 0x00, // discharge time
                (byte) status };
    }
}
