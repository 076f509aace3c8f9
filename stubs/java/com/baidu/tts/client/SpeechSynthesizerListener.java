// Stand-in for Baidu TTS's SpeechSynthesizerListener: events of each utterance, on the engine's thread.
package com.baidu.tts.client;

public interface SpeechSynthesizerListener {

    void onSynthesizeStart(String utteranceId);

    void onSynthesizeDataArrived(String utteranceId, byte[] data, int progress);

    void onSynthesizeFinish(String utteranceId);

    void onSpeechStart(String utteranceId);

    /** progress = characters of the utterance spoken so far (one call per character). */
    void onSpeechProgressChanged(String utteranceId, int progress);

    void onSpeechFinish(String utteranceId);

    void onError(String utteranceId, SpeechError error);
}
