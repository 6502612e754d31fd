/*
 * Backs a switcher tile that toggles the global zen_mode setting and mirrors its state.
 * initListeners binds the two icons, loads four Lottie animations (on, off and their night
 * variants) and registers a ContentObserver. The observer's changes are posted to handler and end
 * in refreshState, the only place zenModeOn is read from Settings. A click plays the matching
 * animation and writes the toggled state, but turning the mode on first goes through a prompt
 * dialog unless the user saved a choice to skip it. A long click opens the zen mode settings
 * screen, either directly or through a LaunchFromKeyguardEvent when pending is set.
 */
package com.vivo.upslide.qs.switcher.zenmode;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.LottieListener;
import com.vivo.upslide.R;
import com.vivo.upslide.datacollect.CollectDataHelper;
import com.vivo.upslide.event.CollectDataEvent;
import com.vivo.upslide.event.LaunchFromKeyguardEvent;
import com.vivo.upslide.qs.switcher.BaseSwitcher;
import com.vivo.upslide.recents.events.EventBus;
import com.vivo.upslide.utils.CompatibilityUtils;
import com.vivo.upslide.utils.UpSlideLog;

import java.util.HashMap;

public class ZenModeSwitcher extends BaseSwitcher{
 
    private ZenModeObserver observer;
    /**
     * Checkbox state of the current prompt. It is reset to false each time a new prompt is built
     * and persisted by savePromptChoice only when true.
     */
    private boolean doNotPromptChecked;
    /**
     * Last prompt built; isPromptShowing and the guard in showPromptDialog use it to avoid
     * stacking prompts.
     */
    private AlertDialog promptDialog;
    /**
     * Cached copy of the zen_mode setting. It is updated only in refreshState, so click handling
     * and onBusEvent see the value from the last refresh.
     */
    private boolean zenModeOn;

    public ZenModeSwitcher(Context context, int id, String name) {
        super(context, id, name);
        doNotPromptChecked = false;
        zenModeOn = false;
    }

    @Override
    public void refreshState(){
        // Any non-zero zen_mode value counts as on; a missing setting reads as 0, which means off.
        zenModeOn = Settings.Global.getInt(mContext.getContentResolver(), "zen_mode", 0) != 0;
        if(!zenModeOn){
            // normalIcon holds the on drawable and icon the off one (see bindState); only the
            // drawable about to be shown gets its bounds set.
            if(this.icon!=null) {
                this.icon.setBounds(0, 0, this.icon.getIntrinsicWidth(), this.icon.getIntrinsicHeight());
            }
        }else{
            if(normalIcon!=null) {
                normalIcon.setBounds(0, 0, normalIcon.getIntrinsicWidth(), normalIcon.getIntrinsicHeight());
            }
        }
        SwitcherStyle style=new SwitcherStyle();

        style.text = textView.getText();
        // Example: zen_mode = 1 gives activeColor with normalIcon, while zen_mode = 0 gives
        // textColor with icon.
        if(zenModeOn){
            style.color=activeColor;
        }else{
            style.color=textColor;
        }

        style.icon=this.icon;
        if(zenModeOn){
            style.icon=normalIcon;
        }

        applyStyle(style);
    }

    @Override
    public void initListeners(){
        bindState();
        applyTextLayout();
        observer = new ZenModeObserver(mContext);
        observer.registerObserver();
    }

    @Override
    public void bindState(){

        // normalIcon comes straight from resources, while icon goes through loadIcon with the
        // current icon passed in.
        this.normalIcon = mContext.getDrawable(R.drawable.vivo_upslide_switcher_zen_mode_on);
        this.icon = this.loadIcon("ZenModeSwitcher", R.drawable.vivo_upslide_switcher_zen_mode_off, this.icon);
        this.selectedIcon=null;
    }

