/*
 * Shows the popup text from a notification's intent as the message of an alert dialog. The msg
 * extra becomes the dialog title when it is non-empty. The activity closes when the dialog is
 * confirmed or cancelled.
 */
package dk.telrinex.smsgateway;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;

public class PopupActivity extends Activity {
    private Context context = this;
    int counter = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String title = getIntent().getStringExtra("msg");
        final String popup = getIntent().getStringExtra("popup");
        counter++;
        Log.d("sms4geeks", counter + " " + popup);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(popup)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        finish();
                    }
                });
        // A null or empty msg leaves the dialog without a title.
        if (title != null && !title.equals("")) {
            builder.setTitle(title);
        }
        // Back-press or an outside tap cancels the dialog. Finishing here, as in the OK handler,
        // keeps a bare activity from staying on screen.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                finish();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }
}
