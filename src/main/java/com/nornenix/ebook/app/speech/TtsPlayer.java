/*
 * Wraps the Baidu speech synthesizer as a process-wide singleton and relays its playback events to
 * one TtsCallback on the main thread. Until init succeeds, speak and batchSpeak return -1 and
 * stop, pause and resume do nothing. The player registers itself as the engine's listener; each
 * playback event is mapped to a small code, and post switches on that code back to the matching
 * callback method. A later init replaces the callback, so events after it go to the newest caller.
 */
package com.nornenix.ebook.app.speech;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.baidu.tts.client.SpeechError;
import com.baidu.tts.client.SpeechSynthesizeBag;
import com.baidu.tts.client.SpeechSynthesizer;
import com.baidu.tts.client.SpeechSynthesizerListener;
import com.baidu.tts.client.TtsMode;

import java.util.List;

/**
 * Reads page text aloud through the Baidu TTS engine.
 */
public class TtsPlayer implements SpeechSynthesizerListener {

    private static final TtsPlayer instance = new TtsPlayer();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private SpeechSynthesizer synthesizer;
    /**
     * Written by init and read by post on the engine's threads; post copies it to a local before
     * use.
     */
    private SpeechSupport.TtsCallback callback;

    public static TtsPlayer getInstance() {
        return instance;
    }

    public void init(Activity activity, final SpeechSupport.TtsCallback callback) {
        this.callback = callback;
        // The engine is initialised only once; a repeat call skips initTts and reports isReady as
        // true.
        final boolean wasReady = synthesizer != null;
        boolean success = true;
        if (!wasReady) {
            SpeechSynthesizer engine = SpeechSynthesizer.getInstance();
            engine.setSpeechSynthesizerListener(this);
            // initTts returns 0 on success; on failure synthesizer stays null, so the next init
            // tries again.
            success = engine.initTts(TtsMode.ONLINE) == 0;
            if (success) {
                synthesizer = engine;
            }
        }
        final boolean ok = success;
        // onInit is posted on success, on failure and when the engine was already ready, so each
        // init call yields one onInit.
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onInit(ok, wasReady);
            }
        });
    }

    public int speak(String text) {
        // -1 means there is no engine; otherwise the engine's own result code is returned.
        return synthesizer == null ? -1 : synthesizer.speak(text);
    }

    public int batchSpeak(List<SpeechSynthesizeBag> bags) {
        return synthesizer == null ? -1 : synthesizer.batchSpeak(bags);
    }

    public void stop() {
        if (synthesizer != null) {
            synthesizer.stop();
        }
    }

    public void pause() {
        if (synthesizer != null) {
            synthesizer.pause();
        }
    }

    public void resume() {
        if (synthesizer != null) {
            synthesizer.resume();
        }
    }

    /**
     * "1" male voice, "0" female.
     */
    public void setSpeaker(String speaker) {
        // Set on SpeechSynthesizer.getInstance() rather than on the field, so this does not depend
        // on init having succeeded.
        SpeechSynthesizer.getInstance().setParam(SpeechSynthesizer.PARAM_SPEAKER, speaker);
    }

    public void setSpeed(int speed) {
        // The engine takes its parameters as strings, so the number is converted.
        SpeechSynthesizer.getInstance().setParam(SpeechSynthesizer.PARAM_SPEED, String.valueOf(speed));
    }

    /**
     * Event codes: 0 start, 1 progress, 2 finish, any other code error. With no callback set, the
     * event is dropped.
     */
    private void post(final int event, final String utteranceId, final int progress) {
        // Captured now, so an event that is already queued still reaches the callback that was
        // current when the engine reported it, even if init replaces it.
        final SpeechSupport.TtsCallback target = callback;
        if (target == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                switch (event) {
                    case 0:
                        target.onSpeechStart();
                        break;
                    case 1:
                        target.onSpeechProgress(utteranceId, progress);
                        break;
                    case 2:
                        target.onSpeechFinish();
                        break;
                    default:
                        target.onSpeechError();
                        break;
                }
            }
        });
    }

    /**
     * Synthesis events are ignored; only playback events are forwarded.
     */
    @Override
    public void onSynthesizeStart(String utteranceId) {
    }

    @Override
    public void onSynthesizeDataArrived(String utteranceId, byte[] data, int progress) {
    }

    @Override
    public void onSynthesizeFinish(String utteranceId) {
    }

    @Override
    public void onSpeechStart(String utteranceId) {
        post(0, utteranceId, 0);
    }

    @Override
    public void onSpeechProgressChanged(String utteranceId, int progress) {
        post(1, utteranceId, progress);
    }

    @Override
    public void onSpeechFinish(String utteranceId) {
        post(2, utteranceId, 0);
    }

    @Override
    public void onError(String utteranceId, SpeechError error) {
        post(3, utteranceId, 0);
    }
}
