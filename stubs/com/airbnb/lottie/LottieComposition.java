package com.airbnb.lottie;

import org.json.JSONObject;

/**
 * Stand-in for the Lottie fork's composition (com.airbnb.lottie.LottieComposition): an animation
 * read from its JSON asset. It keeps its length (frames "ip" to "op" at "fr"
 * frames a second); nothing is rendered.
 */
public class LottieComposition {

    private final long duration;

    LottieComposition(String json) throws org.json.JSONException {
        JSONObject root = new JSONObject(json);
        double frameRate = root.optDouble("fr", 0);
        double frames = root.optDouble("op", 0) - root.optDouble("ip", 0);
        this.duration = frameRate > 0 && frames > 0 ? Math.round(frames / frameRate * 1000) : 0;
    }

    long getDuration() {
        return duration;
    }
}
