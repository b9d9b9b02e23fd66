package com.belbelio.android.widget;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;

/**
 * The dial pad's number field: an editable single line that never opens the soft keyboard (the
 * dial pad keys are the input), shrinks its text in 1 px steps to fit its width, down to half the
 * starting size, and tells a PasteListener when text was pasted into it.
 */
public class KeypadlessAutoResizeableKeypad extends ZalteriaEditText {

    /**
     * Told after a paste from the clipboard has changed the text.
     */
    public interface PasteListener {
        void onPaste();
    }

    private PasteListener mPasteListener;

    private float maxTextSize;

    private float minTextSize;

    public KeypadlessAutoResizeableKeypad(Context context) {
        super(context);
        init();
    }

    public KeypadlessAutoResizeableKeypad(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public KeypadlessAutoResizeableKeypad(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // Captured once; later sizes set by resizeText do not move the bounds.
        maxTextSize = getTextSize();
        minTextSize = maxTextSize / 2;
        setSingleLine(true);
        setGravity(Gravity.CENTER);
        // Text stays editable (cursor, selection, paste), but no soft keyboard is shown for it.
        setRawInputType(InputType.TYPE_CLASS_PHONE);
        setShowSoftInputOnFocus(false);
    }

    public void setPasteListener(PasteListener listener) {
        mPasteListener = listener;
    }

    @Override
    public boolean onTextContextMenuItem(int id) {
        boolean consumed = super.onTextContextMenuItem(id);
        if (id == android.R.id.paste && mPasteListener != null) {
            mPasteListener.onPaste();
        }
        return consumed;
    }

    private void resizeText(String label, int width) {
        // Skipped while the width is still unknown, such as before the first layout.
        if (width <= 0 || maxTextSize <= 0) {
            return;
        }
        int availableWidth = width - getPaddingLeft() - getPaddingRight();
        android.text.TextPaint paint = new android.text.TextPaint(getPaint());
        float trySize = maxTextSize;
        paint.setTextSize(trySize);
        while (trySize > minTextSize && paint.measureText(label) > availableWidth) {
            trySize -= 1;
            paint.setTextSize(trySize);
        }
        if (trySize < minTextSize) {
            trySize = minTextSize;
        }
        if (trySize != getTextSize()) {
            // Pixels, because the bounds come from getTextSize, which is in pixels.
            setTextSize(TypedValue.COMPLEX_UNIT_PX, trySize);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w != oldw) {
            resizeText(getText().toString(), w);
        }
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int before, int after) {
        super.onTextChanged(text, start, before, after);
        resizeText(text.toString(), getWidth());
    }
}
