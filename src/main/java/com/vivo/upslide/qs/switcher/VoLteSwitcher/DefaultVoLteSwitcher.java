/*
 * Adds nothing to VoLteSwitcher beyond forwarding its constructor arguments.
 */
package com.vivo.upslide.qs.switcher.VoLteSwitcher;

import android.content.Context;

public class DefaultVoLteSwitcher extends VoLteSwitcher {

    public DefaultVoLteSwitcher(Context context, int uid, String klassName) {
        super(context, uid, klassName);
    }
}
