// Stand-in for the phone's SMS service: Robolectric's device has no SIM, so SmsManager.divideMessage
// refuses to split. This shadow gives SmsManager a subscription; the framework's own code then
// splits the text. Sending is still recorded by Robolectric's ShadowSmsManager.
package dk.telrinex.smsgateway;

import android.telephony.SmsManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSmsManager;

@Implements(SmsManager.class)
public class ShadowSubscribedSmsManager extends ShadowSmsManager {

    @Implementation
    protected int getSubscriptionId() {
        return 1;
    }
}
