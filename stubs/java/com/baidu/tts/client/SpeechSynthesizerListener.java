// Stand-in for Baidu TTS's com.baidu.tts.client.SpeechSynthesizerListener (the Baidu speech SDK is
// not served): progress of each spoken piece, by utterance id.
package com.baidu.tts.client;

public interface SpeechSynthesizerListener {

    void onSpeechStart(String utteranceId);

    void onSpeechFinish(String utteranceId);

    void onError(String utteranceId, SpeechError error);
}
