/*
 * Robolectric tests that feed pushes built by PushRunner.message to
 * MyFirebaseMessagingService.onMessageReceived. They check the results: SMS sends and their
 * sent-box inserts, notification channels and tap intents, the popup dialog, the stored keyword
 * and receipt url, receipt posts to a local HTTP server, the bar-separated log and the error
 * broadcasts. Every push goes through push(), which waits for background posts and the main looper
 * before any assertion. The preferences and notification manager are taken from the same service
 * instance, so the tests read the state it writes.
 */
package dk.telrinex.smsgateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {

    private MyFirebaseMessagingService service;
    private SharedPreferences settings;
    private NotificationManager notifications;

    @Before
    public void setUp() {
        service = Robolectric.setupService(MyFirebaseMessagingService.class);
        settings = PreferenceManager.getDefaultSharedPreferences(service);
        notifications = service.getSystemService(NotificationManager.class);
    }

    private void push(String line) throws Exception {
        // Each push gets message id 7 unless its line carries an id= field.
        service.onMessageReceived(PushRunner.message(line, 7));
        PushRunner.settle();
    }

    private Notification notify(String extra) throws Exception {
        notifications.cancelAll();
        push("action=notification\tmsisdn=555\tmsg=Meeting\textra=" + extra);
        // Index 0 is this push's notification because cancelAll cleared earlier ones first.
        return shadowOf(notifications).getAllNotifications().get(0);
    }

    private static Intent tap(Notification notification) {
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    private void assertLogged(String entry) {
        // The log is one bar-separated string with the newest entry first, and each entry ends
        // with a space and then the entry text.
        assertTrue(settings.getString("logs", "").split("\\|")[0].endsWith(" " + entry));
    }

    @Test
    public void sendsSms() throws Exception {
        push("action=out\tmsisdn=555\tmsg=Hello");
        assertEquals("out 555 Hello", ShadowToast.getTextOfLatestToast());
        ShadowSmsManager.TextSmsParams sent = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("555 Hello", sent.getDestinationAddress() + " " + sent.getText());
        ShadowContentResolver.InsertStatement insert = shadowOf(service.getContentResolver()).getInsertStatements().get(0);
        assertEquals("content://sms/sent", insert.getUri().toString());
        assertEquals("555 Hello", insert.getContentValues().getAsString("address") + " "
                + insert.getContentValues().getAsString("body"));
        assertLogged("[SMS] [555] Hello");
    }

    @Test
    public void sendsLongSmsInPartsWithASentAndADeliveredIntentEach() throws Exception {
        // A string of 200 'x' characters is over the 160-character single-SMS limit for GSM 7-bit
        // text, so it must be sent as two parts.
        String text = new String(new char[200]).replace('\0', 'x');
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        // Clearing first makes the assertNull below prove that the long text never went through
        // the single-part send.
        sms.clearLastSentTextMessageParams();
        push("action=out\tmsisdn=555\tmsg=" + text);
        assertNull(sms.getLastSentTextMessageParams());
        ShadowSmsManager.TextMultipartParams sent = sms.getLastSentMultipartTextMessageParams();
        assertEquals(text, String.join("", sent.getParts()));
        assertEquals(2, sent.getParts().size());
        for (int part = 0; part < 2; part++) {
            // Each part carries its own sent and delivery PendingIntent, and each holds msg_part
            // equal to the part's index (0 or 1).
            assertEquals(part, shadowOf(sent.getSentIntents().get(part)).getSavedIntent().getIntExtra("msg_part", -1));
            assertEquals(part, shadowOf(sent.getDeliveryIntents().get(part)).getSavedIntent().getIntExtra("msg_part", -1));
        }
        // At 100 characters, a non-GSM character forces 16-bit encoding, whose single-message
        // limit is 70, so this text is split as well.
        text = text.substring(0, 100).replace('x', '\u0436');
        push("action=out\tmsisdn=555\tmsg=" + text);
        assertEquals(text, String.join("", sms.getLastSentMultipartTextMessageParams().getParts()));
    }

    @Test
    public void showsVibratingNotificationThatOpensThePopup() throws Exception {
        // The extra field holds bar-separated key=value options, and the log entry at 194 shows
        // them with the bars turned into spaces.
        Notification notification = notify("vibrate=true|showpopup=true|popup=Room 4");
        assertEquals("Meeting", notification.extras.getString(Notification.EXTRA_TEXT));
        assertTrue(notifications.getNotificationChannel(notification.getChannelId()).shouldVibrate());
        assertEquals(PopupActivity.class.getName(), tap(notification).getComponent().getClassName());
        assertLogged("[Notification] Meeting -> vibrate=true showpopup=true popup=Room 4");
    }

    @Test
    public void silentNotificationAndTapsThatOpenNothing() throws Exception {
        // showpopup with an empty popup text yields a tap intent with no component, and so does
        // popup text without showpopup (204).
        Notification notification = notify("showpopup=true|popup=");
        NotificationChannel channel = notifications.getNotificationChannel(notification.getChannelId());
        assertFalse(channel.shouldVibrate());
        assertNull(channel.getSound());
        assertNull(tap(notification).getComponent());
        assertNull(tap(notify("popup=Room 4")).getComponent());
        notifications.cancelAll();
        // A notification push with no extra and no msisdn also opens nothing when tapped.
        push("action=notification\tmsg=Meeting");
        assertNull(tap(shadowOf(notifications).getAllNotifications().get(0)).getComponent());
    }

    @Test
    public void popupShowsTheTextAndOkOrCancelClosesIt() throws Exception {
        Intent tap = tap(notify("showpopup=true|popup=Room 4"));
        // The popup is built from the same intent the notification would fire, and the dialog
        // shows msg as its title and the popup text as its message.
        Activity popup = Robolectric.buildActivity(PopupActivity.class, tap).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Meeting: Room 4", shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs whatever the click queued on the main looper before the finish check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(popup.isFinishing());
        // A second popup checks that cancelling, not only OK, finishes the activity.
        popup = Robolectric.buildActivity(PopupActivity.class, tap).setup().get();
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(popup.isFinishing());
    }

    @Test
    public void setsTheKeyword() throws Exception {
        push("action=setkeyword\tmsg=GEEK");
        assertEquals("GEEK", settings.getString("keyword", null));
        assertLogged("[Setkeyword] GEEK");
        // A push with no action leaves the stored keyword unchanged.
        push("msg=OTHER");
        assertEquals("GEEK", settings.getString("keyword", null));
    }

    @Test
    public void setsTheReceiptUrl() throws Exception {
        push("action=seturl\tmsg=http://localhost/receipt");
        assertEquals("http://localhost/receipt", settings.getString("receipt_url", null));
        assertLogged("[Seturl] http://localhost/receipt");
    }

    @Test
    public void postsReceiptsOnlyOnceAUrlIsSet() throws Exception {
        Queue<String> bodies = new ConcurrentLinkedQueue<>();
        // Port 0 lets the system pick a free port, which is read back for the url at 254.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            bodies.add(new String(exchange.getRequestBody().readAllBytes()));
            // The length of 2 matches the "ok" body written on the next line.
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("ok".getBytes());
            exchange.close();
        });
        server.start();
        try {
            // This send happens before any receipt url exists, so no body for id 1 is expected.
            push("id=1\taction=out\tmsisdn=555\tmsg=Hello");
            push("action=seturl\tmsg=http://127.0.0.1:" + server.getAddress().getPort() + "/receipt");
            push("id=2\taction=notification\tmsisdn=555\tmsg=Meeting\textra=");
            // Only the id=2 body is expected: polling again at 257 must find the queue empty.
            assertEquals("id=2", bodies.poll());
            assertNull(bodies.poll());
            // The reply text the server sent shows up in the app's log under the tag sms4geeks.
            assertTrue(ShadowLog.getLogsForTag("sms4geeks").stream().anyMatch(log -> log.msg.equals("Post receipt result: ok")));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void logKeepsTheNewestMaxItemsWithoutBarsOrEmptyTexts() throws Exception {
        // Pushes MAXITEMS + 1 keywords (k0 to kMAXITEMS), and the k100 check at 275 holds only
        // when MAXITEMS is 100.
        for (int i = 0; i <= MyFirebaseMessagingService.MAXITEMS; i++) {
            push("action=setkeyword\tmsg=k" + i);
        }
        // A bar inside a message is stored as a space, so the entry stays one item and reads "a
        // b".
        push("action=setkeyword\tmsg=a|b");
        String logs = settings.getString("logs", "");
        // An empty message adds no log entry, so the stored log must stay the same.
        push("action=setkeyword\tmsg=");
        assertEquals(logs, settings.getString("logs", ""));
        String[] entries = logs.split("\\|");
        assertEquals(MyFirebaseMessagingService.MAXITEMS, entries.length);
        assertTrue(entries[0].endsWith("] a b") && entries[1].endsWith("] k100"));
    }

    @Test
    public void errorHandlersBroadcastTheirMessage() {
        service.onDeletedMessages(service, 3);
        service.onError(service, "E1");
        // onRecoverableError returns false after it broadcasts.
        assertFalse(service.onRecoverableError(service, "E2"));
        List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        String[] expected = {service.getString(R.string.gcm_deleted, 3), service.getString(R.string.gcm_error, "E1"),
                service.getString(R.string.gcm_recoverable_error, "E2")};
        // The three broadcasts must arrive in call order, each with DISPLAY_MESSAGE_ACTION and its
        // formatted string resource.
        for (int i = 0; i < 3; i++) {
            assertEquals(CommonUtilities.DISPLAY_MESSAGE_ACTION, broadcasts.get(i).getAction());
            assertEquals(expected[i], broadcasts.get(i).getStringExtra(CommonUtilities.EXTRA_MESSAGE));
        }
    }
}
