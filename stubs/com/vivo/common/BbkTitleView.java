package com.vivo.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Stand-in for the vendor ROM's title bar view (com.vivo.common.BbkTitleView): a row with a left
 * button, the centre title and a right button. Buttons stay hidden until shown; each runs the
 * listener it was set up with.
 */
public class BbkTitleView extends LinearLayout {

    public static final int TITLE_BTN_NORMAL = 0;
    public static final int TITLE_BTN_BACK = 1;

    private final Button leftButton;
    private final TextView centerView;
    private final Button rightButton;

    public BbkTitleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        leftButton = new Button(context);
        centerView = new TextView(context);
        centerView.setGravity(Gravity.CENTER);
        rightButton = new Button(context);
        leftButton.setVisibility(View.INVISIBLE);
        rightButton.setVisibility(View.INVISIBLE);
        addView(leftButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(centerView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        addView(rightButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void setCenterText(CharSequence text) {
        centerView.setText(text);
    }

    public void setOnTitleClickListener(View.OnClickListener listener) {
        centerView.setOnClickListener(listener);
    }

    public void initLeftButton(String text, int type, View.OnClickListener listener) {
        initButton(leftButton, text, type, listener);
    }

    public void initRightButton(String text, int type, View.OnClickListener listener) {
        initButton(rightButton, text, type, listener);
    }

    public void showLeftButton() {
        leftButton.setVisibility(View.VISIBLE);
    }

    public void showRightButton() {
        rightButton.setVisibility(View.VISIBLE);
    }

    public void setLeftButtonEnable(boolean enabled) {
        leftButton.setEnabled(enabled);
    }

    public void setRightButtonEnable(boolean enabled) {
        rightButton.setEnabled(enabled);
    }

    private static void initButton(Button button, String text, int type, View.OnClickListener listener) {
        // A back button with no text shows the back arrow.
        button.setText(type == TITLE_BTN_BACK && (text == null || text.isEmpty()) ? "<" : text);
        button.setOnClickListener(listener);
    }
}
