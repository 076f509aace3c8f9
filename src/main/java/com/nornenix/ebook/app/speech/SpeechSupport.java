package com.nornenix.ebook.app.speech;

/**
 * Holder of the read-aloud callback.
 */
public class SpeechSupport {

    /**
     * Events of TtsPlayer, delivered on the UI thread.
     */
    public interface TtsCallback {

        /**
         * success: the engine is usable; isReady: it was already running before this init.
         */
        void onInit(boolean success, boolean isReady);

        void onSpeechStart();

        void onSpeechProgress(String utteranceId, int progress);

        /**
         * One utterance (one chunk of a batch) finished.
         */
        void onSpeechFinish();

        void onSpeechError();
    }
}
