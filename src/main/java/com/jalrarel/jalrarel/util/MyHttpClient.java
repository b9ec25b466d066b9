package com.jalrarel.jalrarel.util;

import android.content.Context;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

import javax.net.SocketFactory;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.DefaultHostnameVerifier;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;

/**
 * HTTP client for the app's backend and media servers. HTTPS uses the platform's default trust
 * (javax.net.ssl's default SSLContext, i.e. the system's trusted certificates) and checks that the
 * certificate names the host.
 *
 * Built on HttpClient 4.5's builder API with its own socket factories: the Android framework has
 * its own old copies of org.apache.http.conn.ssl.SSLSocketFactory, the conn.scheme socket
 * factories, HttpConnectionParams and ConnectTimeoutException, and those take precedence over the
 * library's classes, so this client never touches them (DefaultHttpClient and
 * SSLConnectionSocketFactory would).
 */
public class MyHttpClient extends CloseableHttpClient {

    private static final int TIMEOUT_MILLIS = 30000;

    private final CloseableHttpClient client;

    public MyHttpClient(Context context) {
        // Only http and https are registered; a request with any other scheme fails.
        Registry<ConnectionSocketFactory> registry = RegistryBuilder.<ConnectionSocketFactory>create()
                .register("http", new PlainSocketFactory())
                .register("https", new SystemTrustSSLSocketFactory())
                .build();
        // Both limits are 30 s. The socket timeout is the longest wait between reads, not a limit
        // on the whole request.
        RequestConfig requestConfig = RequestConfig.custom()
                .setConnectTimeout(TIMEOUT_MILLIS)
                .setSocketTimeout(TIMEOUT_MILLIS)
                .build();
        // Each instance owns its own pool; close() frees its connections.
        client = HttpClients.custom()
                .setConnectionManager(new PoolingHttpClientConnectionManager(registry))
                .setDefaultRequestConfig(requestConfig)
                .build();
    }

    /**
     * Every execute overload of CloseableHttpClient ends here, so they all run on the wrapped
     * client.
     */
    @Override
    protected CloseableHttpResponse doExecute(HttpHost target, HttpRequest request, HttpContext context)
            throws IOException, ClientProtocolException {
        return client.execute(target, request, context);
    }

    @Override
    public void close() throws IOException {
        client.close();
    }

    @Override
    @Deprecated
    public HttpParams getParams() {
        return client.getParams();
    }

    @Override
    @Deprecated
    public ClientConnectionManager getConnectionManager() {
        return client.getConnectionManager();
    }

    /**
     * A connect timeout is reported as a plain IOException; the framework's
     * ConnectTimeoutException lacks the constructor HttpClient 4.5 would wrap it in.
     */
    private static IOException connectFailure(HttpHost host, SocketTimeoutException e) {
        return new IOException("Connect to " + host + " timed out", e);
    }

    private static class PlainSocketFactory implements ConnectionSocketFactory {

        @Override
        public Socket createSocket(HttpContext context) throws IOException {
            // Returns an unconnected socket; connectSocket connects it.
            return SocketFactory.getDefault().createSocket();
        }

        @Override
        public Socket connectSocket(int connectTimeout, Socket socket, HttpHost host,
                                    InetSocketAddress remoteAddress, InetSocketAddress localAddress,
                                    HttpContext context) throws IOException {
            // Reuses the socket the pool made with createSocket when one is passed in.
            Socket sock = socket != null ? socket : createSocket(context);
            if (localAddress != null) {
                // Binding must come before connect.
                sock.bind(localAddress);
            }
            try {
                sock.connect(remoteAddress, connectTimeout);
            } catch (SocketTimeoutException e) {
                // The caller never receives a failed socket, so it is closed here to free its
                // descriptor.
                sock.close();
                throw connectFailure(host, e);
            } catch (IOException e) {
                sock.close();
                throw e;
            }
            return sock;
        }
    }

    private static class SystemTrustSSLSocketFactory extends PlainSocketFactory implements LayeredConnectionSocketFactory {

        private final HostnameVerifier hostnameVerifier = new DefaultHostnameVerifier();

        @Override
        public Socket connectSocket(int connectTimeout, Socket socket, HttpHost host,
                                    InetSocketAddress remoteAddress, InetSocketAddress localAddress,
                                    HttpContext context) throws IOException {
            // The TCP connection is made on the plain path, then TLS is layered on top of it.
            Socket sock = super.connectSocket(connectTimeout, socket, host, remoteAddress, localAddress, context);
            // The host name, not the resolved address, goes to TLS so the certificate can be
            // checked against the name the request used.
            return createLayeredSocket(sock, host.getHostName(), remoteAddress.getPort(), context);
        }

        @Override
        public Socket createLayeredSocket(Socket socket, String target, int port, HttpContext context)
                throws IOException {
            SSLSocketFactory sslSocketFactory = (SSLSocketFactory) SSLSocketFactory.getDefault();
            // autoClose true: closing the TLS socket also closes the plain socket beneath it.
            SSLSocket sslSocket = (SSLSocket) sslSocketFactory.createSocket(socket, target, port, true);
            verifyHostname(sslSocket, target);
            return sslSocket;
        }

        private void verifyHostname(SSLSocket sslSocket, String hostname) throws IOException {
            try {
                // The handshake is forced now so the peer certificate is in the session before the
                // name check.
                sslSocket.startHandshake();
                // DefaultHostnameVerifier matches the name against the certificate's subject
                // alternative names, with wildcard rules.
                if (!hostnameVerifier.verify(hostname, sslSocket.getSession())) {
                    throw new SSLPeerUnverifiedException("Certificate does not match the host name " + hostname);
                }
            } catch (IOException e) {
                // Closes both sockets (autoClose) so a rejected connection never reaches the pool.
                sslSocket.close();
                throw e;
            }
        }
    }
}
