/*
 * Tests the PIN screen and when the app asks for it. Digits reach PassCodeView as key events. On
 * the first run PinActivity stores the typed PIN and finishes. Later, a wrong PIN sets the view's
 * error flag and keeps the screen, back moves the task to the background without finishing, and
 * the right PIN finishes. The second test sends main to the background for set times under
 * MyApplication.pinLockDelay and checks whether PinActivity was started. comeBack and pinStarted
 * share Robolectric's queue of started activities, which pinStarted empties on every call.
 */
package chat.blackout.app;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.TextView;

import chat.blackout.app.activities.PinActivity;
import chat.blackout.app.service.MyApplication;
import chat.blackout.app.utils.PinUtils;

import in.arjsna.passcodeview.PassCodeView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PinTest {
    @After
    public void tearDown() {
        AppHost.reset();
    }

    @Test
    public void createUnlockWrongPinAndBack() {
        Activity create = AppHost.launch(new Intent(AppHost.app(), PinActivity.class));
        assertEquals(create.getString(R.string.create_pin), caption(create));
        type(create, "4821");
        // The created PIN is stored as the int 4821 under "pin" in default preferences.
        assertEquals(4821, PreferenceManager.getDefaultSharedPreferences(AppHost.app()).getInt("pin", -1));
        assertTrue(create.isFinishing());

        Activity unlock = AppHost.launch(new Intent(AppHost.app(), PinActivity.class));
        assertEquals(unlock.getString(R.string.enter_pin), caption(unlock));
        type(unlock, "1111");
        PassCodeView view = unlock.findViewById(R.id.pass_code_view);
        assertFalse(unlock.isFinishing());
        assertTrue(view.isEnabled());
        // The view keeps its error flag in a field, read here by reflection; it is true after the
        // wrong entry.
        assertTrue((Boolean) ReflectionHelpers.getField(view, "error"));
        // A wrong entry leaves the stored PIN unchanged.
        assertEquals(4821, PreferenceManager.getDefaultSharedPreferences(AppHost.app()).getInt("pin", -1));

        unlock.onBackPressed();
        assertTrue(shadowOf(unlock).isTaskMovedToBack());
        assertFalse(unlock.isFinishing());

        type(unlock, "4821");
        assertTrue(unlock.isFinishing());
    }

    @Test
    public void askedOnReturnAfterDelayOnly() {
        Activity main = AppHost.startApp("pin-" + System.nanoTime());
        // pinStarted empties the queue, so every later check sees only activities started since
        // the previous one.
        assertNull("a cold start never asks", pinStarted());

        // With a 15 s delay, 1 s away stays under it and 16 s away goes over it.
        MyApplication.pinLockDelay = 15000;
        assertNull("1 s away, delay 15 s", comeBack(main, 1000));

        MyApplication.pinLockDelay = 15000;
        assertNotNull("16 s away, delay 15 s", comeBack(main, 16000));

        // The next two returns show that disablePinCode skips the lock for one return only.
        PinUtils.disablePinCode(main);
        assertNull("disabled for this return", comeBack(main, 1000));
        assertNotNull("only for one return", comeBack(main, 1000));
    }

    /**
     * Closes finished activities (the splash) as the system would, sends main to the background,
     * lets ms pass and brings main back; returns the PinActivity intent if the lock asked.
     */
    private static Intent comeBack(Activity main, long ms) {
        for (ActivityController<? extends Activity> c : AppHost.controllers) {
            if (c.get().isFinishing() && !c.get().isDestroyed()) {
                c.pause().stop().destroy();
            }
        }
        // Main is paused and stopped, and the time away passes on Robolectric's clock, so the
        // delay is measured there.
        AppHost.controller(main).pause().stop();
        AppHost.run(ms);
        // Restart then resume is the lifecycle path from stopped back to the front, where the lock
        // decides whether to ask.
        AppHost.controller(main).restart().resume();
        return pinStarted();
    }

    private static Intent pinStarted() {
        Intent found = null;
        Intent next;
        // The whole queue is drained and the last PinActivity intent is kept; other starts are
        // dropped.
        while ((next = shadowOf(AppHost.app()).getNextStartedActivity()) != null) {
            if (next.getComponent() != null && next.getComponent().getClassName().equals(PinActivity.class.getName())) {
                found = next;
            }
        }
        return found;
    }

    private static String caption(Activity pin) {
        return ((TextView) pin.findViewById(R.id.pin_caption_view)).getText().toString();
    }

    private static void type(Activity pin, String digits) {
        PassCodeView view = pin.findViewById(R.id.pass_code_view);
        for (char c : digits.toCharArray()) {
            // Digit keycodes are consecutive, so '4' maps to KEYCODE_0 + 4, which is KEYCODE_4;
            // only the characters 0 to 9 map to digit keys.
            view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_0 + c - '0'));
        }
    }
}
