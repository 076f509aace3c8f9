// Stand-in for Baidu TTS's SpeechSynthesizer: no voice engine; each text is "spoken" on a background thread, its events paced by length and speed.
package com.baidu.tts.client;

import android.text.TextUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class SpeechSynthesizer {

    public static final String PARAM_SPEAKER = "per";
    public static final String PARAM_SPEED = "spd";

    private static SpeechSynthesizer instance;

    private final Map<String, String> params = new HashMap<>();
    private final LinkedList<SpeechSynthesizeBag> queue = new LinkedList<>();
    private SpeechSynthesizerListener listener;
    private Thread worker;
    private boolean ready;
    private boolean paused;
    private int generation;
    private int nextId;

    public static synchronized SpeechSynthesizer getInstance() {
        if (instance == null) {
            instance = new SpeechSynthesizer();
        }
        return instance;
    }

    public synchronized void setSpeechSynthesizerListener(SpeechSynthesizerListener listener) {
        this.listener = listener;
    }

    /** PARAM_SPEED "0".."9" sets the pace of later texts; other keys are kept. */
    public synchronized int setParam(String key, String value) {
        params.put(key, value);
        return 0;
    }

    public synchronized int initTts(TtsMode mode) {
        ready = true;
        return 0;
    }

    public int speak(String text) {
        SpeechSynthesizeBag bag = new SpeechSynthesizeBag();
        bag.setText(text);
        return batchSpeak(Collections.singletonList(bag));
    }

    /** Queues the texts in order; -1 before initTts or for an empty text, else 0. */
    public synchronized int batchSpeak(List<SpeechSynthesizeBag> bags) {
        for (SpeechSynthesizeBag bag : bags) {
            if (!ready || TextUtils.isEmpty(bag.getText())) {
                return -1;
            }
        }
        for (SpeechSynthesizeBag bag : bags) {
            if (bag.getUtteranceId() == null) {
                bag.setUtteranceId(String.valueOf(nextId++));
            }
            queue.add(bag);
        }
        if (worker == null) {
            worker = new Thread(this::work, "tts");
            worker.setDaemon(true);
            worker.start();
        }
        notifyAll();
        return 0;
    }

    public synchronized int pause() {
        paused = true;
        return 0;
    }

    public synchronized int resume() {
        paused = false;
        notifyAll();
        return 0;
    }

    /** Drops the queue and ends the current text without its finish event. */
    public synchronized int stop() {
        queue.clear();
        generation++;
        paused = false;
        notifyAll();
        return 0;
    }

    private void work() {
        try {
            while (true) {
                SpeechSynthesizeBag bag;
                SpeechSynthesizerListener l;
                int g;
                long pace;
                synchronized (this) {
                    while (queue.isEmpty()) {
                        wait();
                    }
                    bag = queue.removeFirst();
                    l = listener;
                    g = generation;
                    String speed = params.get(PARAM_SPEED);
                    // Each character takes 60 + 20 × (9 − speed) ms here, so speed 5 or none gives
                    // 140 ms and 9 gives 60 ms; Baidu's engine instead plays real audio at that
                    // speed.
                    pace = 60 + 20 * (9 - Math.max(0, Math.min(9, speed == null ? 5 : Integer.parseInt(speed))));
                }
                String id = bag.getUtteranceId();
                String text = bag.getText();
                if (l == null) {
                    continue;
                }
                if (text.trim().isEmpty()) {
                    l.onError(id, new SpeechError(-1, "nothing to speak"));
                    continue;
                }
                l.onSynthesizeStart(id);
                // An empty byte array stands for the sound in this stub, with progress set to the
                // whole text at once, whereas Baidu's engine hands over synthesized audio data.
                l.onSynthesizeDataArrived(id, new byte[0], text.length());
                l.onSynthesizeFinish(id);
                l.onSpeechStart(id);
                boolean spoken = true;
                for (int i = 1; i <= text.length() && spoken; i++) {
                    spoken = waitFor(g, pace);
                    if (spoken) {
                        l.onSpeechProgressChanged(id, i);
                    }
                }
                if (spoken) {
                    l.onSpeechFinish(id);
                }
            }
        } catch (InterruptedException e) {
            synchronized (this) {
                worker = null;
            }
        }
    }

    /** Waits ms of speaking time (paused time not counted); false when stop() came meanwhile. */
    private synchronized boolean waitFor(int g, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        for (long left = ms; g == generation && (paused || left > 0); left = end - System.currentTimeMillis()) {
            if (paused) {
                wait();
                end = System.currentTimeMillis() + ms;
            } else {
                wait(left);
            }
        }
        return g == generation;
    }
}
