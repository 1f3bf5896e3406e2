package com.tordetia.ebook.app.wifi;

/**
 * The LAN upload server's settings: it listens on the device's address at this port, and the Wi-Fi
 * screen shows http://&lt;ip&gt;:&lt;port&gt; to type into a browser.
 */
public class WifiServerConfig {

    private static final int PORT = 12580;

    public static int getPort() {
        return PORT;
    }
}
