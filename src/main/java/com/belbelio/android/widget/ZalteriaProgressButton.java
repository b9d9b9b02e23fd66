/*
 * Draws everything for this button in onDraw: an optional gradient bar whose width is the share
 * percentageValue/maxValue of the view width, a centred label, and, once percentageValue is above
 * zero, that value as elapsed seconds at the left plus, while progressing, the seconds left until
 * maxValue at the right. Callers drive it through setCenterText, setPercentageValue, setMaxVlaue,
 * showProgress and hideProgress. Touches react only after setParentView has supplied both a parent
 * view and a listener; they then swap the parent's background and shift the drawn text down while
 * pressed.
 */
package com.belbelio.android.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.Shader;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.callator.android.R;
import com.belbelio.android.util.AppUtils;
import com.belbelio.android.util.FontManager;

/****
 * Button that draws a progress bar behind its center text, with the elapsed
 * time on the left and, while progressing, the remaining time on the right.
 */
public class ZalteriaProgressButton extends ZalteriaTextView {

	/**
	 * Receives the view given to setParentView, with isPerformClick false on finger down and true
	 * on finger up.
	 */
	public interface OnKeyClickListener {
		public void onZalteriaKeyclick(View view, boolean isPerformClick);
	}
	
	private Paint progressPaint;
	private Paint elapsedPaint;
	private Paint remainingPaint;
	private Paint digitPaint;
	private boolean pressed = false;

	private String centerText;
	/**
	 * Progress position, also read as a count of seconds; the bar and both time labels use it.
	 */
	private int percentageValue = 0;
	private int maxValue = 100;
	private boolean progressing;
	private int textSize, smallTextSize;
	
	private View parentView;
	private OnKeyClickListener listener;

	/**
	 * Only this constructor reads android:text; the other two leave centerText null until
	 * setCenterText, and onDraw draws null as an empty string.
	 */
	public ZalteriaProgressButton(final Context context, final AttributeSet attrs) {
		super(context, attrs);

		// Only the android:text attribute is read. A string resource reference ("@" and its id) is
		// looked up; any other value, such as "#" or "*", is kept as it is.
		if (attrs.getAttributeCount() > 0) {
			int resource = -1;
			String value = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "text");
			if (!TextUtils.isEmpty(value)) {
				if (value.startsWith("@")) {
					// Stripping "@" leaves just the numeric id for the string lookup.
					resource = Integer.parseInt(value.replace("@", ""));
					if (resource != -1)
						centerText = AppUtils.getAppString(resource);
				} else {
					centerText = value;
				}
			}
		}

