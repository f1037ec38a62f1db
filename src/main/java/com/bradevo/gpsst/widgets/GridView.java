/*
 * On each onDraw it draws two vertical and two horizontal lines at the thirds of the view, then a
 * red circle with a cross at the centre. toggleShowOnlyTarget flips a flag and asks for a redraw,
 * which hides or restores the thirds while the target always stays.
 */
package com.bradevo.gpsst.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Overlay over the location-info map: a grid of thirds and a target at the centre, where the map's
 * camera target lies. It can show the target alone.
 */
public class GridView extends View {
    private final Paint gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint targetPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean showOnlyTarget;

    public GridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Strokes are set in dp: on a density-2 screen the grid line is 2 px and the target stroke
        // 4 px.
        float density = getResources().getDisplayMetrics().density;
        gridPaint.setColor(Color.argb(120, 255, 255, 255));
        gridPaint.setStrokeWidth(density);
        targetPaint.setColor(Color.RED);
        targetPaint.setStyle(Paint.Style.STROKE);
        targetPaint.setStrokeWidth(2 * density);
    }

    public void toggleShowOnlyTarget() {
        showOnlyTarget = !showOnlyTarget;
        invalidate();
    }

    public boolean isShowOnlyTarget() {
        return showOnlyTarget;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        if (!showOnlyTarget) {
            for (int i = 1; i < 3; i++) {
                // For a 900 px wide view, i = 1 and 2 put lines at x = 300 and 600; dividing by 3f
                // keeps widths that 3 does not divide from being truncated.
                canvas.drawLine(width * i / 3f, 0, width * i / 3f, height, gridPaint);
                canvas.drawLine(0, height * i / 3f, width, height * i / 3f, gridPaint);
            }
        }
        // The radius is 16 dp and each arm of the cross reaches twice that from the centre, so at
        // density 2 the circle has a 32 px radius and the cross spans 128 px.
        float radius = 16 * getResources().getDisplayMetrics().density;
        float cx = width / 2f;
        float cy = height / 2f;
        canvas.drawCircle(cx, cy, radius, targetPaint);
        canvas.drawLine(cx - 2 * radius, cy, cx + 2 * radius, cy, targetPaint);
        canvas.drawLine(cx, cy - 2 * radius, cx, cy + 2 * radius, targetPaint);
    }
}
