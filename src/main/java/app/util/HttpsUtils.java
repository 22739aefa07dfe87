/*
 * Builds TLS material from the bundled raw keystore resource, opened with the same password in
 * both paths. loadKeyManagers loads it as a BKS key store and returns it with a key manager
 * factory initialized from it. createSslSocketFactory loads it as a trust store of the platform
 * default type. It returns a TLS socket factory whose trust managers come from that store, or null
 * after logging if any step fails.
 */
package app.util;

import android.content.Context;
import android.util.Pair;

import com.miui.mishare.connectivity.R;

import app.util2.MiShareLogger;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public abstract class HttpsUtils {

    public static class AllowAllHostnameVerifier implements HostnameVerifier {
        @Override
        public boolean verify(String hostname, SSLSession session) {
            return true;
        }
    }

    public static class TrustAllManager implements X509TrustManager {
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    }

    /**
     * Each call opens a new stream, and both callers close it with try-with-resources.
     */
    private static InputStream openPcRawResource(Context context) {
        return context.getResources().openRawResource(R.raw.pc);
    }

    public static Pair loadKeyManagers(Context context) throws IOException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException {
        KeyStore keyStore = KeyStore.getInstance("BKS");
        // The stream is closed as soon as loading finishes, before the factory is initialized;
        // errors reach the caller as the declared exceptions.
        try (InputStream pcStream = openPcRawResource(context)) {
            keyStore.load(pcStream, "<keystore-password>".toCharArray());
        }
        KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagerFactory.init(keyStore, "<keystore-password>".toCharArray());
        // Returned as a raw Pair, first the key store and then the factory, so callers must cast.
        return Pair.create(keyStore, keyManagerFactory);
    }

    public static SSLSocketFactory createSslSocketFactory(Context context) {
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            try (InputStream pcStream = openPcRawResource(context)) {
                trustStore.load(pcStream, "<keystore-password>".toCharArray());
            }
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init(trustStore);
            // With null key managers this context presents no client certificate; only the trust
            // side comes from the resource.
            sslContext.init(null, trustManagerFactory.getTrustManagers(), new SecureRandom());
            return sslContext.getSocketFactory();
        } catch (Exception e) {
            e.printStackTrace();
            MiShareLogger.warnWithThrowable("HttpsUtils", "getPCSSLSocketFactory fail", e);
            // Callers must handle a null factory.
            return null;
        }
    }

}
