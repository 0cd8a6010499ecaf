/*
 * Async HTTPS request that decodes the response body into a Bitmap and hands it to an optional
 * listener on the main thread. initConnect builds each connection so that it trusts only a
 * certificate read from an asset file. getRemoteImage retries once with a second asset certificate
 * after a handshake failure. Every other failure, any non-200 response and any undecodable body
 * yields null, so callers must handle a null bitmap.
 */
package com.jaltetix.m00.oscard.task;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * 取得圖片的連線工具
 */
public class ImageTask extends AsyncTask<Object, Integer, Bitmap> {
    private static final String TAG = "ImageTask";
    private String url;
    private String reqMethod;
    private String outStr;
    private Context context;

    private OnTaskListener mListener;

    public interface OnTaskListener {
        void onStart();
        /**
         * Receives null whenever the request failed or the body could not be decoded.
         */
        void onSuccess(Bitmap bitmap);
    }

    public ImageTask(Context context, String url, String reqMethod, String outStr, OnTaskListener listener) {
        this.context = context;
        this.url = url;
        this.reqMethod = reqMethod;
        this.outStr = outStr;
        this.mListener = listener;
    }

    /**
     * Without a listener, onStart and onSuccess are skipped, and the result is reachable only
     * through AsyncTask's own methods.
     */
    public ImageTask(Context context, String url, String reqMethod, String outStr) {
        this.context = context;
        this.url = url;
        this.reqMethod = reqMethod;
        this.outStr = outStr;
    }

    /**
     * Leaves outStr null. With "POST", writing the null body throws, so the generic catch makes
     * the task return null.
     */
    public ImageTask(Context context, String url, String reqMethod) {
        this.context = context;
        this.url = url;
        this.reqMethod = reqMethod;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if(mListener != null) {
            mListener.onStart();
        }
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        super.onPostExecute(result);
        if(mListener != null) {
            mListener.onSuccess(result);
        }
    }

    @Override
    protected Bitmap doInBackground(Object... params) {
        // The params are ignored; the URL, method and body all come from the constructor.
        return getRemoteImage();
    }

    private Bitmap getRemoteImage() {

        // Stays null unless a 200 response decodes, which is how every failure path reports to
        // onSuccess.
        Bitmap bitmap = null;
        HttpsURLConnection conn = null;
        BufferedWriter writer;
        BufferedInputStream in;

        boolean sslError = false;
        try {
            conn = initConnect("cert.cer");

            if ("POST".equals(reqMethod)) {
                conn.setDoOutput(true);
                writer = new BufferedWriter(new OutputStreamWriter(conn.getOutputStream()));
                writer.write(outStr);
                writer.close();
            }

            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                in = new BufferedInputStream(conn.getInputStream());
                // decodeStream returns null when the bytes are not an image format it can read.
                bitmap = BitmapFactory.decodeStream(in);
            } else {
                // A non-200 code leaves bitmap null without reading the body.
                Log.d(TAG, "response code: " + conn.getResponseCode());
            }
        } catch (SSLHandshakeException e){
            // Only a handshake failure sets this, so only that case reaches the retry with the
            // second certificate.
            sslError = true;
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            // Any other exception, including a timeout or a missing asset, ends the task with null
            // and no retry; finally still disconnects.
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }

        if(sslError){
            // 憑證交握失敗時改用舊憑證重試
            try {
                // The first connection is already disconnected by the finally above. This attempt
                // trusts only the second asset certificate.
                conn = initConnect("certOld.cer");

                if ("POST".equals(reqMethod)) {
                    conn.setDoOutput(true);
                    writer = new BufferedWriter(new OutputStreamWriter(conn.getOutputStream()));
                    writer.write(outStr);
                    writer.close();
                }

                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    in = new BufferedInputStream(conn.getInputStream());
                    bitmap = BitmapFactory.decodeStream(in);
                } else {
                    Log.d(TAG, "response code: " + conn.getResponseCode());
                }
            } catch (Exception e) {
                Log.e(TAG, e.toString());
                // A second handshake failure also ends here with null, so there is no third
                // attempt.
                return null;
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }

        return bitmap;
    }

    /**
     * Builds the connection the same way the text task does: one asset certificate in an empty
     * in-memory KeyStore, a TrustManagerFactory over it, and a TLSv1.2 SSLContext. No chunked mode
     * is set here, so a POST body is buffered in memory before sending.
     */
    private HttpsURLConnection initConnect(String certName) throws Exception{
        HttpsURLConnection conn;

        InputStream inputStream = context.getAssets().open(certName);

        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        Certificate caCert = cf.generateCertificate(inputStream);

        KeyStore keyStoreTrust = KeyStore.getInstance(KeyStore.getDefaultType());
        // An unloaded KeyStore rejects setCertificateEntry; loading with nulls creates an empty
        // store.
        keyStoreTrust.load(null, null);
        keyStoreTrust.setCertificateEntry("ca", caCert);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keyStoreTrust);

        SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
        sslContext.init(null, tmf.getTrustManagers(), null);

        URL serviceUrl = new URL(url);
        conn = (HttpsURLConnection) serviceUrl.openConnection();
        conn.setDoInput(true);
        conn.setUseCaches(false);
        conn.setRequestMethod(reqMethod);
        conn.setRequestProperty("charset", "UTF-8");
        // This header describes the request body only; the response is treated as image bytes
        // whatever its type.
        conn.setRequestProperty("Content-Type", "application/json");
        conn.setConnectTimeout(10000);
        // Timeouts of 10 s to connect and 30 s to read end in the generic catch and a null result.
        conn.setReadTimeout(30000);
        conn.setSSLSocketFactory(sslContext.getSocketFactory());
        conn.setHostnameVerifier(new TrustHostnameVerifier());

        return conn;
    }

    /**
     * Ignores the hostname argument and checks the session's certificate against one fixed host
     * name with the platform's default verifier.
     */
    private class TrustHostnameVerifier implements HostnameVerifier {
        @Override
        public boolean verify(String hostname, SSLSession session) {
            return HttpsURLConnection.getDefaultHostnameVerifier().verify("oshcard.example", session);
        }
    }

    private class TrustAllManager implements X509TrustManager {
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
}
