package com.airbnb.lottie;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Stand-in for the Lottie fork's load task (the obfuscated com.airbnb.lottie.k, a LottieTask):
 * holds the composition a load produced and hands it to each listener added, at once when it is
 * there. A load whose asset is missing produces nothing. a(listener) and b(listener) are the
 * fork's names for addListener and removeListener.
 */
public class k {

    private final LottieComposition result;
    private final Set<LottieListener<LottieComposition>> listeners = new LinkedHashSet<>();

    k(LottieComposition result) {
        this.result = result;
    }

    public synchronized k addListener(LottieListener<LottieComposition> listener) {
        listeners.add(listener);
        if (result != null) {
            listener.onResult(result);
        }
        return this;
    }

    public synchronized k removeListener(LottieListener<LottieComposition> listener) {
        listeners.remove(listener);
        return this;
    }

    public k a(LottieListener<LottieComposition> listener) {
        return addListener(listener);
    }

    public k b(LottieListener<LottieComposition> listener) {
        return removeListener(listener);
    }
}
