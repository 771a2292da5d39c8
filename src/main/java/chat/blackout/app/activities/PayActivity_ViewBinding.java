/*
 * Connects PayActivity's bound fields and click handlers to views in its layout, and undoes that.
 * The constructor looks up each required view, casts the tier views to AppCompatButton and stores
 * them on the activity. It also installs debouncing click listeners that forward to the matching
 * onTier...ButtonClick method. unbind reverses all of this, and only once.
 */
package chat.blackout.app.activities;

import android.support.v7.widget.AppCompatButton;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import chat.blackout.app.R;

public class PayActivity_ViewBinding implements Unbinder {
    private PayActivity target;

    /**
     * Kept so unbind can detach the click listeners from the same views they were set on.
     */
    private View tier1View;
    private View tier6View;
    private View tier20View;
    private View tier128View;

    public PayActivity_ViewBinding(final PayActivity target, View source) {
        this.target = target;

        View view;
        // findRequiredView throws, using the given description, if the id is absent from the
        // layout, so a missing view fails at bind time rather than later as a null field.
        view = Utils.findRequiredView(source, R.id.tier_1_button, "field 'tier1Button' and method 'onTier1ButtonClick'");
        target.tier1Button = Utils.castView(view, R.id.tier_1_button, "field 'tier1Button'", AppCompatButton.class);
        tier1View = view;
        // The debouncing listener ignores rapid repeat clicks, so a double tap does not start two
        // purchase flows.
        tier1View.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public final void doClick(View p0) {
                target.onTier1ButtonClick();
            }
        });
        view = Utils.findRequiredView(source, R.id.tier_6_button, "field 'tier6Button' and method 'onTier6ButtonClick'");
        target.tier6Button = Utils.castView(view, R.id.tier_6_button, "field 'tier6Button'", AppCompatButton.class);
        tier6View = view;
        tier6View.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public final void doClick(View p0) {
                target.onTier6ButtonClick();
            }
        });
        view = Utils.findRequiredView(source, R.id.tier_20_button, "field 'tier20Button' and method 'onTier20ButtonClick'");
        target.tier20Button = Utils.castView(view, R.id.tier_20_button, "field 'tier20Button'", AppCompatButton.class);
        tier20View = view;
        tier20View.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public final void doClick(View p0) {
                target.onTier20ButtonClick();
            }
        });
        view = Utils.findRequiredView(source, R.id.tier_128_button, "field 'tier128Button' and method 'onTier128ButtonClick'");
        target.tier128Button = Utils.castView(view, R.id.tier_128_button, "field 'tier128Button'", AppCompatButton.class);
        tier128View = view;
        tier128View.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public final void doClick(View p0) {
                target.onTier128ButtonClick();
            }
        });
        // layoutView has no click handler, so it is only stored and not kept for unbind.
        target.layoutView = Utils.findRequiredView(source, R.id.layout, "field 'layoutView'");
    }

    @Override
    public void unbind() {
        PayActivity target = this.target;
        // target is cleared on the first call, so a second unbind throws instead of doing nothing.
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;

        target.tier1Button = null;
        target.tier6Button = null;
        target.tier20Button = null;
        target.tier128Button = null;
        target.layoutView = null;

        // Removing the listeners drops each view's reference to its anonymous listener and,
        // through it, to the activity.
        tier1View.setOnClickListener(null);
        tier1View = null;
        tier6View.setOnClickListener(null);
        tier6View = null;
        tier20View.setOnClickListener(null);
        tier20View = null;
        tier128View.setOnClickListener(null);
        tier128View = null;
    }
}
