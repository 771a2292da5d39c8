/*
 * A four-digit PIN gate. If no PIN is stored under "pin" in default shared preferences, the first
 * entry is saved as the PIN; otherwise the entry must match it. Either success finishes the
 * activity, while a mismatch or an unparsable entry flags an error and re-enables input. Back does
 * not dismiss the screen; it sends the whole task to the background.
 */
package chat.blackout.app.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import chat.blackout.app.R;
import chat.blackout.app.service.MyApplication;

import in.arjsna.passcodeview.PassCodeView;

public class PinActivity extends AppCompatActivity {
    private int savedPin;
    private Unbinder unbinder;

    @BindView(R.id.pass_code_view)
    PassCodeView passCodeView;

    @BindView(R.id.pin_caption_view)
    TextView pinCaptionView;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pin);
        unbinder = ButterKnife.bind(this);

        passCodeView.setKeyTextColor(android.support.v4.content.ContextCompat.getColor(this, R.color.caption));
        passCodeView.setDigitLength(4);

        // -1 means no PIN has been saved yet, which switches the screen into create mode.
        savedPin = PreferenceManager.getDefaultSharedPreferences(MyApplication.getAppContext()).getInt("pin", -1);

        pinCaptionView.setText(savedPin < 0 ? R.string.create_pin : R.string.enter_pin);

        passCodeView.setOnTextChangeListener(new PassCodeView.TextChangeListener() {
            @Override
            public final void onTextChanged(String text) {
                // The field is null once onDestroy has unbound the views.
                if (passCodeView == null) return;

                if (!passCodeView.isEnabled()) return;
                if (text.length() != passCodeView.getDigitLength()) return;
                // Input is disabled before the entry is handled, so further text changes are not
                // processed while this one is checked.
                passCodeView.setEnabled(false);
                try {
                    // Compared as an int, so leading zeros vanish: "0042" is stored and matched as
                    // 42.
                    int pinCode = Integer.parseInt(text);
                    if (savedPin < 0) {
                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MyApplication.getAppContext()).edit();
                        editor.putInt("pin", pinCode);
                        editor.commit();
                        finish();
                    } else {
                        if (savedPin == pinCode) {
                            finish();
                        } else {
                            passCodeView.setEnabled(true);
                            passCodeView.setError(true);
                        }
                    }
                } catch (Exception e) {
                    passCodeView.setEnabled(true);
                    passCodeView.setError(true);
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        moveTaskToBack(true);
    }

    @Override
    protected void onDestroy() {
        unbinder.unbind();
        super.onDestroy();
    }
}
