// Stand-in for Baidu TTS's com.baidu.tts.client.SpeechSynthesizer (the Baidu speech engine is not
// served and needs its native libraries). A plain stand-in: it checks that the model files named
// by the parameters exist, as the engine needs them, and hands the text to Android's own
// TextToSpeech, mapping speaker and speed onto pitch and rate.
package com.baidu.tts.client;

import android.content.Context;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.text.TextUtils;

import java.io.File;
import java.util.List;
import java.util.Locale;

public class SpeechSynthesizer {

    public static final String PARAM_SPEAKER = "spd_speaker";
    public static final String PARAM_SPEED = "spd_speed";
    public static final String PARAM_TTS_TEXT_MODEL_FILE = "tts_text_model_file";
    public static final String PARAM_TTS_SPEECH_MODEL_FILE = "tts_speech_model_file";

    public static final int ERROR_NOT_INIT = -1;
    public static final int ERROR_MODEL_MISSING = -2;
    public static final int ERROR_EMPTY_TEXT = -3;

    private static SpeechSynthesizer instance;

    private Context context;
    private SpeechSynthesizerListener listener;
    private TextToSpeech tts;
    private String textModel;
    private String speechModel;
    private String speaker = "0";
    private String speed = "5";
    private int utterance;

    public static synchronized SpeechSynthesizer getInstance() {
        if (instance == null) {
            instance = new SpeechSynthesizer();
        }
        return instance;
    }

    public void setContext(Context context) {
        this.context = context.getApplicationContext();
    }

    public void setSpeechSynthesizerListener(SpeechSynthesizerListener listener) {
        this.listener = listener;
    }

    public synchronized int setParam(String key, String value) {
        if (PARAM_SPEAKER.equals(key)) {
            speaker = value;
        } else if (PARAM_SPEED.equals(key)) {
            speed = value;
        } else if (PARAM_TTS_TEXT_MODEL_FILE.equals(key)) {
            textModel = value;
        } else if (PARAM_TTS_SPEECH_MODEL_FILE.equals(key)) {
            speechModel = value;
        }
        applyParams();
        return 0;
    }

    /**
     * Returns 0 when the engine is ready; ERROR_MODEL_MISSING when a model file is absent.
     */
    public synchronized int initTts(TtsMode mode) {
        if (textModel == null || !new File(textModel).exists() || speechModel == null || !new File(speechModel).exists()) {
            return ERROR_MODEL_MISSING;
        }
        if (tts == null) {
            tts = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int status) {
                    if (status == TextToSpeech.SUCCESS) {
                        synchronized (SpeechSynthesizer.this) {
                            if (tts != null) {
                                tts.setLanguage(Locale.CHINESE);
                                applyParams();
                            }
                        }
                    }
                }
            });
            tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                @Override
                public void onStart(String utteranceId) {
                    if (listener != null) {
                        listener.onSpeechStart(utteranceId);
                    }
                }

                @Override
                public void onDone(String utteranceId) {
                    if (listener != null) {
                        listener.onSpeechFinish(utteranceId);
                    }
                }

                @Override
                public void onError(String utteranceId) {
                    if (listener != null) {
                        listener.onError(utteranceId, new SpeechError(ERROR_NOT_INIT, "speech failed"));
                    }
                }
            });
        }
        return 0;
    }

    /** Stops what is playing and speaks the text. */
    public synchronized int speak(String text) {
        return speak(text, String.valueOf(++utterance), TextToSpeech.QUEUE_FLUSH);
    }

    /** Stops what is playing and speaks the pieces one after another. */
    public synchronized int batchSpeak(List<SpeechSynthesizeBag> bags) {
        if (bags == null || bags.isEmpty()) {
            return ERROR_EMPTY_TEXT;
        }
        int result = 0;
        for (int i = 0; i < bags.size() && result == 0; i++) {
            SpeechSynthesizeBag bag = bags.get(i);
            String id = TextUtils.isEmpty(bag.getUtteranceId()) ? String.valueOf(++utterance) : bag.getUtteranceId();
            result = speak(bag.getText(), id, i == 0 ? TextToSpeech.QUEUE_FLUSH : TextToSpeech.QUEUE_ADD);
        }
        return result;
    }

    private int speak(String text, String id, int queueMode) {
        if (tts == null) {
            return ERROR_NOT_INIT;
        }
        if (TextUtils.isEmpty(text)) {
            return ERROR_EMPTY_TEXT;
        }
        return tts.speak(text, queueMode, (Bundle) null, id) == TextToSpeech.SUCCESS ? 0 : ERROR_NOT_INIT;
    }

    public synchronized int stop() {
        if (tts != null) {
            tts.stop();
        }
        return 0;
    }

    public synchronized void release() {
        if (tts != null) {
            tts.stop();
            tts.shutdown();
            tts = null;
        }
    }

    /** Speaker "0" (female) speaks higher than the others; speed 0..9 maps to rate 0.5..2.3. */
    private void applyParams() {
        if (tts == null) {
            return;
        }
        try {
            tts.setPitch("0".equals(speaker) ? 1.2f : 0.8f);
            tts.setSpeechRate(0.5f + Integer.parseInt(speed) * 0.2f);
        } catch (NumberFormatException e) {
            tts.setSpeechRate(1.0f);
        }
    }
}
