/*
 * Supplies TLS for the library's HTTPS connections: a TLS 1.2 SSLContext built fresh on each call,
 * and the platform's default host-name verifier, held once in a static field.
 */
package app.abtest.support;

import static app.abtest.AbTestUtils.log;

import android.util.Log;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

/**
 * TLS for the library's HTTPS requests: TLS 1.2 with the platform's default key and trust
 * managers, so certificates and host names stay checked.
 */
public class TlsSetup {

    public static final HostnameVerifier hostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();

    /**
     * Returns null, logged, when the platform cannot give a TLS 1.2 context.
     */
    public static SSLContext getSslContext() {
        try {
            SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
            // Null arguments make init use the default key manager, trust manager and
            // SecureRandom.
            sslContext.init(null, null, null);
            return sslContext;
        } catch (Exception e) {
            log.e(Log.getStackTraceString(e));
            return null;
        }
    }
}
