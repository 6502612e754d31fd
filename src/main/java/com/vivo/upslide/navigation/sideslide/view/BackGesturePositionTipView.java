/*
 * Shows an overlay that marks where each navigation gesture starts: translucent blue strips along
 * the screen edges, each with a label and an arrow. addTips() clears every child except the
 * tips_content view, then adds left and right back strips. Depending on the style
 * NavigationConfiguration reports, it then adds either a bottom home strip and a top-right
 * shortcut strip, or three labelled bottom strips. createGradientView() builds each strip, and
 * createTipLayout() builds and attaches each label with its arrow. setText() and
 * setPositiveButtonClickListener() act on views found by fixed ids.
 */
package com.vivo.upslide.navigation.sideslide.view;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vivo.upslide.R;
import com.vivo.upslide.navigation.NavigationConfiguration;
import com.vivo.upslide.utils.DimenUtils;

import java.util.ArrayList;
import java.util.List;

public class BackGesturePositionTipView extends FrameLayout {

    /**
     * Density is cached at construction and used everywhere below to turn dp into px.
     */
    private float mDensity;
    /**
     * Labels are resolved once from resources in the constructor.
     */
    private String mHomeText;
    private String mBackText;
    private String mShortcutText;


    public BackGesturePositionTipView(Context context) {
        this(context, null);
    }

