/*
 * A TextView that picks between two layouts from the language of the application's configured
 * locale. Chinese uses wrap-content width, one em per line, up to 10 lines and no rotation. Other
 * languages rotate the text 90°, with a width taken from the fixedWidth attribute in dp or from
 * the width measured earlier, both multiplied by scale, and with englishMaxLines lines. The first
 * style is applied 200 ms after construction; refreshLocale and setScale apply it again
 * immediately, and the optional tip text resource is reloaded each time.
 */
package com.vivo.upslide.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vivo.upslide.R;
import com.vivo.upslide.utils.DeviceUtils;
import com.vivo.upslide.utils.UpSlideLog;

import java.util.Locale;

public class LocaledTextView extends TextView {
    private Context context;
    // 缩放系数
    private float scale = 1f;

    private int tipTextResId;
    private int fixedWidth;
    private int englishMaxLines;
    private boolean isChineseStyle;
    private Locale locale;
    /**
     * Width captured while not in Chinese style; 0 until the view has been laid out.
     */
    private int baseWidth;
    private int baseHeight;
    /**
     * baseHeight is read from the layout params only once, so scaling always starts from the
     * original height.
     */
    private boolean baseHeightSaved;

    public LocaledTextView(Context context) {
        this(context, null);
    }

    public LocaledTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LocaledTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context, attrs);
    }

    private void initView(Context context, AttributeSet attrs) {
        this.context = context;
        readAttributes(attrs);
        initLocaleStyle();

    }

    private void readAttributes(AttributeSet attrs) {
        if (attrs != null) {
            TypedArray typedArr = context.obtainStyledAttributes(attrs, R.styleable.LocaledTextView);
            // Attribute indices 0–2 of the styleable, read only when an attribute set is given:
            // max lines (default 2), fixed width (default 0) and tip text resource (default -1).
            englishMaxLines = typedArr.getInt(0, 2);
            tipTextResId = typedArr.getResourceId(2, -1);
            fixedWidth = typedArr.getInteger(1, 0);
            typedArr.recycle();
        }
    }

    private void initLocaleStyle() {
        updateLocale();
        // updateTipStyle reads the layout params and the drawn width, so the first styling waits
        // 200 ms. draw=true forces it even if the style already matches.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                boolean isChineseTitle = isChineseLocale();
                applyLocaleStyle(isChineseTitle, true);
            }
        }, 200);
    }


    public void refreshLocale() {
        updateLocale();
        boolean isChineseTitle = isChineseLocale();
        applyLocaleStyle(isChineseTitle, false);
    }


    private void updateLocale() {
        Context applicationContext = context.getApplicationContext();
        Resources resources = applicationContext.getResources();
        Configuration configuration = resources.getConfiguration();
        // Uses the application context's configuration, not this view's own context.
        this.locale = configuration.locale;
    }

    private boolean isChineseLocale() {
        return locale != null && locale.getLanguage().equals(Locale.CHINESE.getLanguage());
    }

    private void applyLocaleStyle(boolean isChineseTitle, boolean draw) {
        updateTipStyle(isChineseTitle, draw);
        if (tipTextResId != -1) {
            this.setText(getContext().getString(tipTextResId));
        }
        // Stored after styling, so updateTipStyle compares against the previous style and captures
        // baseWidth only while the view is still non-Chinese.
        isChineseStyle = isChineseTitle;
    }

    private void updateTipStyle(boolean isChinese, boolean draw) {
        UpSlideLog.logInfo("LocaledTextView", "onLocaleChanged-setTipLocaleStyle: isChinese == " + isChinese);
        // Restyles only when forced or when the language class has changed.
        if (draw || isChineseStyle != isChinese) {
            ViewGroup.LayoutParams layoutParams = getLayoutParams();
            if (!baseHeightSaved) {
                baseHeight = layoutParams.height;
                baseHeightSaved = true;
            }
            if (baseWidth == 0 && !isChineseStyle) {
                baseWidth = getWidth();
            }
            if (isChinese) {
                // 中文显示
                layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                // Only a positive pixel height is scaled; WRAP_CONTENT and MATCH_PARENT are
                // negative and pass through unchanged.
                layoutParams.height = baseHeight > 0 ? (int) (baseHeight * scale) : baseHeight;
                setEms(1);
                setMaxLines(10);
                setRotation(0.0f);
            } else {
                // 非中文显示
                if (fixedWidth == 0) {
                    // Uses the width drawn before any Chinese styling, which is 0 before the first layout.
                    layoutParams.width = (int) (baseWidth * scale);
                } else {
                    // Example: fixedWidth 40 and scale 0.5 give dpToPx(20).
                    layoutParams.width = DeviceUtils.dpToPx(fixedWidth * scale);
                }
                setEms(50);
                setMaxLines(englishMaxLines);
                setRotation(90.0f);
            }
            setLayoutParams(layoutParams);
        }
    }

    // 缩放widget大小
    public void setScale(float scale) {
        this.scale = scale;
        refreshLocale();
    }

    /**
     * Reporting no overlapping rendering lets the framework apply alpha without an offscreen
     * layer.
     */
    @Override
    public boolean hasOverlappingRendering() {
        return false;
    }
}
