package com.fenmenex.asr;

/**
 * Text from the recognizer: the whole transcript so far when partial, the final text otherwise.
 * The language is a code such as "en", or "" when unknown.
 */
public class VoxtralResult {
    private final String result;
    private final String language;
    private final boolean partial;

    public VoxtralResult(String result, String language, boolean partial) {
        this.result = result;
        this.language = language;
        this.partial = partial;
    }

    public String getResult() {
        return result;
    }

    public String getLanguage() {
        return language;
    }

    public boolean isPartial() {
        return partial;
    }
}
