package com.tordetia.ebook.app.tts;

import android.content.Context;

import com.baidu.tts.client.SpeechError;
import com.baidu.tts.client.SpeechSynthesizeBag;
import com.baidu.tts.client.SpeechSynthesizer;
import com.baidu.tts.client.SpeechSynthesizerListener;
import com.baidu.tts.client.TtsMode;
import com.tordetia.ebook.app.net.manager.PathManager;

import java.io.File;
import java.util.List;

/**
 * Drives the Baidu speech synthesizer for read-aloud. It is created by SpeechPluginManager on a
 * worker thread once the plugin's libraries are loaded; the model files come from the plugin's
 * data folder {@code <base dir>/BaiduPlugin}. Voices: "0" female, "1" male; speed "0".."9".
 */
public class SpeechEngine implements SpeechSynthesizerListener {

    public interface EngineCallback {
        void onInitResult(boolean ok, boolean sleep);
    }

    private static final String TEXT_MODEL = "bd_etts_text.dat";
    private static final String SPEECH_MODEL = "bd_etts_speech_female.dat";

    private SpeechSynthesizer synthesizer;
    private EngineCallback callback;
    private int initResult;

    public SpeechEngine(Context ctx, EngineCallback cb) {
        callback = cb;
        String dataDir = PathManager.getInstance().getBaseDir() + File.separator + "BaiduPlugin";
        synthesizer = SpeechSynthesizer.getInstance();
        synthesizer.setContext(ctx);
        synthesizer.setSpeechSynthesizerListener(this);
        synthesizer.setParam(SpeechSynthesizer.PARAM_TTS_TEXT_MODEL_FILE, dataDir + File.separator + TEXT_MODEL);
        synthesizer.setParam(SpeechSynthesizer.PARAM_TTS_SPEECH_MODEL_FILE, dataDir + File.separator + SPEECH_MODEL);
        synthesizer.setParam(SpeechSynthesizer.PARAM_SPEAKER, "0");
        synthesizer.setParam(SpeechSynthesizer.PARAM_SPEED, "5");
        initResult = synthesizer.initTts(TtsMode.MIX);
    }

    /**
     * Returns 0 when speaking started, otherwise the engine's error code (the init error when the
     * engine did not start).
     */
    public int speak(String text) {
        if (initResult != 0) {
            return initResult;
        }
        return synthesizer.speak(text);
    }

    public int speakBatch(List<SpeechSynthesizeBag> bags) {
        if (initResult != 0) {
            return initResult;
        }
        return synthesizer.batchSpeak(bags);
    }

    public void setVoice(String voice) {
        synthesizer.setParam(SpeechSynthesizer.PARAM_SPEAKER, voice);
    }

    public void setSpeed(String speed) {
        synthesizer.setParam(SpeechSynthesizer.PARAM_SPEED, speed);
    }

    public void release() {
        synthesizer.release();
    }

    @Override
    public void onSpeechStart(String utteranceId) {
    }

    @Override
    public void onSpeechFinish(String utteranceId) {
    }

    /** A failure while speaking tells the reader the engine is not usable. */
    @Override
    public void onError(String utteranceId, SpeechError error) {
        if (callback != null) {
            callback.onInitResult(false, false);
        }
    }
}
