package com.lenovo.ssww.smartstorage.ui.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;

import com.lenovo.ssww.smartstorage.Host;
import com.lenovo.ssww.smartstorage.R;
import com.lenovo.ssww.smartstorage.db.SharedPreferencesHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class VerifyPinCodeActivityTest {
    private static final String PIN = "246810";

    /** With a PIN set on the device, the main screen asks for it; the right PIN goes back to main. */
    @Test
    public void mainAsksForThePinAndTheRightPinPasses() throws Exception {
        Host.startWithDevice().setDevicePin(Host.SN, PIN);
        Host.signIn();
        VerifyPinCodeActivity verify = Host.next(VerifyPinCodeActivity.class);
        Host.run(1000);

        enter(verify, PIN);
        Host.until("back to main", verify::isFinishing, 10000);
    }

    /** Short input is not sent; wrong PINs are counted and the fifth locks the screen for five
     * minutes, also on a screen opened after a restart; after five minutes it opens again, also on
     * the locked screen left open, where one more wrong PIN then does not lock it. */
    @Test
    public void fiveWrongPinsLockFiveMinutes() throws Exception {
        Host.startWithDevice().setDevicePin(Host.SN, PIN);
        Host.signIn();
        VerifyPinCodeActivity verify = Host.next(VerifyPinCodeActivity.class);
        Host.run(1000);
        TextView tips = verify.findViewById(R.id.tips_error_msg);

        enter(verify, "1234");
        assertEquals(verify.getString(R.string.tip_content_limit), tips.getText().toString());
        for (int i = 1; i <= 5; i++) {
            assertTrue(verify.findViewById(R.id.btn_pin_confirm).isClickable());
            enter(verify, "000000");
            Host.until("wrong PIN " + i, () -> verify.getString(R.string.error_access_pvt).equals(tips.getText().toString()), 10000);
        }
        assertFalse(verify.findViewById(R.id.btn_pin_confirm).isClickable());
        assertFalse(verify.isFinishing());

        VerifyPinCodeActivity again = Robolectric.buildActivity(VerifyPinCodeActivity.class).setup().get();
        assertFalse(again.findViewById(R.id.btn_pin_confirm).isClickable());

        long lockedAt = SharedPreferencesHelper.get("pinCodeClock", 0L);
        SharedPreferencesHelper.put("pinCodeClock", lockedAt - 5 * 60 * 1000);
        again = Robolectric.buildActivity(VerifyPinCodeActivity.class).setup().get();
        assertTrue(again.findViewById(R.id.btn_pin_confirm).isClickable());

        ShadowLooper.idleMainLooper(5, TimeUnit.MINUTES);
        assertTrue(verify.findViewById(R.id.btn_pin_confirm).isClickable());
        enter(verify, "000000");
        Host.until("wrong PIN after the lock", () -> verify.getString(R.string.error_access_pvt).equals(tips.getText().toString()), 10000);
        assertTrue(verify.findViewById(R.id.btn_pin_confirm).isClickable());
    }

    private static void enter(VerifyPinCodeActivity verify, String pin) {
        ((EditText) verify.findViewById(R.id.pin_code_edit)).setText(pin);
        verify.findViewById(R.id.btn_pin_confirm).performClick();
    }
}
