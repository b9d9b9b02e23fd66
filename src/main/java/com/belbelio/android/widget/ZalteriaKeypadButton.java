/*
 * Draws one dial-pad key on a TextView and turns its touches into listener callbacks. The label
 * lives in the private text field, read from the layout's android:text in the two-argument
 * constructor, while the TextView's own text is cleared. onDraw then either draws an icon bitmap
 * for the '#', '*', add, call and cancel labels, or draws the digit with its letter line below it.
 * Touches only take effect after setParentView supplies both the view that shows the pressed
 * background and the listener. A press reports a key click at once and a release reports it again,
 * but a 500 ms hold on a key tagged 0 or 12 reports a long click instead of the release click.
 */
package com.belbelio.android.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.callator.android.R;
import com.belbelio.android.util.AppUtils;
import com.belbelio.android.util.FontManager;

import java.util.HashMap;

public class ZalteriaKeypadButton extends TextView {

    private String text;

    private String addText;

    private String callText;

    private String cancelText;

    private Paint digitPaint;

    private Paint alphabetPaint;

    /**
     * True between ACTION_DOWN and ACTION_UP or ACTION_CANCEL; while it is set, onDraw shifts the
     * icon or text 2 px down.
     */
    private boolean pressed = false;

    /**
     * Supplies the Integer tag read by the long-press runnable and receives the pressed and normal
     * backgrounds; it is also the view passed to every listener callback.
     */
    private View parentView;

    private KeyClickListener clickListener;

    Handler handler = new Handler();

    /**
     * Set once the long press has been reported for the current touch, so ACTION_UP skips its
     * click; ACTION_UP and ACTION_CANCEL clear it again.
     */
    private boolean longClickFired = false;

    /**
     * Posted 500 ms after ACTION_DOWN and removed on ACTION_UP or ACTION_CANCEL, so it runs only
     * while the finger is still down after that delay.
     */
    Runnable longClickRunnable = new Runnable() {

        @Override
        public void run() {
            if (longClickFired == false) {
                // A tag that is not an Integer, including null, ends the run with no callback,
                // which keeps the unboxing switch below from receiving null.
                Object obj = parentView.getTag();
                Integer keyTag = null;
                if (obj instanceof Integer) {
                    keyTag = (Integer) parentView.getTag();
                } else {
                    return;
                }
                // Only the keys tagged 0 and 12 react to a long press.
                switch (keyTag) {
                case 0:
                    longClickFired = true;
                    clickListener.onZalteriaLongClick(parentView);
                    break;
                case 12:
                    longClickFired = true;
                    clickListener.onZalteriaLongClick(parentView);
                    break;
                default:
                    break;
                }
            }
        }

    };

    public ZalteriaKeypadButton(Context context) {
        super(context, null);
        initPaints(context);
    }

