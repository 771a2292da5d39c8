/*
 * Checks the gas balance shown as the main toolbar title and the refill screen. The first test
 * seeds a gas_count node in the Firebase Database for a fresh device id and a planned payment in
 * default preferences, expects start to add them and clear the plan, then posts BalanceUpdateEvent
 * to make main show the stored "balance". The second opens PayActivity from the toolbar action,
 * checks the tier labels and makes two purchases: an unpaid one that only shows an error, and one
 * that c.markPaidForTest allows. It then waits on Robolectric's clock for the planned 6 gas to be
 * credited.
 */
package chat.blackout.app;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import chat.blackout.app.events.BalanceUpdateEvent;

import com.a.a.a.a.c;
import com.google.firebase.database.FirebaseDatabase;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class PayTest {
    @After
    public void tearDown() {
        AppHost.reset();
    }

    @Test
    public void balanceFoldsPlannedPaymentAndFollowsBalanceUpdateEvent() {
        String id = "balance-" + System.nanoTime();
        // A unique id keeps this device's node apart from nodes written by other runs or tests.
        FirebaseDatabase.getInstance().getReference().child("gas_count").child(id).setValue(9L);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppHost.app());
        prefs.edit().putLong("planed_payment", 3).commit();
        Activity main = AppHost.startApp(id);
        // 9 on the server plus 3 planned gives 12.
        assertEquals("12 gas", title(main));
        // The -1 default means this checks that 0 was written, not that the key was removed.
        assertEquals(0, prefs.getLong("planed_payment", -1));

        prefs.edit().putLong("balance", 40).commit();
        EventBus.getDefault().post(new BalanceUpdateEvent());
        // The event alone refreshes the title from preferences, with no restart of main.
        assertEquals("40 gas", title(main));
    }

    @Test
    public void refillShowsTiersAndAnswersPurchases() {
        Activity main = AppHost.startApp("refill-" + System.nanoTime());
        View refill = main.findViewById(R.id.action_refill);
        refill.performClick();
        Activity pay = AppHost.follow("chat.blackout.app.activities.PayActivity", 500);
        AppHost.run(50);
        assertEquals("1 gas - $0.99", tier(pay, R.id.tier_1_button).getText().toString());
        assertEquals("6 gas - $4.99", tier(pay, R.id.tier_6_button).getText().toString());
        assertEquals("20 gas - $14.99", tier(pay, R.id.tier_20_button).getText().toString());
        assertEquals("128 gas - $79.99", tier(pay, R.id.tier_128_button).getText().toString());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(pay);

        tier(pay, R.id.tier_1_button).performClick();
        AppHost.run(50);
        assertEquals(pay.getString(R.string.payments_error), snackbar(pay));
        // The failed purchase plans nothing.
        assertEquals(0, prefs.getLong("planed_payment", 0));
        AppHost.run(3000);

        // The test calls c.markPaidForTest with "tier6v2" before clicking the 6-gas tier, so this
        // purchase ends in success where the 1-gas one did not.
        c.markPaidForTest("tier6v2");
        tier(pay, R.id.tier_6_button).performClick();
        AppHost.run(50);
        assertEquals(pay.getString(R.string.payments_success), snackbar(pay));
        assertEquals(6, prefs.getLong("planed_payment", 0));
        // 15-60 s later; animation frames also move Robolectric's clock on, hence the margin.
        AppHost.run(12000);
        // After 12 s the title still shows the start balance of 5, so the 6 planned gas has not
        // been added yet.
        assertEquals("5 gas", title(main));
        AppHost.run(48000);
        // By about 60 s the payment has landed: 5 + 6 = 11, and the plan is cleared so it is not
        // added again.
        assertEquals("11 gas", title(main));
        assertEquals(0, prefs.getLong("planed_payment", -1));
    }

    private static Button tier(Activity pay, int id) {
        Button button = pay.findViewById(id);
        // The enabled check keeps a click on a disabled tier from passing unnoticed.
        assertTrue(button.isEnabled());
        return button;
    }

    private static String snackbar(Activity pay) {
        TextView text = pay.findViewById(android.support.design.R.id.snackbar_text);
        // Null until a snackbar has been shown, because its text view does not exist before then.
        return text == null ? null : text.getText().toString();
    }

    private static String title(Activity main) {
        return ((Toolbar) main.findViewById(R.id.toolbar)).getTitle().toString();
    }
}
