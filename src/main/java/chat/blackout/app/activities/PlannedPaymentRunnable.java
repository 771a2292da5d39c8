/*
 * Credits a delayed purchase. It adds the amount to the stored balance, removes it from the
 * pending "planed_payment" total, saves both and posts a BalanceUpdateEvent.
 */
package chat.blackout.app.activities;

import android.content.SharedPreferences;

import chat.blackout.app.events.BalanceUpdateEvent;

import org.greenrobot.eventbus.EventBus;

final class PlannedPaymentRunnable implements Runnable {
    final PayActivity activity;
    final SharedPreferences preferences;
    final Long amount;

    PlannedPaymentRunnable(PayActivity activity, SharedPreferences preferences, Long amount) {
        this.activity = activity;
        this.preferences = preferences;
        this.amount = amount;
    }

    @Override
    public final void run() {
        long balance = preferences.getLong("balance", -1);
        // A balance of -1 means none is stored, so counting starts from default_balance.
        if (balance < 0) {
            balance = preferences.getLong("default_balance", 0);
        }
        balance += amount;
        long plannedPaymentValue = preferences.getLong("planed_payment", 0);
        plannedPaymentValue -= amount;
        // Clamped at zero: a pending 6 minus a 20 credit saves 0 rather than -14.
        if (plannedPaymentValue < 0) {
            plannedPaymentValue = 0;
        }

        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("balance", balance);
        editor.putLong("planed_payment", plannedPaymentValue);
        editor.commit();
        EventBus.getDefault().post(new BalanceUpdateEvent());
    }
}
