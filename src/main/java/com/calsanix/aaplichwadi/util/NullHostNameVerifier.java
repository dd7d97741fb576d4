/*
 * Checks a TLS hostname by passing it to the platform's default HttpsURLConnection verifier, and
 * returns that result unchanged.
 */
package com.calsanix.aaplichwadi.util;

import android.util.Log;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public class NullHostNameVerifier implements HostnameVerifier {
    @Override
    public boolean verify(String hostname, SSLSession session) {
        // Delegate to the platform's standard hostname check
        boolean verified = HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
        // Only approvals are logged; a rejected host returns false with no log line.
        if (verified) {
            Log.i("RestUtilImpl", "Approving certificate for " + hostname);
        }
        return verified;
    }
}