    /**
     * Loads the on, off, night-on and night-off animations by file name. Each listener keeps the
     * first composition delivered and then removes itself. Until a loader reports, the matching
     * composition field keeps whatever value it had.
     */
    public void applyTextLayout(){

        tabName = "anim_zen_mode_switcher_on.json";
        opName = "anim_zen_mode_switcher_off.json";
        extraName = "anim_zen_mode_switcher_on_night.json";
        specArgument = "anim_zen_mode_switcher_off_night.json";
        statusName=null;

        enterAnimator = animationLoader.load(tabName);
        enterAnimator.addListener(new LottieListener<LottieComposition>() {

            @Override
            public void onResult(LottieComposition composition) {
                enterComposition = composition;
                enterAnimator.removeListener(this);
            }
        });
        exitAnimator = animationLoader.load(opName);
        exitAnimator.addListener(new LottieListener<LottieComposition>() {

            @Override
            public void onResult(LottieComposition composition) {
                exitComposition = composition;
                exitAnimator.removeListener(this);
            }
        });

        enableAnimator = animationLoader.load(extraName);
        enableAnimator.addListener(new LottieListener<LottieComposition>() {

            @Override
            public void onResult(LottieComposition composition) {
                enableComposition = composition;
                enableAnimator.removeListener(this);
            }
        });
        disableAnimator = animationLoader.load(specArgument);
        disableAnimator.addListener(new LottieListener<LottieComposition>() {

            @Override
            public void onResult(LottieComposition composition) {
                disableComposition = composition;
                disableAnimator.removeListener(this);
            }
        });
    }

