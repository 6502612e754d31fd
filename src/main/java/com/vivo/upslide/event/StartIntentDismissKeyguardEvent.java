/*
 * Bus event carrying one Intent, held by reference exactly as the constructor received it.
 */
package com.vivo.upslide.event;

import android.content.Intent;

import com.vivo.upslide.recents.events.EventBus;

public class StartIntentDismissKeyguardEvent extends EventBus.Event {

    public Intent intent;

    public StartIntentDismissKeyguardEvent(Intent intent) {
        this.intent = intent;
    }
}
