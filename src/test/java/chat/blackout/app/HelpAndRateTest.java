/*
 * Drives the app through AppHost to check the help dialog and the rate prompt. One test opens help
 * from the main screen, reads its version label and closes it with the negative button. The other
 * moves the stored install date in the "RateThisApp" preferences back and relaunches main,
 * checking that the prompt waits until both launch count and age are high enough. The helpers
 * share that preference file and Robolectric's record of the latest AlertDialog, and tearDown
 * resets AppHost so nothing carries into the next test.
 */
package chat.blackout.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import chat.blackout.app.activities.MainActivity;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HelpAndRateTest {
    @After
    public void tearDown() {
        AppHost.reset();
    }

    @Test
    public void helpTabShowsVersionAndCloseRemovesIt() {
        FragmentActivity main = (FragmentActivity) AppHost.startApp("help-" + System.nanoTime());
        main.findViewById(R.id.button_help).performClick();
        // The click only queues the fragment transaction; running the looper lets the help
        // DialogFragment attach before it is looked up by tag.
        AppHost.run(100);

        DialogFragment help = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("help");
        Dialog dialog = help.getDialog();
        assertTrue(dialog.isShowing());
        assertEquals("v 1.0.7", ((TextView) dialog.findViewById(R.id.app_version)).getText().toString());

        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppHost.run(100);
        // A null lookup shows that the close button removed the fragment, not just hid its dialog.
        assertNull(main.getSupportFragmentManager().findFragmentByTag("help"));
    }

    @Test
    public void ratePromptNeedsSevenLaunchesAndFiveDays() {
        AppHost.startApp("rate-" + System.nanoTime());
        assertNull("no prompt on the first start", ratePrompt());

        SharedPreferences prefs = AppHost.app().getSharedPreferences("RateThisApp", 0);
        long installed = prefs.getLong("rta_install_date", -1);
        assertTrue(installed > 0);

        // Each age call sets the date relative to the first recorded value, not the previous one,
        // so the sequence here makes the install 6, then 4, then 6 days old.
        age(prefs, installed, 6);
        // The first start was launch 1, so launches 2 to 6 bring the count to 6.
        for (int launch = 2; launch <= 6; launch++) {
            launchMain();
        }
        assertNull("6 days but only 6 launches", ratePrompt());

        age(prefs, installed, 4);
        launchMain();
        // The first start, five loop launches and this launch give 7, which shows each launchMain
        // counts exactly once.
        assertEquals(7, prefs.getInt("rta_launch_times", 0));
        assertNull("7 launches but only 4 days", ratePrompt());

        // Back at 6 days, with 8 launches, both thresholds are now met.
        age(prefs, installed, 6);
        launchMain();
        assertNotNull("due: 8 launches and 6 days", ratePrompt());
    }

    private static void age(SharedPreferences prefs, long installed, int days) {
        // commit writes synchronously, so the next launch reads the moved date.
        prefs.edit().putLong("rta_install_date", installed - TimeUnit.DAYS.toMillis(days)).commit();
    }

    private static void launchMain() {
        AppHost.launch(new Intent(AppHost.app(), MainActivity.class));
        AppHost.run(50);
    }

    private static AlertDialog ratePrompt() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Robolectric keeps the latest AlertDialog even after dismissal or for another purpose, so
        // it counts only if it is showing and has the rate title.
        if (dialog == null || !dialog.isShowing()
                || !"Rate this app".equals(String.valueOf(shadowOf(dialog).getTitle()))) {
            return null;
        }
        return dialog;
    }
}
