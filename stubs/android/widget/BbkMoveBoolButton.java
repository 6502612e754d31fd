package android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * Stand-in for the vendor ROM's two-state switch (android.widget.BbkMoveBoolButton): a stock
 * Switch whose BBK listener hears the changes the user makes (tap or drag). Checking it from code
 * does not call the listener, so a list row can be set up before its listener is attached.
 */
public class BbkMoveBoolButton extends Switch {

    public interface OnCheckedChangeListener {
        void onCheckedChanged(BbkMoveBoolButton buttonView, boolean isChecked);
    }

    private OnCheckedChangeListener bbkListener;
    private boolean fromUser;

    public BbkMoveBoolButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnBBKCheckedChangeListener(OnCheckedChangeListener listener) {
        bbkListener = listener;
    }

    @Override
    public void setChecked(boolean checked) {
        boolean changed = checked != isChecked();
        super.setChecked(checked);
        if (changed && fromUser && bbkListener != null) {
            bbkListener.onCheckedChanged(this, checked);
        }
    }

    @Override
    public boolean performClick() {
        fromUser = true;
        try {
            return super.performClick();
        } finally {
            fromUser = false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        fromUser = true;
        try {
            return super.onTouchEvent(event);
        } finally {
            fromUser = false;
        }
    }
}
