/*
 * A TextView that shows its text vertically. When the text's locale is Chinese, each character is
 * drawn upright in its own bold Paint, stacked top to bottom. Otherwise the canvas is rotated and
 * the normal text layout is drawn sideways. onMeasure swaps the width and height specs so the
 * rotated content gets the room it needs.
 */
package com.vivo.upslide.shortcuts.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import com.vivo.upslide.R;

import java.util.Locale;

public class VerticalTextView extends TextView {

	/**
	 * Fixed in the constructor: bottom gravity gives -90° (text reads upward), any other gravity
	 * gives +90°.
	 */
	private final boolean rotated90;
	private Rect textBounds = new Rect();
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private String text;
	private Locale locale;

	public VerticalTextView(Context ctx, AttributeSet attr) {
		super(ctx, attr);

		paint.setTypeface(Typeface.DEFAULT_BOLD);

		// Styleable indices are 0 for text, 1 for color and 2 for size; the defaults are 42px and
		// opaque black.
		TypedArray arr = ctx.obtainStyledAttributes(attr, R.styleable.VerticalTextView);
		setTextStr(arr.getString(0));
		paint.setTextSize(arr.getDimensionPixelSize(2, 42));
		setTextColor(arr.getColor(1, 0xFF000000));
		arr.recycle();

		int grav = getGravity();
		if (Gravity.isVertical(grav) && (grav & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM) {
			// Bottom vertical gravity becomes top and the horizontal bits are kept.
			setGravity((grav & Gravity.HORIZONTAL_GRAVITY_MASK) | Gravity.TOP);
			rotated90 = false;
		} else {
			rotated90 = true;
		}
	}

	public void setTextStr(String str) {
		text = str;
		setText(str);
		// The locale is captured only here, so a later locale change takes effect on the next
		// setTextStr call.
		locale = getContext()
				.getApplicationContext()
				.getResources()
				.getConfiguration()
				.locale;
	}

	@Override
	public void setTextColor(int color) {
		// Keeps the private paint's color in step, because the Chinese path draws with paint
		// rather than getPaint().
		paint.setColor(color);
		super.setTextColor(color);
	}

	private boolean isChineseLanguage() {
		// Only the language code is compared, so Chinese in any region takes the stacked path.
		return locale != null && locale.getLanguage().equals(Locale.CHINESE.getLanguage());
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (isChineseLanguage()) {
			int offsetY = 0;
			int offsetX = 0;

			if (text == null) {
				return;
			}
			int textLen = text.length();
			int measuredWidth = getMeasuredWidth();
			String subStr;
			for (int i = 0; i < textLen; i++) {
				subStr = text.substring(i, i + 1);
				paint.getTextBounds(subStr, 0, 1, textBounds);

				if (offsetX == 0) { // 居中显示
					// Set from the first character only, and every character then shares that x; a
					// width of 100 with a 40px glyph gives x=30.
					offsetX = (measuredWidth - textBounds.width()) / 2;
				}
				canvas.drawText(subStr, offsetX, offsetY + textBounds.height(), paint);
				// Each character moves down by its own bounds height plus a fixed 12px gap.
				offsetY += textBounds.height() + 12;
			}
		} else {
			TextPaint textPaint = getPaint();
			textPaint.setColor(getCurrentTextColor());
			textPaint.drawableState = getDrawableState();

			canvas.save();
			textPaint.getTextBounds(getText().toString(), 0, getText().length(), textBounds);

			if (rotated90) {
				// Shifts right by the width minus half the text height, then turns clockwise so
				// the lines run downward.
				canvas.translate(getWidth() - textBounds.height() / 2, 0);
				canvas.rotate(90);
			} else {
				// Moves the origin to the bottom-left corner, then turns counter-clockwise so the
				// text reads upward.
				canvas.translate(0, getHeight());
				canvas.rotate(-90);
			}

			// set the text block to be new origin
			canvas.translate(getCompoundPaddingLeft(), getExtendedPaddingTop());
			getLayout().draw(canvas);
			canvas.restore();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// 宽高互换测量，用于旋转后的绘制
		super.onMeasure(heightMeasureSpec, widthMeasureSpec);
		// A horizontal measure of 200x40 is reported as 40x200.
		setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
	}
}
