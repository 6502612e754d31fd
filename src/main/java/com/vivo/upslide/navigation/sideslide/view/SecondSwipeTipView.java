/*
 * Draws one arrow bitmap against an edge of the view to show the direction of a second swipe.
 * showAtPosition() anchors the arrow at a given coordinate, and showAligned() places it at the
 * start, centre or end of the edge. Both record the placement mode and pass the direction to
 * updateArrow(), which loads the matching bitmap and requests onDraw(). One of them must be called
 * before the view is drawn, because arrowBitmap is assigned only in updateArrow().
 */
package com.vivo.upslide.navigation.sideslide.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import com.vivo.upslide.R;

public class SecondSwipeTipView extends View {

    private Bitmap arrowBitmap;
    private Paint paint;
    // 1: 左侧, 2: 右侧, 4: 底部
    private int direction;
    /**
     * Chooses between showAtPosition() placement and showAligned() placement in onDraw().
     */
    private boolean isFixedPosition;
    private float fixedX;
    private float fixedY;

    private int alignment;

    public SecondSwipeTipView(Context context) {
        super(context);

        paint = new Paint();
        paint.setAntiAlias(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (isFixedPosition) { // 固定位置
            if (direction == 1) {
                // The arrow's vertical centre sits on fixedY, using integer division, e.g. a
                // bitmap 61 px high is shifted up 30. Only the bottom edge uses fixedX, and only
                // the side edges use fixedY.
                canvas.drawBitmap(arrowBitmap, 0, fixedY - arrowBitmap.getHeight() / 2, paint);
            } else if (direction == 2) {
                canvas.drawBitmap(arrowBitmap, getMeasuredWidth() - arrowBitmap.getWidth(),
                        fixedY - arrowBitmap.getHeight() / 2, paint);
            } else if (direction == 4) {
                canvas.drawBitmap(arrowBitmap, fixedX - arrowBitmap.getWidth() / 2,
                        getMeasuredHeight() - arrowBitmap.getHeight(), paint);
            }
        } else { // 按对齐方式绘制：0起始端留边距，1居中，2末端留边距
            // Trace for a side arrow with measured height 1000, bitmap height 60 and margin 40:
            // alignment 0 draws at top 40, 1 at 470 and 2 at 900; any other value draws at 0.
            int margin = getResources().getDimensionPixelOffset(R.dimen.upslide_gesture_arrow_margin);
            if (direction == 1) {
                int top;
                switch (alignment) {
                    case 0:
                        top = margin;
                        break;
                    case 1:
                        top = (getMeasuredHeight() - arrowBitmap.getHeight()) / 2;
                        break;
                    case 2:
                        top = getMeasuredHeight() - margin - arrowBitmap.getHeight();
                        break;
                    default:
                        top = 0;
                        break;
                }
                canvas.drawBitmap(arrowBitmap, 0, top, paint);
            } else if (direction == 2) {
                int top;
                switch (alignment) {
                    case 0:
                        top = margin;
                        break;
                    case 1:
                        top = (getMeasuredHeight() - arrowBitmap.getHeight()) / 2;
                        break;
                    case 2:
                        top = getMeasuredHeight() - margin - arrowBitmap.getHeight();
                        break;
                    default:
                        top = 0;
                        break;
                }
                canvas.drawBitmap(arrowBitmap, getMeasuredWidth() - arrowBitmap.getWidth(), top, paint);
            } else if (direction == 4) {
                int left;
                switch (alignment) {
                    case 0:
                        left = margin;
                        break;
                    case 1:
                        left = (getMeasuredWidth() - arrowBitmap.getWidth()) / 2;
                        break;
                    case 2:
                        left = getMeasuredWidth() - margin - arrowBitmap.getWidth();
                        break;
                    default:
                        left = 0;
                        break;
                }
                canvas.drawBitmap(arrowBitmap, left, getMeasuredHeight() - arrowBitmap.getHeight(), paint);
            }
        }
    }

    public void showAligned(int swipeDirection, int alignment) {
        isFixedPosition = false;
        this.alignment = alignment;
        updateArrow(swipeDirection);
    }

    public void showAtPosition(int direction, float x, float y) {
        isFixedPosition = true;
        this.fixedX = x;
        this.fixedY = y;
        updateArrow(direction);
    }

    /**
     * For a direction other than 1, 2 or 4, the previous bitmap is kept but direction still
     * changes, so onDraw() matches no branch and draws nothing. Each call decodes a new bitmap
     * from resources.
     */
    private void updateArrow(int swipeDirection) {
        direction = swipeDirection;
        if (swipeDirection == 1) {
            arrowBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.vivo_upslide_tip_arrow_h_270);
        } else if (swipeDirection == 2) {
            arrowBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.vivo_upslide_tip_arrow_h_90);
        } else if (swipeDirection == 4) {
            arrowBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.vivo_upslide_tip_arrow_v_0);
        }
        // Requests a redraw so the new arrow and placement appear.
        invalidate();
    }
}
