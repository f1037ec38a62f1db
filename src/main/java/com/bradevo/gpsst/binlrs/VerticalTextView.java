/*
 * Draws a TextView's text turned a quarter turn. It reads top to bottom by default, or bottom to
 * top when the declared gravity has a bottom vertical part. Measuring swaps width and height so
 * the text is laid out as if horizontal, and onDraw rotates the canvas before drawing that layout;
 * the typeface comes from a styled attribute.
 */
package com.bradevo.gpsst.binlrs;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.Gravity;

import com.bradevo.gpsst.R;
import com.bradevo.gpsst.utils.Typefaces;

public class VerticalTextView extends AppCompatTextView
{
    /**
     * True unless the declared vertical gravity was bottom; fixed at construction and read only by
     * onDraw.
     */
    final boolean topDown;

    String ttfName;

    public VerticalTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        TypedArray a = null;
        try {
            a = getContext().obtainStyledAttributes(attrs, R.styleable.NKTextView);
            ttfName = a.getString(0);       // ttf
        }
        finally {
            if (a != null) {
                a.recycle();
            }
        }
        init();

		int gravity = getGravity();
		if (Gravity.isVertical(gravity) && (gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM) {
			setGravity((gravity & Gravity.HORIZONTAL_GRAVITY_MASK) | Gravity.TOP);
			topDown = false;
		} else {
			topDown = true;
		}
    }

    private void init() {
        Typeface tf = Typefaces.get(this.getContext(), ttfName);
        super.setTypeface(tf);
    }

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Width and height specs are passed swapped so the layout is measured in its unrotated
		// frame, then the result is swapped back for the parent.
		super.onMeasure(heightMeasureSpec, widthMeasureSpec);
		setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
	}

	@Override
	protected void onDraw(Canvas canvas) {
		TextPaint textPaint = getPaint();
		textPaint.setColor(getCurrentTextColor());
		textPaint.drawableState = getDrawableState();

		canvas.save();

		if (topDown) {
			// A layout point (x, y) lands at (width - y, x), so text runs down with its top on the
			// right edge; the other branch gives (y, height - x), so text runs up.
			canvas.translate(getWidth(), 0);
			canvas.rotate(90);
		} else {
			canvas.translate(0, getHeight());
			canvas.rotate(-90);
		}

		canvas.translate(getCompoundPaddingLeft(), getExtendedPaddingTop());

		getLayout().draw(canvas);
		canvas.restore();
	}
}
