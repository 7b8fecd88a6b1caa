/*
 * Turns tab-separated lines into RemoteMessages and waits until their effects are complete, for
 * both the unit tests and a file-driven run. run() sends each line of the file to the service,
 * calls settle(), and then prints what that push caused: a toast, single or multipart SMS, new
 * content inserts and new notifications with their popups. After each push it prints the keyword
 * and receipt url. It clears SMS records and tracks earlier inserts and notifications, so each
 * push reports only what it did itself.
 */
package dk.telrinex.smsgateway;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;

/**
 * The start: plays the push service's part under Robolectric. Each line of the file named by -Dpushes is
 * one push, tab-separated key=value fields (id, action, msisdn, msg, extra); what the app did is printed.
 * mvn -q test -Dtest=PushRunner -Dpushes=pushes.txt
 */
@RunWith(RobolectricTestRunner.class)
public class PushRunner {

    /** The push of one line; a line without id gets its line number. */
    static RemoteMessage message(String line, int number) {
        // The number, as text, is the default message id, and an id= field replaces it.
        RemoteMessage.Builder builder = new RemoteMessage.Builder("gateway").setMessageId("" + number);
        for (String field : line.split("\t")) {
            // Only the first '=' splits a field, so "msg=a=b" stores "a=b". A field with no '='
            // (an empty line too) makes substring throw.
            int first = field.indexOf('=');
            if (field.startsWith("id="))
                builder.setMessageId(field.substring(3));
            else
                builder.addData(field.substring(0, first), field.substring(first + 1));
        }
        return builder.build();
    }

    /** Lets the receipt posts (AsyncTask's serial executor), then the main looper, finish. */
    static void settle() throws Exception {
        // The serial executor runs tasks one at a time in order, so this no-op task finishes only
        // after every receipt post queued before it. Idling the main looper then runs their
        // onPostExecute callbacks.
        FutureTask<Void> posted = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(posted);
        posted.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void run() throws Exception {
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        List<ShadowContentResolver.InsertStatement> inserts = shadowOf(service.getContentResolver()).getInsertStatements();
        List<Notification> shown = new ArrayList<>();
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(service);
        List<String> lines = Files.readAllLines(Paths.get(System.getProperty("pushes")));
        for (int n = 1; n <= lines.size(); n++) {
            // The insert count taken before the push limits printing to this push's inserts.
            int inserted = inserts.size();
            System.out.println("push " + n + ": " + lines.get(n - 1).replace('\t', ' '));
            service.onMessageReceived(message(lines.get(n - 1), n));
            settle();
            System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
            ShadowSmsManager.TextSmsParams text = sms.getLastSentTextMessageParams();
            ShadowSmsManager.TextMultipartParams parts = sms.getLastSentMultipartTextMessageParams();
            if (text != null)
                System.out.println("  sms to " + text.getDestinationAddress() + ": " + text.getText());
            if (parts != null)
                System.out.println("  sms to " + parts.getDestinationAddress() + " in parts: " + parts.getParts());
            // Clearing both SMS records lets the null checks on the next push show whether that
            // push sent anything.
            sms.clearLastSentTextMessageParams();
            sms.clearLastSentMultipartTextMessageParams();
            for (ShadowContentResolver.InsertStatement insert : inserts.subList(inserted, inserts.size()))
                System.out.println("  insert into " + insert.getUri() + ": " + insert.getContentValues());
            List<Notification> all = shadowOf(service.getSystemService(NotificationManager.class)).getAllNotifications();
            // Dropping the notifications printed for earlier pushes leaves only the ones this push
            // added.
            all.removeAll(shown);
            shown.addAll(all);
            for (Notification notification : all) {
                Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
                System.out.println("  notification: " + notification.extras.get(Notification.EXTRA_TITLE) + ": "
                        + notification.extras.get(Notification.EXTRA_TEXT) + "; a tap opens "
                        + (tap.getComponent() == null ? "nothing" : tap.getComponent().getShortClassName()));
                // A popup is built and printed only when the tap intent names a component.
                if (tap.getComponent() != null) {
                    Robolectric.buildActivity(PopupActivity.class, tap).setup();
                    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                    System.out.println("  popup: " + shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage());
                }
            }
            System.out.println("  keyword=" + settings.getString("keyword", null)
                    + " receipt_url=" + settings.getString("receipt_url", null));
        }
        // Each bar-separated log entry is printed on its own indented line.
        System.out.println("logs:\n  " + settings.getString("logs", "").replace("|", "\n  "));
    }
}
