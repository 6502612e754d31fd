/*
 * Quick-settings tile that launches activities of the com.bbk.VoiceAssistant package. A tap picks
 * one of three activities from two Settings.Global flags, and a long press always targets
 * SettingActivity. When pending is set, both gestures hand a Bundle of package, class and flags to
 * the EventBus as a LaunchFromKeyguardEvent instead of starting the activity. bindState loads the
 * icon, and refreshState passes it through applyStyle with the current text and color.
 */
package com.vivo.upslide.qs.switcher.vivoice;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;

import com.vivo.upslide.R;
import com.vivo.upslide.event.LaunchFromKeyguardEvent;
import com.vivo.upslide.qs.switcher.BaseSwitcher;
import com.vivo.upslide.qs.switcher.SwitcherHelper;
import com.vivo.upslide.recents.events.EventBus;
import com.vivo.upslide.utils.UpSlideLog;

public class VivoiceSwitcher extends BaseSwitcher {

    public VivoiceSwitcher(Context context, int position, String spec) {
        super(context, position, spec);
    }

    @Override
    public void attachController(SwitcherHelper controller) {
        super.attachController(controller);
    }

    @Override
    public void initListeners() {
        bindState();
    }

    @Override
    public void bindState() {
        // Only icon is set; the normal and selected variants are cleared so none from an earlier
        // bind remains.
        normalIcon = null;
        icon = loadIcon("VivoiceSwitcher", R.drawable.vivo_upslide_switcher_vivoice, icon);
        selectedIcon = null;
    }

    @Override
    public void refreshState() {
        buildState();
    }

    @Override
    public void initViews() {
        clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap reports type 0 and a long press reports type 1, each with value 1, so the
                // two gestures stay distinguishable in the reports.
                notifyStateChanged();
                applyTextLayout();
                reportEvent("VivoiceSwitcher", "0", "1");
            }
        };
    }

    @Override
    public void initData() {
        longClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                notifyStateChanged();
                // On the pending path the launch is delegated with event code 2, carrying the same
                // package, class and FLAG_ACTIVITY_NEW_TASK that the direct launch uses.
                if (pending) {
                    Bundle bundle = new Bundle();
                    bundle.putString("pkgname", "com.bbk.VoiceAssistant");
                    bundle.putString("classname", "com.bbk.VoiceAssistant.SettingActivity");
                    bundle.putInt("flags", Intent.FLAG_ACTIVITY_NEW_TASK);
                    LaunchFromKeyguardEvent event = new LaunchFromKeyguardEvent(2, bundle);
                    EventBus.getDefault().send(event);
                    reportEvent("VivoiceSwitcher", "1", "1");
                } else {
                    // startActivity is wrapped so that a missing or unexported activity only logs
                    // an error. The event is reported either way, and returning true consumes the
                    // long press.
                    try {
                        UpSlideLog.logInfo("VivoiceSwitcher", "mVivoiceLongClickListener");
                        Intent i = new Intent();
                        i.setClassName("com.bbk.VoiceAssistant", "com.bbk.VoiceAssistant.SettingActivity");
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(i);
                    } catch (Exception e) {
                        UpSlideLog.logError("VivoiceSwitcher", "mVivoiceLongClickListener, e = " + e);
                    }
                    reportEvent("VivoiceSwitcher", "1", "1");
                }
                return true;
            }
        };
    }

    /**
     * Chooses the target activity: VoiceAssistantActivity when the switch flag is 1, otherwise
     * LauchTipActivity until the tip flag is 1, otherwise SettingActivity. For example, SWITCH
     * unset (-1) with TIP 1 opens SettingActivity. The pending branch sends this choice as event
     * code 3; the other branch starts it directly and logs any failure.
     */
    private void applyTextLayout() {
        if (pending) {
            Bundle bundle = new Bundle();
            bundle.putString("pkgname", "com.bbk.VoiceAssistant");
            if (isSwitchOn()) {
                bundle.putString("classname", "com.bbk.VoiceAssistant.VoiceAssistantActivity");
            } else if (!isTipShown()) {
                bundle.putString("classname", "com.bbk.VoiceAssistant.LauchTipActivity");
            } else {
                bundle.putString("classname", "com.bbk.VoiceAssistant.SettingActivity");
            }
            bundle.putInt("flags", Intent.FLAG_ACTIVITY_NEW_TASK);
            LaunchFromKeyguardEvent event = new LaunchFromKeyguardEvent(3, bundle);
            EventBus.getDefault().send(event);
        } else {
            Intent voiceAssistantIntent = new Intent();
            if (isSwitchOn()) {
                voiceAssistantIntent.setClassName("com.bbk.VoiceAssistant",
                        "com.bbk.VoiceAssistant.VoiceAssistantActivity");
            } else if (!isTipShown()) {
                voiceAssistantIntent.setClassName("com.bbk.VoiceAssistant",
                        "com.bbk.VoiceAssistant.LauchTipActivity");
            } else {
                voiceAssistantIntent.setClassName("com.bbk.VoiceAssistant",
                        "com.bbk.VoiceAssistant.SettingActivity");
            }
            voiceAssistantIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                context.startActivity(voiceAssistantIntent);
            } catch (Exception e) {
                UpSlideLog.logError("VivoiceSwitcher", "startVoiceAssitant error, e = " + e);
            }
        }
    }

    /**
     * A missing key reads as -1, so only an explicit 1 counts as on. isTipShown applies the same
     * rule, so an unset tip flag sends the tap to LauchTipActivity.
     */
    private boolean isSwitchOn() {
        return Settings.Global.getInt(context.getContentResolver(),
                "com.bbk.VoiceAssistant.SWITCH", -1) == 1;
    }

    private boolean isTipShown() {
        return Settings.Global.getInt(context.getContentResolver(),
                "com.bbk.VoiceAssistant.TIP", -1) == 1;
    }

    /**
     * A null icon skips sizing and reaches applyStyle as null. Otherwise the icon gets its
     * intrinsic bounds, which a drawable needs before it is drawn.
     */
    private void buildState() {
        Drawable drawable = this.icon;
        if (drawable != null) {
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        }
        SwitcherStyle style = new SwitcherStyle();
        style.color = this.textColor;
        style.text = textView.getText();
        style.icon = drawable;
        applyStyle(style);
    }

    @Override
    protected void reportEvent(String item, String type, String value) {
        super.reportEvent(item, type, value);
    }
}
