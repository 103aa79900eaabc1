/*
 * Apache HttpClient SSL socket factory whose sockets come from a private TLS context built with an
 * SSOX509TrustManager rather than the truststore. The truststore still goes to the parent
 * constructor, and the parent's hostname verifier checks each layered socket.
 */
package jp.calrarel.API;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;

import org.apache.http.conn.ssl.SSLSocketFactory;

public class LowSecuritySSLSocketFactory extends SSLSocketFactory {
        /**
         * The field initializer runs before the constructor body, and its NoSuchAlgorithmException
         * is covered by the constructor's throws clause.
         */
        private SSLContext mSslContext = SSLContext.getInstance("TLS");

        public LowSecuritySSLSocketFactory(KeyStore truststore)
                        throws NoSuchAlgorithmException,
                        KeyManagementException,
                        KeyStoreException, UnrecoverableKeyException {
                super(truststore);
                mSslContext.init(null, new TrustManager[] { new SSOX509TrustManager(null) }, null);
        }

        @Override
        public Socket createSocket(Socket socket, String host, int port,
                        boolean autoClose)
                        throws IOException,
                        UnknownHostException {
                SSLSocket sslSocket = (SSLSocket) mSslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
                // verify throws an IOException when the host does not match, so the socket is
                // returned only after the check passes.
                getHostnameVerifier().verify(host, sslSocket);
                return sslSocket;
        }

        @Override
        public Socket createSocket() throws IOException {
                // Sockets from this overload are created unconnected, and no hostname check is
                // applied here.
                return mSslContext.getSocketFactory().createSocket();
        }
}
