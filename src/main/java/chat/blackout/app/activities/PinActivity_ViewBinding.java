/*
 * Looks up PinActivity's pass-code and caption views by id and stores them in its fields with
 * their field types. It clears both fields on unbind, which throws if called a second time.
 */
package chat.blackout.app.activities;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import chat.blackout.app.R;

import in.arjsna.passcodeview.PassCodeView;

public class PinActivity_ViewBinding implements Unbinder {
    private PinActivity target;

    public PinActivity_ViewBinding(PinActivity target, View source) {
        this.target = target;

        // Each lookup throws, using its description, if the id is missing or the view has another
        // type.
        target.passCodeView = Utils.findRequiredViewAsType(source, R.id.pass_code_view, "field 'passCodeView'", PassCodeView.class);
        target.pinCaptionView = Utils.findRequiredViewAsType(source, R.id.pin_caption_view, "field 'pinCaptionView'", TextView.class);
    }

    @Override
    public void unbind() {
        PinActivity target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;

        target.passCodeView = null;
        target.pinCaptionView = null;
    }
}
