// Stand-in for Baidu TTS's com.baidu.tts.client.TtsMode (the Baidu speech SDK is not served).
package com.baidu.tts.client;

public enum TtsMode {
    ONLINE, MIX
}
