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
        public boolean verify(String str, SSLSession sSLSession) {
            return true;
        }
    }

    public static class TrustAllManager implements X509TrustManager {
        @Override
        public void checkClientTrusted(X509Certificate[] x509CertificateArr, String str) {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] x509CertificateArr, String str) {
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    }

    private static InputStream openPcRawResource(Context context) {
        return context.getResources().openRawResource(R.raw.pc);
    }

    public static Pair loadKeyManagers(Context context) throws IOException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException {
        KeyStore instance = KeyStore.getInstance("BKS");
        try (InputStream openPcRawResource = openPcRawResource(context)) {
            instance.load(openPcRawResource, "<keystore-password>".toCharArray());
        }
        KeyManagerFactory instance2 = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        instance2.init(instance, "<keystore-password>".toCharArray());
        return Pair.create(instance, instance2);
    }

    public static SSLSocketFactory createSslSocketFactory(Context context) {
        try {
            SSLContext instance = SSLContext.getInstance("TLS");
            KeyStore instance2 = KeyStore.getInstance(KeyStore.getDefaultType());
            try (InputStream pcStream = openPcRawResource(context)) {
                instance2.load(pcStream, "<keystore-password>".toCharArray());
            }
            TrustManagerFactory instance3 = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            instance3.init(instance2);
            instance.init(null, instance3.getTrustManagers(), new SecureRandom());
            return instance.getSocketFactory();
        } catch (Exception e) {
            e.printStackTrace();
            MiShareLogger.warnWithThrowable("HttpsUtils", "getPCSSLSocketFactory fail", e);
            return null;
        }
    }

}