    public BackGesturePositionTipView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDensity = context.getResources().getDisplayMetrics().density;
        mHomeText = context.getResources().getString(R.string.vivo_upslide_home);
        mBackText = context.getResources().getString(R.string.vivo_upslide_back);
        mShortcutText = context.getResources().getString(R.string.vivo_upslide_shortcut_center);
    }

    public void addTips() {
        // Children are gathered first and removed afterwards, because removing inside the index
        // loop would shift later children down and skip some. This lets addTips() run again
        // without stacking duplicate strips and labels.
        List<View> toRemoveList = new ArrayList<>();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            //移除不是tips_content的其他view
            int id = child.getId();
            if (id != R.id.tips_content) {
                toRemoveList.add(child);
            }
        }
        for (View view : toRemoveList) {
            removeView(view);
        }

        // Side strips are 20 dp wide, 75% of the display height and lifted 23 dp from the bottom,
        // the same 0.75 height fraction the side gesture bars use.
        View lrArea = createGradientView((int) (mDensity * 20), DimenUtils.getInstance(getContext()).getDisplayHeight() * 0.75f, Gravity.BOTTOM | Gravity.LEFT
                , GradientDrawable.Orientation.LEFT_RIGHT, (int) (23 * mDensity));

        View rrArea = createGradientView((int) (mDensity * 20), DimenUtils.getInstance(getContext()).getDisplayHeight() * 0.75f, Gravity.BOTTOM | Gravity.RIGHT
                , GradientDrawable.Orientation.RIGHT_LEFT, (int) (23 * mDensity));
        addView(lrArea);
        addView(rrArea);

        // The left back label's arrow points right (code 1) and the right one points left (code
        // 0), so both point inward from their edge.
        createTipLayout(ViewGroup.LayoutParams.WRAP_CONTENT, (int) (DimenUtils.getInstance(getContext()).getDisplayHeight() * 0.75f), Gravity.BOTTOM | Gravity.LEFT, 1
                , (int) (28 * mDensity), 0, (int) (23 * mDensity), 0, mBackText, (int) (8 * mDensity), false);
        createTipLayout(ViewGroup.LayoutParams.WRAP_CONTENT, (int) (DimenUtils.getInstance(getContext()).getDisplayHeight() * 0.75f), Gravity.BOTTOM | Gravity.RIGHT, 0
                , 0, (int) (28 * mDensity), (int) (23 * mDensity), 0, mBackText, (int) (8 * mDensity), false);

        NavigationConfiguration configuration = NavigationConfiguration.getInstance(getContext());
        if (configuration.isGestureNavStyle1()) {
            // Style 1 uses half-width strips: one centred at the bottom for home, one at the
            // top-right corner for the shortcut.
            View bottomArea = createGradientView(DimenUtils.getInstance(getContext()).getDisplayWidth() / 2, (int) (20 * mDensity)
                    , Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, GradientDrawable.Orientation.BOTTOM_TOP, 0);

            View topArea = createGradientView(DimenUtils.getInstance(getContext()).getDisplayWidth() / 2, (int) (20 * mDensity), Gravity.TOP | Gravity.RIGHT
                    , GradientDrawable.Orientation.TOP_BOTTOM, 0);

            addView(bottomArea);
            addView(topArea);

            createTipLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 2
                    , 0, 0, (int) (36 * mDensity), 0, mHomeText, (int) (8 * mDensity), false);
            // The shortcut label sits 36 dp below the top and 102 dp from the right edge. Its
            // arrow is above the text and points down toward the top strip.
            createTipLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT, 3
                    , 0, (int) (102 * mDensity), 0, (int) (36 * mDensity), mShortcutText, (int) (8 * mDensity), true);
        } else {
            // 渐变背景区域，高度为20dp，长度留2dp
            View leftArea = createGradientView(DimenUtils.getInstance(getContext()).getDisplayWidth() * 0.34f - 2 * mDensity, (int) (20 * mDensity), Gravity.BOTTOM | Gravity.LEFT
                    , GradientDrawable.Orientation.BOTTOM_TOP, 0);
            // Widths are 34%, 32% and 34% of the display width, each less 2 dp. E.g. 1080 px at
            // density 3 gives 361, 339 and 361 px, 1061 in total, so small gaps separate the
            // strips.
            View centerArea = createGradientView(DimenUtils.getInstance(getContext()).getDisplayWidth() * 0.32f - 2 * mDensity, (int) (20 * mDensity), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL
                    , GradientDrawable.Orientation.BOTTOM_TOP, 0);
            View rightArea = createGradientView(DimenUtils.getInstance(getContext()).getDisplayWidth() * 0.34f - 2 * mDensity, (int) (20 * mDensity), Gravity.BOTTOM | Gravity.RIGHT
                    , GradientDrawable.Orientation.BOTTOM_TOP, 0);
            addView(leftArea);
            addView(centerArea);
            addView(rightArea);

            // The outer labels sit 102 dp in from their edges, or 50 dp when the current
            // configuration is portrait.
            int marginToLeft = (int) ((102) * mDensity);
            if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
                marginToLeft = (int) ((50) * mDensity);
            }

            //默认left和right都为快捷中心
            //style2时right为返回，style3时left为返回
            String left = mShortcutText;
            String right = mShortcutText;
            if (configuration.isGestureNavStyle2()) {
                left = mShortcutText;
                right = mBackText;
            } else if (configuration.isGestureNavStyle3()) {
                left = mBackText;
                right = mShortcutText;
            }
            // All three bottom labels sit 36 dp above the bottom, with the text above an upward
            // arrow (code 2).
            createTipLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.LEFT, 2
                    , marginToLeft, 0, (int) (36 * mDensity), 0, left, (int) (8 * mDensity), false);
            createTipLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 2
                    , 0, 0, (int) (36 * mDensity), 0, mHomeText, (int) (8 * mDensity), false);
            createTipLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.RIGHT, 2
                    , 0, marginToLeft, (int) (36 * mDensity), 0, right, (int) (8 * mDensity), false);

        }
    }
    
    /**
     * Searches this whole hierarchy for back_area_tip and does nothing if no such view is found.
     */
    public void setText(String tip) {
        TextView tv = findViewById(R.id.back_area_tip);
        if (tv != null) {
            tv.setText(tip);
        }
    }

    /**
     * Expects a Button with id sure to be present in this hierarchy when called.
     */
    public void setPositiveButtonClickListener(View.OnClickListener listener) {
        Button btn = findViewById(R.id.sure);
        btn.setOnClickListener(listener);
    }

    /**
     * Width and height come in as float so callers can pass fractional px; both are truncated to
     * int. The gradient runs along the given orientation from the opaque colour to the same colour
     * at zero alpha, so each strip fades away from its edge.
     */
    private View createGradientView(float width, float height, int gravity, GradientDrawable.Orientation orientation, int bottomMargin) {
        View view = new View(getContext());
        LayoutParams lp = new LayoutParams((int) width, (int) height);
        lp.gravity = gravity;
        lp.bottomMargin = bottomMargin;
        view.setLayoutParams(lp);
        GradientDrawable gradientDrawable = new GradientDrawable(orientation,
                new int[]{Color.parseColor("#FF456FFF"), Color.parseColor("#00456FFF")});
        view.setBackground(gradientDrawable);
        return view;
    }

    /**
     * @param width             箭头和文字所在view宽
     * @param height            箭头和文字所在view高
     * @param gravity           箭头和文字所在view的gravity
     * @param arrowRotation     箭头方向：0朝左，1朝右，2朝上，3朝下
     * @param marginLeft        箭头和文字所在view左边距lp.leftMargin
     * @param marginRight       箭头和文字所在view右边距lp.rightMargin
     * @param marginBottom      箭头和文字所在view底边距lp.bottomMargin
     * @param marginTop         箭头和文字所在view顶边距lp.topMargin
     * @param tipText           文字
     * @param tipMarginTop      箭头与文字之间的间距
     * @param isArrowOnTopOfTxt true箭头在文字上，否则箭头在文字下
     */
    private void createTipLayout(int width, int height, int gravity, int arrowRotation,
                                 int marginLeft, int marginRight, int marginBottom, int marginTop,
                                 String tipText, int tipMarginTop, boolean isArrowOnTopOfTxt) {
        LayoutParams layoutParams = new LayoutParams(width, height);
        layoutParams.gravity = gravity;
        layoutParams.leftMargin = marginLeft;
        layoutParams.rightMargin = marginRight;
        layoutParams.bottomMargin = marginBottom;
        layoutParams.topMargin = marginTop;

        LinearLayout linearLayout = new LinearLayout(getContext());
        linearLayout.setLayoutParams(layoutParams);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setGravity(Gravity.CENTER);
        // The container is attached before it is filled; the arrow and text are then added in the
        // order isArrowOnTopOfTxt selects.
        addView(linearLayout);

        ImageView navArrow = new ImageView(getContext());
        // The source drawable points right, and setRotation turns it clockwise by degrees, so 180
        // points left, 270 up and 90 down. Any other code leaves it pointing right.
        navArrow.setImageResource(R.drawable.vivo_navigation_tip_arrow_right);
        switch (arrowRotation) {
            case 0:// 朝左箭头
                navArrow.setRotation(180);
                break;
            case 1:// 默认朝右箭头
                break;
            case 2:// 朝上箭头
                navArrow.setRotation(270);
                break;
            case 3:// 朝下箭头
                navArrow.setRotation(90);
                break;
            default:
                break;
        }
        TextView navText = new TextView(getContext());
        navText.setText(tipText);
        navText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        navText.setTextColor(Color.WHITE);
        // Text is 14 dp and white, and wraps at 60 dp wide, so long labels break onto several
        // lines.
        navText.setMaxWidth((int) (60 * mDensity));
        navText.setGravity(Gravity.CENTER);

        if (isArrowOnTopOfTxt) {
            linearLayout.addView(navArrow);
            LinearLayout.LayoutParams layoutParamsTxt = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // tipMarginTop always goes on whichever child comes second, so it is the gap between
            // arrow and text in both orders.
            layoutParamsTxt.topMargin = tipMarginTop;
            linearLayout.addView(navText, layoutParamsTxt);
        } else {
            linearLayout.addView(navText, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            LinearLayout.LayoutParams layoutParamsArrow = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParamsArrow.topMargin = tipMarginTop;
            linearLayout.addView(navArrow, layoutParamsArrow);
        }
    }
}