    @Override
    public void initViews(){

        clickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Taps during a running animation are dropped, so the setting is not toggled again
                // mid-animation.
                if(isAnimating()){
                    UpSlideLog.logDebug("ZenModeSwitcher", "Click during Animation running, return");
                    return;
                }
                // Only turning the mode on is gated by the prompt; turning it off never shows it.
                // When the prompt is shown, its open button does the switching itself.
                if(!zenModeOn && !isPromptSkipped()) {
                    showPromptDialog();
                    return;
                }

                LottieComposition composition;
                // The composition follows the current state and night mode. If on, it uses disable
                // in night mode and exit otherwise; if off, it uses enable in night mode and enter
                // otherwise.
                if(zenModeOn){
                    composition=controller.isNightModeUsed() ? disableComposition :exitComposition;
                }else{
                    composition=controller.isNightModeUsed() ? enableComposition : enterComposition;
                }
                playAnimation(zenModeOn,composition);
                // setZenMode receives the state from before the toggle; the prompt's open button
                // passes false, the value zenModeOn has there. zenModeOn is not changed here and
                // waits for refreshState to reread the setting.
                CompatibilityUtils.ZenModeCompatibility.setZenMode(mContext, zenModeOn);
                // The reported value is the new state: 1 when switching on, 0 when switching off.
                reportEvent("ZenModeSwitcher", "0", zenModeOn ? "0" : "1");

            }
        };
    }

    @Override
    public void initData(){

        longClickListener = new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                // Both branches open the zen mode settings screen with NEW_TASK | SINGLE_TOP. With
                // pending set, the action and flags travel in the event bundle instead of being
                // started here.
                if (pending) {
                    notifyStateChanged();
                    final Bundle bundle = new Bundle(); // 携带要传递的数据
                    bundle.putString("action", Settings.ACTION_ZEN_MODE_SETTINGS);
                    bundle.putInt("flags", Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    LaunchFromKeyguardEvent event=new LaunchFromKeyguardEvent(
                            2,bundle);
                    EventBus.getDefault().send(event);
                    reportEvent("ZenModeSwitcher", "1", "1");
                } else {
                    try {
                        Intent intent = new Intent(Settings.ACTION_ZEN_MODE_SETTINGS);
                        intent.addFlags(
                                Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        mContext.startActivity(intent);
                        // notifyStateChanged sits inside the try after the start, so a failed
                        // start skips the state notification but still reports the long click
                        // below.
                        notifyStateChanged();
                    } catch (Exception e) {
                        UpSlideLog.logError("ZenModeSwitcher","mWifiLongClickListener, e = " + e);
                    }
                    reportEvent("ZenModeSwitcher", "1", "1");
                }
                return true;
            }
        };
    }

    /**
     * Reads the persisted skip flag; it is false when nothing was ever saved.
     */
    private boolean isPromptSkipped() {
        SharedPreferences spf = PreferenceManager.getDefaultSharedPreferences(mContext);
        return spf.getBoolean("zen_mode_do_not_prompt", false);
    }

    private void showPromptDialog() {
        // Runs even when a prompt is already showing and no new one is built.
        notifyStateChanged();
        if (promptDialog == null || !promptDialog.isShowing()) {
            // Each new prompt starts unchecked, matching the checkbox state set just below.
            doNotPromptChecked = false;
            View dialogView = LayoutInflater.from(mContext).inflate(R.layout.layout_zen_mode_prompt, null);
            TextView tips = (TextView) dialogView.findViewById(R.id.tv_tips);
            tips.setText(R.string.vivo_switcher_zen_mode_prompt_dialog_tips);
            CheckBox doNotPromptCB = (CheckBox) dialogView.findViewById(R.id.cb_do_not_prompt);
            doNotPromptCB.setText(R.string.vivo_switcher_zen_mode_prompt_dialog_do_not_prompt);
            doNotPromptCB.setChecked(doNotPromptChecked);
            doNotPromptCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    doNotPromptChecked = isChecked;

                }
            });
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext, 51314692);
            builder.setTitle(R.string.vivo_switcher_zen_mode_prompt_dialog_title);
            builder.setView(dialogView);
            builder.setPositiveButton(R.string.vivo_switcher_zen_mode_prompt_dialog_open, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Called with false, the value zenModeOn holds whenever the prompt is shown;
                    // the checkbox choice is then saved before the report.
                    CompatibilityUtils.ZenModeCompatibility.setZenMode(mContext, false);
                    savePromptChoice();
                    reportEvent("ZenModeSwitcher", "0", "1");
                }
            });
            builder.setNegativeButton(R.string.vivo_switcher_zen_mode_prompt_dialog_cancel, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Cancel also saves the checkbox, so a checked box suppresses future prompts
                    // even though the mode stays unchanged.
                    savePromptChoice();

                }
            });
            promptDialog = builder.create();
            // The window type is set before show(), as it must be fixed before the window is
            // added.
            promptDialog.getWindow().setType(2009);
            promptDialog.show();
            showUpslideDialog();

            // Every way of closing the prompt, by a button or otherwise, ends in
            // updateDialogSetting.
            promptDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                    updateDialogSetting();
                }
            });
        }
    }

    /**
     * Writes only a true value, and nothing in this class clears it, so once saved the prompt
     * stays skipped.
     */
    private void savePromptChoice() {
        if (doNotPromptChecked) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
            SharedPreferences.Editor edit = sp.edit();
            edit.putBoolean("zen_mode_do_not_prompt", true);
            edit.apply();
        }
    }

    /**
     * Dismisses the last prompt if one exists; the field is kept, so isPromptShowing then returns
     * false through isShowing.
     */
    public void dismissPrompt() {
        if (promptDialog != null) {
            promptDialog.dismiss();
        }
    }

    public boolean isPromptShowing() {
        return promptDialog != null && promptDialog.isShowing();
    }

    /**
     * Answers a CollectDataEvent by sending the cached zenModeOn as status 1 or 0, as of the last
     * refreshState.
     */
    public final void onBusEvent(CollectDataEvent event) {
        HashMap<String, String> map = new HashMap<>();
        map.put("option", "collectData");
        map.put("tab", "ZenModeSwitcher");
        map.put("status", zenModeOn ? "1" : "0");
        CollectDataHelper.getInstance(mContext).collect("1063", "106346", map);

    }

    // Refreshes the tile whenever the zen mode setting or its config changes.
    private final class ZenModeObserver extends ContentObserver{
        /**
         * Both the mode itself and the config etag are watched; a change to either leads to the
         * same refresh.
         */
        private final Uri zenModeUri=Settings.Global.getUriFor("zen_mode");
        private final Uri etagUri=Settings.Global.getUriFor("zen_mode_config_etag");
        private ContentResolver resolver=null;

        public ZenModeObserver(Context context){
            // No handler is given, so onChange arrives on a binder thread, and the refresh is
            // therefore posted to handler to run on that handler's thread.
            super(null);
            resolver=context.getContentResolver();
        }

        public void registerObserver(){
            // With notifyForDescendants false, only these exact URIs trigger onChange.
            resolver.registerContentObserver(zenModeUri, false, this);
            resolver.registerContentObserver(etagUri, false, this);
        }

        @Override
        public void onChange(boolean selfChange, Uri zenModeUri){
            super.onChange(selfChange, zenModeUri);
            handler.post(new Runnable(){
                @Override
                public void run() {
                    refreshState();
                }
            });

        }
    }
}
