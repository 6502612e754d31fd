package com.airbnb.lottie;

/**
 * Stand-in for the Lottie fork's result listener (com.airbnb.lottie.LottieListener): hears the
 * result of a load.
 */
public interface LottieListener<T> {
    void onResult(T result);
}
