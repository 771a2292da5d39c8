/*
 * Shows four gas purchase tiers and starts a purchase when a ready tier button is clicked. Each
 * button gets its label and is enabled only once the billing client is ready and has details for
 * that product. A successful purchase is not credited at once: its amount is added to a pending
 * "planed_payment" total in default shared preferences, and a PlannedPaymentRunnable is posted to
 * move it into the balance after a random delay. onStart initializes the billing client and onStop
 * releases it, and every purchase path first checks isBillingReady.
 */
package chat.blackout.app.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import chat.blackout.app.R;
import chat.blackout.app.service.MyApplication;
import chat.blackout.app.utils.BillingHelper;

import com.a.a.a.a.h;

import java.util.Random;

public class PayActivity extends AppCompatActivity {
    /**
     * Main-thread handler that runs the delayed balance credits; onDestroy never removes them, so
     * a credit still lands after this screen closes.
     */
    Handler handler;
    BillingHelper billingHelper;
    /**
     * Source of the 15 to 59 second delay before a purchase is credited.
     */
    Random random;

    @BindView(R.id.tier_1_button)
    AppCompatButton tier1Button;

    @BindView(R.id.tier_6_button)
    AppCompatButton tier6Button;

    @BindView(R.id.tier_20_button)
    AppCompatButton tier20Button;

    @BindView(R.id.tier_128_button)
    AppCompatButton tier128Button;

    @BindView(R.id.layout)
    View layoutView;

    private Unbinder unbinder;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay);

        Toolbar toolbar = findViewById(R.id.pay_toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().show();
        }
        unbinder = ButterKnife.bind(this);
        handler = new Handler();
        random = new Random();

        // The no-argument a() fills in the tiers, a(String) handles a completed purchase and
        // a(int) reports billing errors.
        billingHelper = new BillingHelper(this, new com.a.a.a.a.c.b_2() {
            @Override
            public final void a() {
                // Each tier is checked on its own, and a product without details leaves its button
                // untouched. The label takes the text before the first space of details.b as the
                // amount: details.b "20 x" with details.o "P" gives "20 gas - P".
                if (isBillingReady()) {
                    h details = billingHelper.getProductDetails("tier1v2");
                    if (details != null) {
                        tier1Button.setText(String.format("%s gas - %s", details.b.split(" ", 2)[0], details.o));
                        tier1Button.setEnabled(true);
                    }
                }
                if (isBillingReady()) {
                    h details = billingHelper.getProductDetails("tier6v2");
                    if (details != null) {
                        tier6Button.setText(String.format("%s gas - %s", details.b.split(" ", 2)[0], details.o));
                        tier6Button.setEnabled(true);
                    }
                }
                if (isBillingReady()) {
                    h details = billingHelper.getProductDetails("tier20v2");
                    if (details != null) {
                        tier20Button.setText(String.format("%s gas - %s", details.b.split(" ", 2)[0], details.o));
                        tier20Button.setEnabled(true);
                    }
                }
                if (isBillingReady()) {
                    h details = billingHelper.getProductDetails("tier128v2");
                    if (details != null) {
                        tier128Button.setText(String.format("%s gas - %s", details.b.split(" ", 2)[0], details.o));
                        tier128Button.setEnabled(true);
                    }
                }
                billingHelper.billingClient.c();
            }

            @Override
            public final void a(String productId) {
                try {
                    // The gas amount is credited only when billingClient.a(productId) returns
                    // true; a false result shows the error snackbar.
                    if (billingHelper.billingClient.a(productId)) {
                        // The amount is the leading token of details.b parsed as a number. A
                        // non-numeric token, or missing details, throws and lands in the catch,
                        // which shows the error snackbar instead.
                        String dollars = billingHelper.getProductDetails(productId).b.split(" ", 2)[0];
                        Long price1 = Long.parseLong(dollars);
                        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(MyApplication.getAppContext());
                        // Record the amount as pending before scheduling the credit; a pending 6
                        // plus a 20 purchase stores 26, and commit writes before returning.
                        long plannedPaymentValue = preferences.getLong("planed_payment", 0);
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putLong("planed_payment", plannedPaymentValue + price1);
                        editor.commit();

                        // nextInt(45) yields 0 to 44, so the delay is 15000 to 59000 ms; a draw of
                        // 10 gives 25000 ms.
                        long plannedPaymentTime = (random.nextInt(45) + 15) * 1000;

                        // When it fires, the runnable adds price1 to the balance and subtracts it
                        // from the pending total.
                        handler.postDelayed(new PlannedPaymentRunnable(PayActivity.this, preferences, price1), plannedPaymentTime);

                        Snackbar.make(layoutView, R.string.payments_success, Snackbar.LENGTH_SHORT).show();
                    } else {
                        Snackbar.make(layoutView, R.string.payments_error, Snackbar.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    Snackbar.make(layoutView, R.string.payments_error, Snackbar.LENGTH_SHORT).show();
                }
            }

            @Override
            public final void a(int i) {
                // Codes 1 and 7 end silently; any other code shows the error snackbar.
                if (i == 1 || i == 7) return;
                Snackbar.make(layoutView, R.string.payments_error, Snackbar.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Initialize only when billingClient.b() is false; if initialization throws, the failure
        // is logged and passed to billingClient.a(113).
        if (!billingHelper.billingClient.b()) {
            // Bind to the Play Store billing service
            com.a.a.a.a.c billingProcessor = billingHelper.billingClient;
            try {
                billingProcessor.initialize();
            } catch (Exception e) {
                Log.e("iabv3", "error in bindPlayServices", e);
                billingProcessor.a(113);
            }
        }
    }

    @Override
    public void onStop() {
        if (billingHelper != null) {
            com.a.a.a.a.c billingProcessor = billingHelper.billingClient;
            // Release only when b() is true and c_3 is set. Errors are logged and swallowed, so
            // super.onStop() is always reached.
            if (billingProcessor.b() && billingProcessor.c_3 != null) {
                try {
                    billingProcessor.release();
                } catch (Exception e) {
                    Log.e("iabv3", "Error in release", e);
                }
            }
        }

        super.onStop();
    }

    @Override
    public final boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override
    protected void onDestroy() {
        // After unbinding, the tier button and layoutView fields are null.
        unbinder.unbind();
        super.onDestroy();
    }

    /**
     * True only when the helper exists and both billingClient.b() and billingClient.d() return
     * true; the tier labels and every click check it first.
     */
    final boolean isBillingReady() {
        return billingHelper != null && billingHelper.billingClient.b() && billingHelper.billingClient.d();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every activity result goes to the billing client, whatever its request code.
        billingHelper.billingClient.a(requestCode, resultCode, data);
    }

    @OnClick(R.id.tier_1_button)
    void onTier1ButtonClick() {
        // Clicks made before billing is ready are ignored; the same guard repeats for each tier,
        // each with its own product id.
        if (!isBillingReady()) {
            return;
        }
        billingHelper.purchaseItem(this, "tier1v2");
    }

    @OnClick(R.id.tier_6_button)
    void onTier6ButtonClick() {
        if (!isBillingReady()) {
            return;
        }
        billingHelper.purchaseItem(this, "tier6v2");
    }

    @OnClick(R.id.tier_20_button)
    void onTier20ButtonClick() {
        if (!isBillingReady()) {
            return;
        }
        billingHelper.purchaseItem(this, "tier20v2");
    }

    @OnClick(R.id.tier_128_button)
    void onTier128ButtonClick() {
        if (!isBillingReady()) {
            return;
        }
        billingHelper.purchaseItem(this, "tier128v2");
    }
}
