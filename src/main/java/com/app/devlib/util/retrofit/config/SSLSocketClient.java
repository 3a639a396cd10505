/*
 * Supplies the platform's default TLS socket factory and hostname verifier for HTTP clients.
 */
package com.app.devlib.util.retrofit.config;

import android.content.Context;

import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

public class SSLSocketClient {

    /**
     * The system's socket factory, which checks the server's certificate against the trusted CAs.
     */
    public static SSLSocketFactory getSSLSocketFactory(Context context) {
        try {
            return SSLContext.getDefault().getSocketFactory();
        } catch (NoSuchAlgorithmException e) {
            // Turns the checked exception into an unchecked one, so callers need no try block.
            throw new IllegalStateException(e);
        }
    }

    public static HostnameVerifier getHostnameVerifier() {
        // Checks that the server certificate matches the host the client connected to.
        return HttpsURLConnection.getDefaultHostnameVerifier();
    }
}
