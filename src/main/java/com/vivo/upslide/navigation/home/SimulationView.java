package com.vivo.upslide.navigation.home;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

/**
 * Draws the icon bitmap that stands in for the app window while it shrinks into its launcher
 * icon, inside the bounds the animation moves.
 */
public class SimulationView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final RectF bounds = new RectF();
    private Bitmap simulation;

    public SimulationView(Context context) {
        super(context);
    }

    public void setSimulation(Bitmap bitmap) {
        simulation = bitmap;
        invalidate();
    }

    public void updateBounds(RectF rect) {
        bounds.set(rect);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (simulation != null && !simulation.isRecycled() && !bounds.isEmpty()) {
            canvas.drawBitmap(simulation, null, bounds, paint);
        }
    }
}
