/*
 * Holds a VivoProgressBar inside a FrameLayout for brightness fine-tuning. Both constructors end
 * in attachContext, which stores the context and runs setupView. setProgress forwards to the bar
 * and drops the value while progressBar is null.
 */
package com.vivo.upslide.progress.fine_tuning;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.vivo.upslide.ui.VivoProgressBar;

public class BrightnessFineTuningView extends FrameLayout {

    private Context context;
    private VivoProgressBar progressBar;

    public BrightnessFineTuningView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BrightnessFineTuningView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        attachContext(context);
    }

    public void attachContext(Context context) {
        this.context = context;
        setupView();
    }

    private void setupView() {
    }

    /**
     * 设置调节的亮度进度
     */
    public void setProgress(int progress){
        if (progressBar != null){
            progressBar.setProgress(progress);
        }
    }
}
