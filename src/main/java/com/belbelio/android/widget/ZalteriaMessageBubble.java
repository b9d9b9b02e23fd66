/*
 * Draws the triangular pointer of a chat message bubble, at the left edge for messages from others
 * and at the right edge for the sender's own. The width stored in onMeasure positions the
 * right-hand pointer. onDraw strokes an outline triangle, then fillTriangle paints a slightly
 * shifted triangle over it in the bubble colour for the sender type. setMessageSenderType switches
 * the side and redraws.
 */
package com.belbelio.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.callator.android.R;
import com.belbelio.android.util.AppUtils;
import com.zalteria.sdk.android.ZKMessage;

public class ZalteriaMessageBubble extends View {

  private int strokeColor;

  private int othersBubbleColor;

  private int selfBubbleColor;

  private Paint fillPaint;

  private Paint strokePaint;

  /**
   * Width from the last onMeasure, used as the right edge for the pointer drawn on the right.
   */
  private int measuredWidth = 0;

  private int arrowWidth = 5;

  private int arrowTop = 25;

  private int arrowHeight = 10;

  /**
   * Any type other than Others, including this default of Self, draws the pointer on the right.
   */
  private ZKMessage.ZKMessageSenderType senderType = ZKMessage.ZKMessageSenderType.Self;

  RectF bounds;

  public ZalteriaMessageBubble(final Context context) {
	super(context);
	initPaints(context);
  }

  public ZalteriaMessageBubble(final Context context, final AttributeSet attrs) {
	super(context, attrs);
	initPaints(context);
  }

  public ZalteriaMessageBubble(final Context context, final AttributeSet attrs, final int defStyle) {
	super(context, attrs, defStyle);
	initPaints(context);
  }

  @Override
  protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
	final int widthMeasured = measureSize(widthMeasureSpec);
	final int heightMeasured = measureSize(heightMeasureSpec);
	measuredWidth = widthMeasured;
	setMeasuredDimension(widthMeasured, heightMeasured);

  }

  @Override
  protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
	bounds = new RectF(0, 0, w - 13, h);
  }

  /**
   * Returns the exact size if one is given, else 50.
   */
  private int measureSize(final int measureSpec) {
	final int specSize = MeasureSpec.getSize(measureSpec);
	final int specMode = MeasureSpec.getMode(measureSpec);

	// Any mode other than EXACTLY, such as AT_MOST, yields 50 px whatever size is offered.
	int result = 50;
	if (specMode == MeasureSpec.EXACTLY) {
	  // We were told how big to be
	  result = specSize;
	}

	return result;
  }

  /**
   * Reads the colors and arrow sizes and creates the paints.
   * 
   * @param context
   */
  public void initPaints(Context context) {

	strokeColor = AppUtils.getAppResources().getColor(R.color.dialog_list_bg_item_two_stroke_color);
	selfBubbleColor = AppUtils.getAppResources().getColor(R.color.msg_box_bg);
	othersBubbleColor = AppUtils.getAppResources().getColor(R.color.white);
	// Sizes are given in dp and converted to pixels, so the pixel values depend on screen density.
	arrowWidth = (int) AppUtils.dpToPx(8);
	arrowTop = (int) AppUtils.dpToPx(15);
	arrowHeight = (int) AppUtils.dpToPx(10);

	fillPaint = new Paint();

	fillPaint.setAntiAlias(true);
	fillPaint.setAlpha(255);
	fillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
	fillPaint.setStrokeCap(Paint.Cap.BUTT);
	// onDraw replaces this colour with the bubble colour before any fill is drawn.
	fillPaint.setColor(Color.RED);

	strokePaint = new Paint();
	strokePaint.setAntiAlias(true);
	strokePaint.setAlpha(128);
	strokePaint.setStyle(Paint.Style.STROKE);
	strokePaint.setStrokeCap(Paint.Cap.ROUND);

	strokePaint.setColor(strokeColor);
  }

  @Override
  protected void onDraw(Canvas canvas) {

	Path borderTriangle = new Path();
	borderTriangle.setFillType(Path.FillType.EVEN_ODD);
	if (senderType == ZKMessage.ZKMessageSenderType.Others) {
	  fillPaint.setColor(othersBubbleColor);
	  // The pointer faces left: with arrowWidth 16, arrowTop 30 and arrowHeight 20, the points are
	  // (16,30), (0,40) and (16,50).
	  borderTriangle.moveTo(arrowWidth, arrowTop);
	  borderTriangle.lineTo(0, arrowTop + arrowHeight / 2);
	  borderTriangle.lineTo(arrowWidth, arrowTop + arrowHeight);
	  borderTriangle.lineTo(arrowWidth, arrowTop);
	  borderTriangle.close();
	  canvas.drawPath(borderTriangle, strokePaint);
	  // Filled after stroking, so the fill is painted over the outline.
	  fillTriangle(canvas);

	} else {
	  fillPaint.setColor(selfBubbleColor);
	  // Mirror image measured from measuredWidth: with a width of 200 and the same sizes, the
	  // points are (184,30), (200,40) and (184,50).
	  borderTriangle.moveTo((measuredWidth - arrowWidth), arrowTop);
	  borderTriangle.lineTo((measuredWidth), arrowTop + arrowHeight / 2);
	  borderTriangle.lineTo((measuredWidth - arrowWidth), arrowTop + arrowHeight);
	  borderTriangle.lineTo((measuredWidth - arrowWidth), arrowTop);
	  borderTriangle.close();
	  canvas.drawPath(borderTriangle, strokePaint);
	  fillTriangle(canvas);
	}
  }

  /**
   * Draws the filled inner triangle of the arrow.
   * 
   * @param canvas
   */
  private void fillTriangle(Canvas canvas) {
	Path fillTriangle = new Path();
	fillTriangle.setFillType(Path.FillType.EVEN_ODD);
	if (senderType == ZKMessage.ZKMessageSenderType.Others) {
	  // Starts 3 px in from the tip and extends 2 px past the outline's base, so the fill covers
	  // the base line and the inside of the outline: with the sizes above, the points are (18,30),
	  // (3,40) and (18,50).
	  fillTriangle.moveTo(arrowWidth + 2, arrowTop);
	  fillTriangle.lineTo(3, arrowTop + arrowHeight / 2);
	  fillTriangle.lineTo(arrowWidth + 2, arrowTop + arrowHeight);
	  fillTriangle.lineTo(arrowWidth + 2, arrowTop);
	  fillTriangle.close();
	  canvas.drawPath(fillTriangle, fillPaint);

	} else {
	  fillTriangle.moveTo(measuredWidth - (arrowWidth + 2), arrowTop);
	  fillTriangle.lineTo(measuredWidth - 3, arrowTop + arrowHeight / 2);
	  fillTriangle.lineTo(measuredWidth - (arrowWidth + 2), arrowTop + arrowHeight);
	  fillTriangle.lineTo(measuredWidth - (arrowWidth + 2), arrowTop);
	  fillTriangle.close();
	  canvas.drawPath(fillTriangle, fillPaint);
	}
  }

  /**
   * Sets who sent the message and redraws the arrow.
   * 
   * @param senderType
   */
  public void setMessageSenderType(ZKMessage.ZKMessageSenderType senderType) {
	this.senderType = senderType;
	invalidate();
  }

}