		initPaints(context);
	}

	public ZalteriaProgressButton(final Context context) {
		super(context, null);
		initPaints(context);
	}

	public ZalteriaProgressButton(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		initPaints(context);
	}

	private void initPaints(Context context) {

		// The label size is given in sp and the time-label size in dp, both converted to pixels
		// once here; onDraw may later shrink the label paint below textSize.
		textSize = (int) AppUtils.spToPx(22);
		smallTextSize = (int) AppUtils.dpToPx(16);

		digitPaint = new Paint();
		digitPaint.setColor(AppUtils.getAppResources().getColor(R.color.dialpad_keyboard_digit_color));
		digitPaint.setAntiAlias(true);
		digitPaint.setTextSize(textSize);
		digitPaint.setStyle(Style.FILL);
		digitPaint.setTextAlign(Align.CENTER);
		digitPaint.setTypeface(FontManager.getRegularTypeface());
		
		elapsedPaint = new Paint();
		elapsedPaint.setColor(AppUtils.getAppResources().getColor(R.color.dialpad_keyboard_alphabet_color));
		elapsedPaint.setAntiAlias(true);
		elapsedPaint.setTextSize(smallTextSize);
		elapsedPaint.setStyle(Style.FILL);
		elapsedPaint.setTextAlign(Align.LEFT);
		elapsedPaint.setTypeface(FontManager.getRegularTypeface());
		elapsedPaint.setFakeBoldText(true);
		
		remainingPaint = new Paint();
		remainingPaint.setColor(AppUtils.getAppResources().getColor(R.color.dialpad_keyboard_alphabet_color));
		remainingPaint.setAntiAlias(true);
		remainingPaint.setTextSize(smallTextSize);
		remainingPaint.setStyle(Style.FILL);
		remainingPaint.setTextAlign(Align.RIGHT);
		remainingPaint.setTypeface(FontManager.getRegularTypeface());
		remainingPaint.setFakeBoldText(true);
		
		progressPaint = new Paint();
		progressPaint.setColor(AppUtils.getAppResources().getColor(R.color.primary_text_color));
		progressPaint.setAntiAlias(true);
		progressPaint.setTextSize(smallTextSize);
		progressPaint.setStyle(Style.FILL);
		progressPaint.setTextAlign(Align.CENTER);
		progressPaint.setTypeface(FontManager.getRegularTypeface());
		progressPaint.setFakeBoldText(true);

		// Clears the inherited text so the only label on screen is the one onDraw paints from
		// centerText.
		setText("");
	}

	public void hideProgress() {
		progressing = false;
		invalidate();
	}

	public void showProgress() {
		progressing = true;
		invalidate();
	}

	@SuppressLint("DrawAllocation")
	@Override
	protected void onDraw(final Canvas canvas) {
		super.onDraw(canvas);
		final int w = getWidth();
		final int h = getHeight();

		if (progressing) {
			// The bar grows linearly: w = 300, maxValue = 100 and percentageValue = 25 give 3 × 25
			// = 75 px.
			float progressW = ((float) w / maxValue) * percentageValue;
			LinearGradient triangleGradient = new LinearGradient(0, 0, progressW, h, 
					0xFF3C3C3C,
					0xFF424242, 
					Shader.TileMode.CLAMP);			
			progressPaint.setDither(true);
			progressPaint.setShader(triangleGradient);
			canvas.drawRect(0, 0, progressW, h, progressPaint);
		}

		final int textXPos = w / 2;
		// The height is split into 14 units, and every text baseline sits at 8.5 units minus a
		// quarter of a digit's height.
		final int unit = h / 14;

		Rect rect = new Rect();
		digitPaint.getTextBounds("1", 0, 1, rect);
		int charHeight = rect.height();

		// Example: h = 140 gives unit 10 and textYPos 70; if "1" measures 16 px high, 16 >> 2 = 4
		// leaves 66, so the baseline lands at 15 + 66 = 81, or 83 while pressed.
		int textYPos = unit * 7;
		textYPos -= charHeight >> 2;

		// On short views the label size is cut to textYPos, and the paint keeps that size on later
		// draws because nothing sets it back to textSize.
		if (textYPos <= textSize)
			digitPaint.setTextSize(textYPos);

		if (centerText == null)
			centerText = "";

		canvas.drawText(centerText, textXPos, pressed ? (float) (unit * 1.5) + textYPos + 2.0F : (float) (unit * 1.5) + textYPos, digitPaint);
		
		// formatElapsedTime reads the value as seconds: 75 shows as 01:15 and, with maxValue 100,
		// the right label as -00:25. The elapsed label stays after hideProgress; only the
		// remaining label needs progressing. Both sit 30 px in from their edge.
		if (percentageValue > 0) {
			canvas.drawText(DateUtils.formatElapsedTime(percentageValue), 30, pressed ? (float) (unit * 1.5) + textYPos + 2.0F : (float) (unit * 1.5) + textYPos, elapsedPaint);
			if (progressing)
				canvas.drawText("-" + DateUtils.formatElapsedTime(maxValue - percentageValue), w - 30, pressed ? (float) (unit * 1.5) + textYPos + 2.0F : (float) (unit * 1.5) + textYPos, remainingPaint);
		}
		
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// Every event is consumed, even without a listener. Only DOWN, UP and CANCEL swap the parent
		// background; only DOWN and UP notify the listener.
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				if (parentView != null && listener != null) {
					pressed = true;
					parentView.setBackgroundResource(R.drawable.audio_progress_pressed);
					listener.onZalteriaKeyclick(parentView, false);					
					invalidate();
				}
				break;
	
			case MotionEvent.ACTION_UP:
				if (parentView != null && listener != null) {
					pressed = false;
					parentView.setBackgroundResource(R.drawable.audio_progress_normal);
					listener.onZalteriaKeyclick(parentView, true);
					invalidate();
				}
				break;

			case MotionEvent.ACTION_CANCEL:
				if (parentView != null && listener != null) {
					pressed = false;
					parentView.setBackgroundResource(R.drawable.audio_progress_normal);
					invalidate();
				}
				break;
		}
		return true;
	}

	public void setCenterText(String text) {
		this.centerText = text;
		invalidate();
	}

	/**
	 * Requests no redraw; the new maximum appears on the next draw, for instance after
	 * setPercentageValue.
	 */
	public void setMaxVlaue(int max) {
		this.maxValue = max;
	}

	/**
	 * Both arguments must be non-null for onTouchEvent to react; the listener is later called with
	 * this parent view, not with the button.
	 */
	public void setParentView(View parentView, OnKeyClickListener listener) {
		this.parentView = parentView;
		this.listener = listener;
	}
	
	public void setPercentageValue(int percentageValue) {
		this.percentageValue = percentageValue;
		invalidate();
	}
}
