/*
 * A BbkTitleView subclass whose constructors both end in the base two-argument constructor, with a
 * null attribute set when created from code.
 */
package com.vivo.upslide.ui;

import android.content.Context;
import android.util.AttributeSet;

import com.vivo.common.BbkTitleView;

// 对外提供BbkTitleView的标题按钮常量
public class StatusBarTitleView extends BbkTitleView {
    public static final int titleBtnNormal = TITLE_BTN_NORMAL;
    public static final int titleBtnBack = TITLE_BTN_BACK;

    public StatusBarTitleView(Context context) {
       this(context, null);
    }

    public StatusBarTitleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
