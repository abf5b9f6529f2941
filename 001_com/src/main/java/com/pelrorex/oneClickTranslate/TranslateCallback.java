package com.pelrorex.oneClickTranslate;

/**
 * Receives translation failures; no success callback is declared here.
 */
public interface TranslateCallback {
    /**
     * When a translate error occurs
     */
    void onTranslateError(Throwable e);
}
