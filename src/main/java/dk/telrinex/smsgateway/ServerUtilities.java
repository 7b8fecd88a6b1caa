package dk.telrinex.smsgateway;

import android.content.Context;
import android.preference.PreferenceManager;

public final class ServerUtilities {

    /**
     * Keeps the keyword that the server sent.
     */
    static void saveKeyword(Context context, String keyword) {
        save(context, "keyword", keyword);
    }

    /**
     * Keeps the url that receipts are posted to.
     */
    static void saveUrl(Context context, String url) {
        save(context, "receipt_url", url);
    }

    private static void save(Context context, String key, String value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).commit();
    }
}