    public ZalteriaKeypadButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Only this constructor loads the add, call and cancel labels; with the other constructors
        // they stay null, equalsIgnoreCase(null) returns false, and onDraw can only take its digit
        // path.
        addText = AppUtils.getAppString(R.string.dialpad_keyboard_add);
        callText = AppUtils.getAppString(R.string.dialpad_keyboard_call);
        cancelText = AppUtils.getAppString(R.string.COMMON_cancel);
        if (attrs.getAttributeCount() > 0) {
            // This is xml layout.
            String textID = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "text");
            if (!TextUtils.isEmpty(textID)) {
                // Labels that onDraw shows as icons are stored as given, compared without regard
                // to case.
                if (textID.equalsIgnoreCase("#") || textID.equalsIgnoreCase("*") || textID.equalsIgnoreCase(addText)
                                || textID.equalsIgnoreCase(callText) || textID.equalsIgnoreCase(cancelText)) {
                    this.text = textID;
                } else {
                    // Any other value is treated as a resource reference: the '@' is removed and
                    // the rest is parsed as an id, and a value that is still not numeric makes
                    // parseInt throw NumberFormatException.
                    int resID = Integer.parseInt(textID.replace("@", ""));
                    if (resID != -1) {
                        this.text = AppUtils.getAppString(resID);
                    }
                }
            }
        }
        initPaints(context);
    }

    public ZalteriaKeypadButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaints(context);
    }

    /**
     * Returns the app string for the given resource id.
     * 
     * @param key
     * @return String
     */
    private String getStringRes(final int key) {
        return AppUtils.getAppString(key);
    }

    /**
     * Returns the letters shown below the given digit label.
     * @param label
     * @return String
     */
    private String getSubLabel(final String label) {
        // Rebuilt from string resources on each call: digit zero maps to the plus label, one maps
        // to an empty string, and two to nine map to their letter groups; any label not in the map
        // returns null.
        HashMap<String, String> map = new HashMap<String, String>();
        String zeroStr = getStringRes(R.string.dialpad_keyboard_digit_zero);
        map.put(zeroStr, getStringRes(R.string.dialpad_keyboard_plus));
        map.put(getStringRes(R.string.dialpad_keyboard_digit_two), getStringRes(R.string.dialpad_keyboard_alphabet_abc));
        map.put(getStringRes(R.string.dialpad_keyboard_digit_three), getStringRes(R.string.dialpad_keyboard_alphabet_def));
        map.put(getStringRes(R.string.dialpad_keyboard_digit_four), getStringRes(R.string.dialpad_keyboard_alphabet_ghi));
        map.put(getStringRes(R.string.dialpad_keyboard_digit_five), getStringRes(R.string.dialpad_keyboard_alphabet_jkl));
        map.put(getStringRes(R.string.dialpad_keyboard_digit_six), getStringRes(R.string.dialpad_keyboard_alphabet_mno));
        map.put(getStringRes(R.string.dialpad_keyboard_digit_seven), getStringRes(R.string.dialpad_keyboard_alphabet_pqrs));
        map.put(getStringRes(R.string.dialpad_keyboard_digit_eight), getStringRes(R.string.dialpad_keyboard_alphabet_tuv));
        map.put(getStringRes(R.string.dialpad_keyboard_digit_nine), getStringRes(R.string.dialpad_keyboard_alphabet_wxyz));
        map.put(getStringRes(R.string.dialpad_keyboard_digit_one), "");
        return map.get(label);
    }

    /**
     * Creates the paints for the digit and the letters.
     * 
     * @param context
     */
    private void initPaints(Context context) {

        digitPaint = new Paint();
        digitPaint.setColor(AppUtils.getAppResources().getColor(R.color.dialpad_keyboard_digit_color));
        digitPaint.setAntiAlias(true);
        digitPaint.setTextSize(AppUtils.getAppResources().getDimensionPixelSize(R.dimen.dialpad_keyboard_digit_textsize));
        digitPaint.setStyle(Paint.Style.FILL);
        digitPaint.setTextAlign(Paint.Align.CENTER);
        digitPaint.setTypeface(FontManager.getBoldTypeface());

        alphabetPaint = new Paint();
        alphabetPaint.setColor(AppUtils.getAppResources().getColor(R.color.dialpad_keyboard_alphabet_color));
        alphabetPaint.setAntiAlias(true);
        alphabetPaint.setTextSize(AppUtils.getAppResources().getDimensionPixelSize(R.dimen.dialpad_keyboard_alphabet_textsize));
        alphabetPaint.setStyle(Paint.Style.FILL);
        alphabetPaint.setTextAlign(Paint.Align.CENTER);
        alphabetPaint.setTypeface(FontManager.getRegularTypeface());
        alphabetPaint.setFakeBoldText(true);
        // Clears the TextView's own text so super.onDraw paints no text under the custom drawing;
        // the key's label stays in the text field.
        setText("");

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (this.text == null) {
            this.text = "";
        }
        Bitmap bitmap = null;
        // Each of these labels is drawn as a bitmap that is decoded from resources on every draw.
        if (this.text.equalsIgnoreCase("#") || this.text.equalsIgnoreCase("*") || this.text.equalsIgnoreCase(addText)
                        || this.text.equalsIgnoreCase(callText) || this.text.equalsIgnoreCase(cancelText)) {

            if (this.text.equalsIgnoreCase("#")) {
                bitmap = BitmapFactory.decodeResource(AppUtils.getAppResources(), R.drawable.dialpad_keyboard_hash_tv_drawable);
            } else if (text.trim().equalsIgnoreCase("*")) {
                bitmap = BitmapFactory.decodeResource(AppUtils.getAppResources(), R.drawable.dialpad_keyboard_star_imgv_drawable);
            } else if (text.trim().equalsIgnoreCase(addText)) {
                bitmap = BitmapFactory.decodeResource(AppUtils.getAppResources(), R.drawable.dialpad_keyboard_add_number_icon);
            } else if (text.trim().equalsIgnoreCase(callText)) {
                bitmap = BitmapFactory.decodeResource(AppUtils.getAppResources(), R.drawable.dialpad_keyboard_voip_call_imv_icon);
            } else if (text.trim().equalsIgnoreCase(cancelText)) {
                bitmap = BitmapFactory.decodeResource(AppUtils.getAppResources(), R.drawable.dialpad_keyboard_delete_imv_icon);
            }
            if (bitmap != null) {
                // The bitmap is centred using integer halves of the view and bitmap sizes: a 120 x
                // 100 view with a 48 x 48 bitmap puts its top-left at (36, 26), or (36, 28) while
                // pressed.
                canvas.drawBitmap(bitmap, (getWidth() / 2 - bitmap.getWidth() / 2), pressed ? (getHeight() / 2 + 2f - bitmap.getHeight()
                                / 2) : (getHeight() / 2 - bitmap.getHeight() / 2), digitPaint);
            }
        } else {

            // Sizes scale with the view height: at a height of 100 the digit is 45 px (45.5 after
            // the +0.5, truncated) with its baseline at 58, overriding the text size set in
            // initPaints.
            int textSize = (int) (height * 0.45F + 0.5F);
            float cBaseline = (float) (height * 0.58);
            digitPaint.setTextSize(textSize);
            canvas.drawText(this.text, width / 2, !pressed ? cBaseline : cBaseline + 2, digitPaint);

            String alphabet_str = getSubLabel(this.text);
            // isEmpty covers both the empty string for digit one and the null returned for labels
            // not in the map, so those keys draw only the digit.
            if (!TextUtils.isEmpty(alphabet_str)) {

                int subTextSize;
                float subBaseLine;
                // The plus sign under zero gets a larger size and a baseline raised by 10 px: at a
                // height of 100 it is 35 px with its baseline at 91, while letter groups are 18 px
                // with their baseline at 84.
                if ("+".equalsIgnoreCase(alphabet_str)) {
                    subTextSize = (int) (height * 0.35F);
                    subBaseLine = (float) (height * 0.66 + (subTextSize - 10));
                } else {
                    subTextSize = (int) (height * 0.18F);
                    subBaseLine = (float) (height * 0.66 + subTextSize);
                }
                alphabetPaint.setTextSize(subTextSize);
                canvas.drawText(alphabet_str, width / 2, !pressed ? subBaseLine : subBaseLine + 2, alphabetPaint);
            }

        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN: {
            // Without a parent view and a listener, the touch is consumed but changes nothing.
            if (parentView != null && this.clickListener != null) {
                pressed = true;
                parentView.setBackgroundResource(R.drawable.btn_dialpad_pressed);
                // The press is reported with isPerformClick false; the release below reports it
                // with true.
                clickListener.onZarkKeyclick(parentView, false);
                handler.postDelayed(longClickRunnable, 500);
                invalidate();
            }
            break;
        }
        case MotionEvent.ACTION_UP: {
            if (parentView != null && clickListener != null) {
                pressed = false;
                parentView.setBackgroundResource(R.drawable.btn_dialpad_normal);
                handler.removeCallbacks(longClickRunnable);
                // A long press that has fired replaces the release click.
                if (longClickFired == false) {
                    clickListener.onZarkKeyclick(parentView, true);
                }
                longClickFired = false;
                invalidate();
            }
            break;
        }
        // Cancel restores the normal background and drops a pending long press, but reports no
        // click.
        case MotionEvent.ACTION_CANCEL: {
            if (parentView != null && clickListener != null) {
                pressed = false;
                parentView.setBackgroundResource(R.drawable.btn_dialpad_normal);
                handler.removeCallbacks(longClickRunnable);
                longClickFired = false;
                invalidate();
            }
            break;
        }
        default:
            break;
        }
        // Always consumes the event, so this view keeps receiving the rest of the gesture even
        // when no listener is set.
        return true;
    }

    /**
     * Listener for key clicks and long clicks.
     */
    public interface KeyClickListener {

        void onZarkKeyclick(View v, boolean isPerformClick);

        void onZalteriaLongClick(View v);
    }

    /**
     * Sets the view that shows the pressed state and the click listener.
     * 
     * @param parent
     * @param l
     */
    public void setParentView(View parent, KeyClickListener l) {
        parentView = parent;
        clickListener = l;
    }

}
