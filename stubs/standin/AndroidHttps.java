/*
 * Stand-in for a difference between Android's HttpsURLConnection and the JVM's: Android accepts a
 * chunked streaming mode on a request that sends no body (task/CommonTask sets it on every request,
 * GET included); the JVM's connection then refuses to read ("cannot write to a URLConnection if
 * doOutput=false"). install() routes https URLs through a connection that applies the streaming mode
 * only when a body is written and hands everything else to the JVM's own connection.
 */
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.security.cert.Certificate;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public class AndroidHttps extends HttpsURLConnection {
    private static boolean installed;

    private final URL jvmUrl;
    private final Map<String, String> properties = new LinkedHashMap<>();
    private HttpsURLConnection conn;

    /** Once a JVM: later sandboxes find the handler already in place. */
    public static synchronized void install() throws MalformedURLException {
        if (installed) {
            return;
        }
        installed = true;
        // A URL made before the factory keeps the JVM's https handler; URLs made from it inherit it.
        final URL jvmHandlerUrl = new URL("https://localhost/");
        try {
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL u) throws IOException {
                    return new AndroidHttps(u, new URL(jvmHandlerUrl, u.toString()));
                }
            });
        } catch (Error alreadySetByAnotherSandbox) {
            // the handler of an earlier class loader is in place and does the same
        }
    }

    private AndroidHttps(URL url, URL jvmUrl) {
        super(url);
        this.jvmUrl = jvmUrl;
    }

    /** The JVM's connection, made at the first call that needs the network. */
    private HttpsURLConnection conn() throws IOException {
        if (conn == null) {
            conn = (HttpsURLConnection) jvmUrl.openConnection();
            conn.setDoInput(doInput);
            conn.setDoOutput(doOutput);
            conn.setUseCaches(useCaches);
            conn.setRequestMethod(method);
            conn.setConnectTimeout(getConnectTimeout());
            conn.setReadTimeout(getReadTimeout());
            conn.setSSLSocketFactory(getSSLSocketFactory());
            conn.setHostnameVerifier(getHostnameVerifier());
            properties.forEach(conn::setRequestProperty);
            if (doOutput && chunkLength != -1) {
                conn.setChunkedStreamingMode(chunkLength);
            }
        }
        return conn;
    }

    @Override
    public void setRequestProperty(String key, String value) {
        // Headers are only stored here and copied when the JVM connection is first made, so a
        // header set after connecting never reaches the request, whereas HttpURLConnection throws
        // IllegalStateException once connected.
        properties.put(key, value);
    }

    @Override
    public void connect() throws IOException {
        conn().connect();
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        return conn().getOutputStream();
    }

    @Override
    public InputStream getInputStream() throws IOException {
        return conn().getInputStream();
    }

    @Override
    public int getResponseCode() throws IOException {
        return conn().getResponseCode();
    }

    @Override
    public String getHeaderField(String name) {
        return conn == null ? null : conn.getHeaderField(name);
    }

    @Override
    public void disconnect() {
        if (conn != null) {
            conn.disconnect();
        }
    }

    @Override
    public boolean usingProxy() {
        return conn != null && conn.usingProxy();
    }

    @Override
    public String getCipherSuite() {
        // Before any call has opened the connection, conn is null and this throws
        // NullPointerException, whereas HttpsURLConnection specifies IllegalStateException.
        return conn.getCipherSuite();
    }

    @Override
    public Certificate[] getLocalCertificates() {
        return conn.getLocalCertificates();
    }

    @Override
    public Certificate[] getServerCertificates() throws javax.net.ssl.SSLPeerUnverifiedException {
        return conn.getServerCertificates();
    }
}
