/*
 * A LinearLayout for the shortcut panel, holding a header (title, settings and collapse buttons,
 * an optional guide badge) and a container for shortcuts. onFinishInflate must run before the
 * other methods, because it finds the child views they use and routes settings clicks to the Host
 * given through setHost. Children are drawn in reverse order, so earlier children are drawn on top
 * of later ones. The title's scale pivot sits on its leading edge, which is the right edge in RTL,
 * so a scaled title stays anchored there.
 */
package com.vivo.upslide.shortcuts.ui;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vivo.upslide.R;
import com.vivo.upslide.utils.DeviceUtils;

import java.util.Locale;

public class ShortcutCenterLayout extends LinearLayout {

	private Context context;
	/**
	 * Null until setHost is called; settings clicks are dropped while it is null.
	 */
	private Host host;

	private View headerView;
	private FrameLayout shortcutsContainer;
	private TextView titleView;
	private ImageButton collapseButton;
	private ImageButton settingsButton;
	private ImageView newGuideIcon;

	/**
	 * Vertical pivot of 12dp in pixels, used before the title is measured; at density 3 it is
	 * 36px.
	 */
	private float titlePivotY;

	public ShortcutCenterLayout(@NonNull Context context) {
		this(context, null);
	}

	public ShortcutCenterLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);

		this.context = context;
		// Lets children draw into the padding area instead of being clipped at it.
		setClipToPadding(false);
		// Without this, the getChildDrawingOrder override below is never consulted.
		setChildrenDrawingOrderEnabled(true);

		titlePivotY = getResources().getDisplayMetrics().density * 12;
	}

	public void setHost(Host host) {
		this.host = host;
	}

	@Override
	protected int getChildDrawingOrder(int childCount, int i) {
		// With 3 children, drawing step 0 draws child 2 and step 2 draws child 0, so the first
		// child ends up on top.
		return childCount - 1 - i;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// The guide icon may be missing from the layout, so setNewShortcutGuideIconVisibility
		// checks it for null.
		newGuideIcon = findViewById(R.id.shortcut_setting_new);
		settingsButton = findViewById(R.id.btn_shortcut_setting);
		settingsButton.setOnClickListener(view -> {
			if (host != null) {
				host.onSettingsClick();
			}
		});

		headerView = findViewById(R.id.shortcut_center_header);
		shortcutsContainer = findViewById(R.id.shortcuts_container);
		titleView = findViewById(R.id.shortcut_center_title);
		collapseButton = findViewById(R.id.btn_shortcut_collapse);
		updateTitleLayout();
		// The title has no width until the first layout, so the RTL pivot is set again then; the
		// listener removes itself so it runs only once.
		getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				titleView.setPivotX(DeviceUtils.isRtl(getResources()) ? titleView.getMeasuredWidth() : 0);
				getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}
		});
		// 避免事件穿透，消费事件
		headerView.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
	}

	public View getHeaderView() {
		return headerView;
	}

	public View getCollapseButton() {
		return collapseButton;
	}

	public FrameLayout getShortcutsContainer() {
		return shortcutsContainer;
	}

	/**
	 * Scale and pivot are applied at once with the fixed pivot Y, then applied again with half the
	 * measured height as the pivot Y, either now or from a posted runnable.
	 */
	public void setTitleScale(final float scale) {
		titleView.setScaleX(scale);
		titleView.setScaleY(scale);
		titleView.setPivotX(DeviceUtils.isRtl(getResources()) ? titleView.getMeasuredWidth() : 0);
		titleView.setPivotY(titlePivotY);

		// 标题尚未测量时，延迟到布局后再设置
		Runnable setRunnable = new Runnable() {
			@Override
			public void run() {
				titleView.setScaleX(scale);
				titleView.setScaleY(scale);
				titleView.setPivotX(DeviceUtils.isRtl(getResources()) ? titleView.getMeasuredWidth() : 0);
				titleView.setPivotY(titleView.getMeasuredHeight() / 2);
			}
		};
		// A measured height of 0 means the title has not been laid out yet, so the runnable is
		// posted to a later main-thread turn instead.
		if (titleView.getMeasuredHeight() == 0) {
			post(setRunnable);
		} else {
			setRunnable.run();
		}
	}

	/**
	 * Restores the default title text and reapplies the layout direction and pivot.
	 */
	public void resetTitle() {
		titleView.setText(R.string.vivo_upslide_shortcut_controller);
		updateTitleLayout();
	}

	private void updateTitleLayout() {
		// The header direction follows the default locale, while the pivot follows
		// DeviceUtils.isRtl; these are two separate sources.
		int direction = TextUtils.getLayoutDirectionFromLocale(Locale.getDefault());
		titleView.setPivotX(DeviceUtils.isRtl(getResources()) ? titleView.getMeasuredWidth() : 0);
		headerView.setLayoutDirection(direction);
	}

	public void refreshIcons() {
		// Re-resolves both drawables through the stored context, so resource changes made after
		// inflation are picked up.
		settingsButton.setImageDrawable(context.getDrawable(R.drawable.vivo_upslide_shortcut_setting_icon));
		collapseButton.setImageDrawable(context.getDrawable(R.drawable.vivo_upslide_arrow_down_collapse));
	}

	public void setNewShortcutGuideIconVisibility(boolean visible) {
		if (newGuideIcon != null) {
			newGuideIcon.setVisibility(visible ? VISIBLE : GONE);
		}
	}

	public void setHeaderViewAlpha(float alpha) {
		headerView.setAlpha(alpha);
	}

	/**
	 * Callback that receives settings-button clicks from this layout.
	 */
	public interface Host {
		void onSettingsClick();
	}
}
