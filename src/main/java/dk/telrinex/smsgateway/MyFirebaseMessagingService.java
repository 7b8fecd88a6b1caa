/*
 * Handles Firebase data messages that drive an SMS gateway. onMessageReceived reads the action,
 * msisdn, msg and extra fields. Depending on the action, it sends an SMS, posts a notification, or
 * stores a keyword or URL through ServerUtilities. The out and notification actions are then
 * acknowledged by posting the message id to a receipt URL held in default shared preferences. Each
 * handled action is also prepended to a pipe-delimited log in those preferences, capped at
 * MAXITEMS entries.
 */
package dk.telrinex.smsgateway;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.telephony.SmsManager;
import android.util.Log;
import android.widget.Toast;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private NotificationManager mNotificationManager;
    /**
     * Built in the constructor without a Looper argument, so it is bound to the looper of the
     * thread that constructed the service. displayToast posts through it so the Toast is shown
     * from that thread rather than from the thread delivering the message.
     */
    Handler mMainThreadHandler = null;
    /**
     * Shared display name for every channel showNotification creates; only the channel id changes
     * from call to call.
     */
    static final String CHANNEL_NAME = "MY_CHANNEL_NAME3";

    public MyFirebaseMessagingService() {
        mMainThreadHandler = new Handler();
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        Log.i("sms4geeks", "Received message");
        Log.i("sms4geeks", "action=" + remoteMessage.getData().get("action"));
        Log.i("sms4geeks", "message=" + remoteMessage.getData().get("msg"));
        Log.i("sms4geeks", "extra=" + remoteMessage.getData().get("extra"));
        Log.i("sms4geeks", "msisdn=" + remoteMessage.getData().get("msisdn"));
        String action = remoteMessage.getData().get("action");
        String to = remoteMessage.getData().get("msisdn");
        String message = remoteMessage.getData().get("msg");
        String extra = remoteMessage.getData().get("extra");
        // A field missing from the data map shows up in the toast as the text null rather than
        // causing an exception.
        displayToast("" + action + " " + to + " " + message);
        // The constant is on the left of each equals, so a message with no action field falls
        // through every branch harmlessly. Only the out and notification actions send a receipt.
        if ("out".equals(action)) {
            sendSMS(to, message);
            log("SMS", "[" + to + "] " + message);
            sendReceipt(remoteMessage.getMessageId());
        }
        if ("notification".equals(action)) {
            showNotification(message, extra);
            log("Notification", "" + message + " -> " + extra);
            sendReceipt(remoteMessage.getMessageId());
        }

        if ("setkeyword".equals(action)) {
            Log.i("sms4geeks", "Saving keyword [" + message + "]");
            ServerUtilities.saveKeyword(this, message);
            log("Setkeyword", message);
        }
        if ("seturl".equals(action)) {
            Log.i("sms4geeks", "Saving url [" + message + "]");
            ServerUtilities.saveUrl(this, message);
            log("Seturl", message);
        }
        Log.i("sms4geeks", "The end");
    }

    /**
     * Posts id=<URL-encoded message id> to the receipt_url preference through PostData. An unset
     * or empty preference skips the post entirely, and the server's reply is only logged.
     */
    private void sendReceipt(String messageId) {
        String url = PreferenceManager.getDefaultSharedPreferences(getBaseContext())
                .getString("receipt_url", "");
        if (url.equals("")) {
            return;
        }
        Log.i("sms4geeks", "posting receipt to server: " + url);
        PostData postData = new PostData(new PostData.AsyncResponse() {
            @Override
            public void processFinish(String result) {
                Log.d("sms4geeks", "Post receipt result: " + result);
            }
        });
        postData.execute(url, "id=" + Uri.encode(messageId));
    }

    /**
     * Null or empty text writes nothing. Pipes are the entry separator, so any pipe inside the
     * text is replaced with a space first, keeping one call to one entry.
     */
    private void log(String action, String text) {
        if (text == null || text.equals("")) {
            return;
        }
        text = text.replaceAll("\\|", " ");
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        String logs = settings.getString("logs", "");
        SharedPreferences.Editor editor = settings.edit();
        // New entries go in front. For example, stored "A|B|" plus this entry gives "<date> [SMS]
        // x|A|B|", so the log is newest first.
        String newInput = (new Date()) + " [" + action + "] " + text + "|";
        String logsWithInput = newInput + logs;
        // Splitting and rejoining keeps only the first MAXITEMS pieces, dropping the oldest.
        // Trailing empty strings are discarded by split, so the closing pipe never counts as an
        // entry.
        String[] arr = logsWithInput.split("\\|");
        String toSave = "";
        for (int i = 0; i < arr.length; i++) {
            if (i < MAXITEMS)
                toSave = toSave + arr[i] + "|";
        }

        editor.putString("logs", toSave);
        // commit writes synchronously; its boolean result is ignored.
        editor.commit();
    }

    /**
     * Number of log entries kept by log.
     */
    protected static final int MAXITEMS = 100;

    private void showNotification(String message, String extra) {
        Map<String, String> extras = extract(extra);
        // Vibration is on only when the extra's value is exactly "true"; absent or any other value
        // means false.
        boolean vibrate = extras.get("vibrate") != null && extras.get("vibrate").equals("true");
        Log.d("sms4geeks", "vibrate [" + vibrate + "]");
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // On API 26 and above, a channel is created for each notification under a freshly drawn
        // random id. That channel has its sound removed and vibration off unless vibrate is set,
        // and the builder below is given the same id.
        String channelId = "CHANNEL_ID" + (int) (Math.random() * 100000);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {

            // Configure the notification channel.
            NotificationChannel notificationChannel =
                    new NotificationChannel(channelId, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);

            if (!vibrate)
                notificationChannel.setSound(null, null);
            notificationChannel.enableVibration(vibrate);
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.BLUE);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId);
        notificationBuilder.setAutoCancel(true)
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("SMS 4 Geeks")
                .setContentText(message)
                .setSmallIcon(R.drawable.ic_launcher);
        // Without vibrate, the sound is set to null and the vibration pattern to a single zero.
        // With vibrate, all system defaults apply.
        if (!vibrate) {
            notificationBuilder.setSound(null, AudioManager.STREAM_VOICE_CALL);
            notificationBuilder.setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND)
                    .setVibrate(new long[] {0L});
        } else {
            notificationBuilder.setDefaults(Notification.DEFAULT_ALL);
        }
        // An empty Intent is used by default. Only when showpopup is "true" and popup is non-empty
        // does tapping the notification open PopupActivity, carrying msg and popup as extras.
        Intent notificationIntent = new Intent();
        if (extras.get("showpopup") != null && extras.get("showpopup").equals("true") && extras.get("popup") != null &&
                !extras.get("popup").equals("")) {
            final String popup = extras.get("popup");
            Log.d("sms4geeks", popup);
            notificationIntent = new Intent(getApplicationContext(), PopupActivity.class);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            notificationIntent.putExtra("msg", message);
            notificationIntent.putExtra("popup", popup);
        }
        // Random values serve as the request code and notification id, so each call normally gets
        // its own PendingIntent and notification slot rather than replacing an earlier one.
        PendingIntent pIntent = PendingIntent.getActivity(getApplicationContext(), (int) (Math.random() * 100000),
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationBuilder.setContentIntent(pIntent);
        Notification noti = notificationBuilder.build();
        noti.flags = Notification.FLAG_AUTO_CANCEL;

        notificationManager.notify((int) (Math.random() * 100000), noti);

    }

    /**
     * Parses "key=value" pairs separated by pipes, splitting each at its first '='. For example,
     * "vibrate=true|popup=a=b" gives vibrate→true and popup→"a=b". A piece without '=' makes
     * indexOf return -1, so substring throws and the piece is skipped. A repeated key keeps its
     * last value, and null input yields an empty map.
     */
    private Map<String, String> extract(String str) {
        System.out.println(str);
        HashMap<String, String> map = new HashMap<String, String>();
        String[] arr = str == null ? new String[0] : str.split("\\|");
        for (String s : arr) {
            try {
                int first = s.indexOf("=");
                String key = s.substring(0, first);
                String value = s.substring(first + 1);
                map.put(key, value);
                System.out.println(key + " " + value);
            } catch (Exception e) {
                // Do nothing.
            }
        }
        return map;
    }

    private void sendSMS(String to, String message) {
        // Get the default instance of the SmsManager
        System.out.println("Sending SMS [" + to + "] [" + message + "]");
        SmsManager smsManager = SmsManager.getDefault();
        // Text that divideMessage splits into more than one part goes through sendLongSms.
        // Otherwise it is sent as a single message with no sent or delivery callbacks.
        if (smsManager.divideMessage(message).size() > 1) {
            Log.d("sms4geeks", "Sending long SMS");
            sendLongSms(to, message);
        } else {
            smsManager.sendTextMessage(to, // Recipients
                    null, // scAddress: default service centre
                    message, // message: the text body of the SMS
                    null, // sentIntent: none
                    null); // deliveryIntent: none
        }

        // Place SMS record in database
        ContentValues values = new ContentValues();
        values.put("address", to);
        values.put("body", message);
        ContentResolver contentResolver = getContentResolver();
        contentResolver.insert(Uri.parse("content://sms/sent"), values);
    }

    // ---sends an SMS message split into several parts---
    private int sendLongSms(String address, String fullMessage) {
        int msgCount = 0;
        SmsManager smsMgr = SmsManager.getDefault();
        ArrayList<String> parts = smsMgr.divideMessage(fullMessage);
        msgCount = parts.size();

        // One sent and one delivered PendingIntent is built per part. Each is a broadcast tagged
        // with the part index as msg_part and using that index as its request code, so the intents
        // for different parts stay distinct. The returned part count is not used by sendSMS.
        ArrayList<PendingIntent> sentPIs = new ArrayList<PendingIntent>(msgCount);
        ArrayList<PendingIntent> deliveredPIs = new ArrayList<PendingIntent>(msgCount);

        for (int j = 0; j < msgCount; j++) {
            Intent sentIntent = new Intent(ACTION_SMS_SENT).putExtra(EXTRA_MESSAGE_PART, j);
            sentPIs.add(PendingIntent.getBroadcast(this, j, sentIntent, PendingIntent.FLAG_ONE_SHOT));

            Intent deliveryIntent = new Intent(ACTION_SMS_DELIVERED).putExtra(EXTRA_MESSAGE_PART, j);
            deliveredPIs.add(PendingIntent.getBroadcast(this, j, deliveryIntent,
                    PendingIntent.FLAG_ONE_SHOT));
        }

        smsMgr.sendMultipartTextMessage(address, null, parts, sentPIs, deliveredPIs);
        return msgCount;
    }

    /**
     * Broadcast actions and extra key attached to each part's PendingIntent in sendLongSms.
     */
    private static final String ACTION_SMS_DELIVERED = "SMS_DELIVERED";
    private static final String EXTRA_MESSAGE_PART = "msg_part";
    private static final String ACTION_SMS_SENT = "SMS_SENT";

    private void displayToast(final String extra) {
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), extra, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Shows the gcm_deleted string, formatted with the count, through
     * CommonUtilities.displayMessage on the given context.
     */
    protected void onDeletedMessages(Context context, int total) {
        Log.i("sms4geeks", "Received deleted messages notification");
        CommonUtilities.displayMessage(context, getString(R.string.gcm_deleted, total));
    }

    /**
     * Logs the error id and shows it inside the gcm_error string.
     */
    public void onError(Context context, String errorId) {
        Log.i("sms4geeks", "Received error: " + errorId);
        CommonUtilities.displayMessage(context, getString(R.string.gcm_error, errorId));
    }

    /**
     * Logs and shows the error id through gcm_recoverable_error; the method always returns false.
     */
    protected boolean onRecoverableError(Context context, String errorId) {
        // log message
        Log.i("sms4geeks", "Received recoverable error: " + errorId);
        CommonUtilities.displayMessage(context, getString(R.string.gcm_recoverable_error,
                errorId));
        return false;
    }
}
