/*
 * Builds an SSLContext from an optional set of X.509 certificates and an optional BKS client key
 * store. It returns the context's socket factory together with the trust manager it was
 * initialised with. Any failure along the way surfaces as an IllegalStateException wrapping the
 * cause.
 */
package com.tordetia.ebook.app.net.https;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Builds the TLS socket factory and trust manager for OkHttp. Without certificates the system's
 * trusted CAs are used; given certificates, only they are trusted. A BKS key store with its
 * password adds a client key.
 */
public class SslConfig {

    public static class SslParams {
        public SSLSocketFactory sslSocketFactory;
        public X509TrustManager trustManager;
    }

    public static SslParams createParams(InputStream[] certificates, InputStream bksFile, String password) {
        try {
            // This stays null when no certificates are given, and TrustManagerFactory.init(null)
            // then falls back to the platform's default trusted CAs.
            KeyStore trustStore = null;
            if (certificates != null && certificates.length > 0) {
                CertificateFactory factory = CertificateFactory.getInstance("X.509");
                trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
                trustStore.load(null);
                for (int i = 0; i < certificates.length; i++) {
                    Certificate certificate = factory.generateCertificate(certificates[i]);
                    // Entries get the aliases cert0, cert1 and so on. Each input stream is closed
                    // once its certificate has been read.
                    trustStore.setCertificateEntry("cert" + i, certificate);
                    certificates[i].close();
                }
            }
            TrustManagerFactory trustFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustFactory.init(trustStore);
            X509TrustManager trustManager = null;
            // If the factory returns several X509TrustManagers, the last one is kept.
            for (TrustManager manager : trustFactory.getTrustManagers()) {
                if (manager instanceof X509TrustManager) {
                    trustManager = (X509TrustManager) manager;
                }
            }

            KeyManager[] keyManagers = null;
            // A client key is loaded only when both the store and its password are given. The same
            // password unlocks both the store and the keys inside it.
            if (bksFile != null && password != null) {
                KeyStore clientStore = KeyStore.getInstance("BKS");
                clientStore.load(bksFile, password.toCharArray());
                KeyManagerFactory keyFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                keyFactory.init(clientStore, password.toCharArray());
                keyManagers = keyFactory.getKeyManagers();
            }

            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(keyManagers, new TrustManager[]{trustManager}, null);

            // The trust manager is returned next to the factory because OkHttp's
            // sslSocketFactory(factory, trustManager) takes the two together.
            SslParams params = new SslParams();
            params.sslSocketFactory = sslContext.getSocketFactory();
            params.trustManager = trustManager;
            return params;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
