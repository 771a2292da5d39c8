// Stand-in for the PassCodeView library (not served here): a PIN field that takes digit keys and draws them as dots.
package in.arjsna.passcodeview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

/**
 * This view draws only the dots and takes digits from the soft keyboard or hardware keys, while
 * the library draws its own digit keypad inside the view and reads taps on it.
 */
public class PassCodeView extends View {

    /** Told the whole entered text after each change. */
    public interface TextChangeListener {
        void onTextChanged(String text);
    }

    private final StringBuilder text = new StringBuilder();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int digitLength = 4;
    private int keyTextColor = Color.BLACK;
    private boolean error;
    private TextChangeListener listener;

    public PassCodeView(Context context) {
        this(context, null);
    }

    /**
     * XML attributes are ignored here, so digit count and colours come only from the setters,
     * while the library reads them from its styleable attributes.
     */
    public PassCodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFocusable(true);
        setFocusableInTouchMode(true);
        paint.setStrokeWidth(dp(2));
    }

    public void setKeyTextColor(int color) {
        keyTextColor = color;
        invalidate();
    }

    public void setDigitLength(int length) {
        digitLength = Math.max(1, length);
        if (text.length() > digitLength) {
            text.setLength(digitLength);
        }
        requestLayout();
        invalidate();
    }

    public int getDigitLength() {
        return digitLength;
    }

    public void setOnTextChangeListener(TextChangeListener listener) {
        this.listener = listener;
    }

    /** Shows (true: the entered text is cleared) or hides the error state. */
    public void setError(boolean error) {
        this.error = error;
        if (error) {
            text.setLength(0);
        }
        invalidate();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
            if (isEnabled() && text.length() < digitLength) {
                error = false;
                text.append((char) ('0' + keyCode - KeyEvent.KEYCODE_0));
                changed();
            }
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_DEL) {
            if (isEnabled() && text.length() > 0) {
                text.setLength(text.length() - 1);
                changed();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void changed() {
        invalidate();
        if (listener != null) {
            listener.onTextChanged(text.toString());
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && isEnabled()) {
            requestFocus();
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT);
            }
        }
        return true;
    }

    @Override
    public boolean onCheckIsTextEditor() {
        return true;
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        // A digit keyboard whose keys arrive here as key events.
        outAttrs.inputType = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD;
        outAttrs.imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI;
        return new BaseInputConnection(this, false);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getPaddingLeft() + getPaddingRight() + digitLength * dp(32);
        int height = getPaddingTop() + getPaddingBottom() + dp(48);
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        paint.setColor(error ? Color.RED : keyTextColor);
        int left = getPaddingLeft();
        float slot = (getWidth() - left - getPaddingRight()) / (float) digitLength;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        float radius = Math.min(dp(8), slot / 3f);
        for (int i = 0; i < digitLength; i++) {
            // Entered digits are filled dots; the rest are rings.
            paint.setStyle(i < text.length() ? Paint.Style.FILL : Paint.Style.STROKE);
            canvas.drawCircle(left + slot * (i + 0.5f), cy, radius, paint);
        }
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
