/*
 * Networking helpers for the transfer server: building an OkHttp client builder, building a server
 * SSLContext, and sizing socket buffers from kernel limits. createSslContext switches the default
 * locale to English while it generates a fresh self-signed key and certificate, then restores the
 * previous locale. The buffer getters read a /proc value once through shellExec, clamp it, and
 * cache it in a static field so later calls skip the shell.
 */
package filetransfer.server;

import io.netty.handler.ssl.util.SelfSignedCertificate;

import app.util2.MiShareLogger;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;

abstract class NetUtils {

    /**
     * Cached buffer sizes; -1 means not yet read, and any positive value is returned as is.
     */
    private static int rmemMax = -1;
    private static int wmemMax = -1;

    private static HostnameVerifier createTrustAllVerifier() {
        return new HostnameVerifier() {
            @Override
            public boolean verify(String hostname, SSLSession session) {
                return true;
            }
        };
    }

    /**
     * poolSize caps the idle connections the pool keeps, idle ones are evicted after 10 seconds,
     * and connects time out after 3 seconds; any checked exception from SSL setup is rethrown as a
     * RuntimeException.
     */
    static OkHttpClient.Builder createHttpClientBuilder(int poolSize) {
        try {
            final TrustManager trustManager[] = new TrustManager[]{
                    new X509TrustManager() {
                        @Override
                        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                        }

                        @Override
                        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                        }

                        @Override
                        public X509Certificate[] getAcceptedIssuers() {
                            return new X509Certificate[0];
                        }
                    }
            };
            final SSLContext ctx = SSLContext.getInstance("TLSv1.2");
            ctx.init(null, trustManager, new SecureRandom());
            return new OkHttpClient.Builder()
                    .connectTimeout(3L, TimeUnit.SECONDS)
                    .sslSocketFactory(ctx.getSocketFactory(), (X509TrustManager) trustManager[0]) //信任所有证书
                    .connectionPool(new ConnectionPool(poolSize, 10L, TimeUnit.SECONDS))
                    .hostnameVerifier(createTrustAllVerifier());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static SSLContext createSslContext() throws IOException, KeyManagementException, KeyStoreException,
            NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException {
        // The JVM-wide default locale is English for the whole generation, so other threads see it
        // too in that window; finally restores the saved locale even when generation throws.
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.ENGLISH);

        try {
            return createSelfSignedSslContext();

        } finally {
            Locale.setDefault(locale);
        }
    }

    private static SSLContext createSelfSignedSslContext() throws IOException, KeyManagementException, KeyStoreException,
            NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException {
        // Each call generates a new key pair and certificate, so two contexts never share an
        // identity.
        final SelfSignedCertificate cert = new SelfSignedCertificate();
        final KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading from a null stream initialises an empty in-memory keystore, which is required
        // before setKeyEntry.
        keyStore.load(null, null);
        keyStore.setKeyEntry("123", cert.key(), null, new Certificate[]{cert.cert()});

        final KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        // The password given here must match the one the key was stored with just above (both
        // null), or the key cannot be recovered.
        kmf.init(keyStore, null);

        final TrustManager trustManager[] = new TrustManager[]{
                new X509TrustManager() {
                    @Override
                    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                    }

                    @Override
                    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                    }

                    @Override
                    public X509Certificate[] getAcceptedIssuers() {
                        return new X509Certificate[0];
                    }
                }
        };
        final SSLContext ctx = SSLContext.getInstance("TLSv1.2");
        // Key managers from the keystore make this context present the self-signed certificate
        // when used on the server side.
        ctx.init(kmf.getKeyManagers(), trustManager, new SecureRandom());
        return ctx;
    }

    /**
     * Runs the command and returns only the first line of its stdout, null when there is no
     * output, or "" after logging any failure; the finally block destroys the process in every
     * case.
     */
    private static String shellExec(String command) {
        Closeable inputStream = null;
        Process process = null;

        String result;
        try {
            process = Runtime.getRuntime().exec(command);
            inputStream = process.getInputStream();
            Closeable inputStreamReader = new InputStreamReader((java.io.InputStream) inputStream);

            String outputLine;
            try {
                BufferedReader bufferedReader = new BufferedReader((InputStreamReader) inputStreamReader);
                // Reassigned so the outer finally closes the reader chain rather than only the raw
                // stream.
                inputStream = bufferedReader;
                outputLine = bufferedReader.readLine();
            } finally {
                try {
                    inputStreamReader.close();
                } catch (Throwable throwable) {
                }

            }

            // readLine strips the line terminator, so a value such as "212992" can be parsed
            // directly; the outer finally still runs after this return.
            return outputLine;
        } catch (Throwable throwable) {
            MiShareLogger.errorWithThrowable("WebSocketUtils", "shellExec: " + command, throwable);
            result = "";
        } finally {
            if (process != null) {
                process.destroy();
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Throwable throwable) {
                }
            }
        }

        return result;
    }

    /**
     * Example: an rmem_max of 212992 is raised to 1048576 and 8388608 is capped to 5242880; null
     * or "" from shellExec makes Integer.valueOf throw, giving the 1 MiB fallback.
     */
    public static int getReadBufferSize() {
        if (rmemMax > 0) {
            return rmemMax;
        }

        try {
            String output = shellExec("cat /proc/sys/net/core/rmem_max");
            int value = Integer.valueOf(output);
            rmemMax = Math.min(Math.max(value, 1024 * 1024), 5 * 1024 * 1024);
        } catch (Throwable ignored) {
            rmemMax = 1024 * 1024;
        }

        return rmemMax;
    }

    /**
     * Same clamping and fallback as the read size, but from wmem_max; ArchiveStream calls this
     * when its class is loaded.
     */
    public static int getWriteBufferSize() {
        if (wmemMax > 0) {
            return wmemMax;
        }

        try {
            String output = shellExec("cat /proc/sys/net/core/wmem_max");
            int value = Integer.valueOf(output);
            wmemMax = Math.min(Math.max(value, 1024 * 1024), 5 * 1024 * 1024);
        } catch (Throwable ignored) {
            wmemMax = 1024 * 1024;
        }

        return wmemMax;
    }

}
