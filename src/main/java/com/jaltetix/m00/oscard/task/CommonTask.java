/*
 * Async HTTPS request that sends an optional JSON body and hands the response text to a listener
 * on the main thread. onPreExecute calls onStart, doInBackground runs getRemoteData, and
 * onPostExecute passes the result to onSuccess. initConnect builds each connection so that it
 * trusts only a certificate read from an asset file. A handshake failure is retried once with a
 * second asset certificate. Any other failure returns a JSON string with status "0", and a non-200
 * response returns an empty string.
 */
package com.jaltetix.m00.oscard.task;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.JsonObject;
import com.jaltetix.m00.oscard.R;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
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
 * 一般的連線工具
 */
public class CommonTask extends AsyncTask<String, Integer, String> {

    private static final String TAG = "CommonTask";
    private String url;
    private String reqMethod;
    /**
     * Written as the request body only when reqMethod is "POST"; for other methods it is ignored.
     */
    private String outStr;
    /**
     * Used for the certificate assets and for the error message resource, and held until the task
     * finishes.
     */
    private Context context;

    private OnTaskListener mListener;

    /**
     * Both callbacks run on the main thread: onStart before the request, and onSuccess after it
     * with getRemoteData's text, which is never null.
     */
    public interface OnTaskListener {
        void onStart();
        void onSuccess(String result);
    }

    public CommonTask(Context context, String url, String reqMethod, String outStr, OnTaskListener listener) {
        this.context = context;
        this.url = url;
        this.reqMethod = reqMethod;
        this.outStr = outStr;
        this.mListener = listener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // With a null listener the request still runs, but its result is dropped.
        if(mListener != null) {
            mListener.onStart();
        }
    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);
        if(mListener != null) {
            mListener.onSuccess(s);
        }
    }

    @Override
    protected String doInBackground(String... strings) {
        // The varargs are ignored; the URL, method and body all come from the constructor.
        return getRemoteData();
    }

    private String getRemoteData() {

        StringBuilder sb = new StringBuilder();
        HttpsURLConnection conn = null;
        BufferedWriter writer;
        BufferedReader reader;
        String line;

        // Set only by SSLHandshakeException, so only that failure triggers the retry with the
        // second certificate. Other errors return at once.
        boolean sslError = false;
        try {
            conn = initConnect("cert.cer");

            if ("POST".equals(reqMethod)) {
                // setDoOutput must come before getOutputStream, or the connection refuses to open
                // an output stream.
                conn.setDoOutput(true);
                writer = new BufferedWriter(new OutputStreamWriter(conn.getOutputStream()));
                writer.write(outStr);
                writer.close();
            }

            // getResponseCode sends the request. readLine drops line breaks, so a body of "a\nb"
            // comes back as "ab".
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                reader.close();
            } else {
                // No body is read for a non-200 code, so sb stays empty and the method returns "".
                Log.d(TAG, "response code: " + conn.getResponseCode());
            }
        } catch (SSLHandshakeException e){
            sslError = true;
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            // Error result shaped {"status":"0","message":...}. Returning here skips the retry,
            // while finally still disconnects.
            JsonObject jResult = new JsonObject();
            jResult.addProperty("status", "0");
            jResult.addProperty("message", context.getResources().getString(R.string.msg_unableConnect));
            return jResult.toString();
        } finally {
            // Runs before the retry below, so the first connection is closed before the second one
            // opens.
            if (conn != null) {
                conn.disconnect();
            }
        }

        if(sslError){
            // 憑證交握失敗時改用舊憑證重試
            try {
                // sb is still empty here, because the handshake fails before any response line is
                // appended.
                conn = initConnect("certOld.cer");

                if ("POST".equals(reqMethod)) {
                    conn.setDoOutput(true);
                    writer = new BufferedWriter(new OutputStreamWriter(conn.getOutputStream()));
                    writer.write(outStr);
                    writer.close();
                }

                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    while ((line = reader.readLine()) != null) {
                        sb.append(line);
                    }
                    reader.close();
                } else {
                    Log.d(TAG, "response code: " + conn.getResponseCode());
                }
            } catch (Exception e) {
                Log.e(TAG, e.toString());
                // Same error JSON as the first attempt. A second handshake failure also lands
                // here, so there is no third try.
                JsonObject jResult = new JsonObject();
                jResult.addProperty("status", "0");
                jResult.addProperty("message", context.getResources().getString(R.string.msg_unableConnect));
                return jResult.toString();
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }

        return sb.toString();
    }

    /**
     * Loads the named asset as one X.509 certificate into an empty in-memory KeyStore. That store
     * feeds a TrustManagerFactory for a TLSv1.2 SSLContext, so only a server chain leading to that
     * certificate passes. The returned connection is configured but not yet connected.
     */
    private HttpsURLConnection initConnect(String certName) throws Exception{
        HttpsURLConnection conn;

        InputStream inputStream = context.getAssets().open(certName);

        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        Certificate caCert = cf.generateCertificate(inputStream);

        KeyStore keyStoreTrust = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading with nulls creates an empty store; setCertificateEntry throws if the store was
        // never loaded.
        keyStoreTrust.load(null, null);
        keyStoreTrust.setCertificateEntry("ca", caCert);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keyStoreTrust);

        SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
        sslContext.init(null, tmf.getTrustManagers(), null);

        URL serviceUrl = new URL(url);
        conn = (HttpsURLConnection) serviceUrl.openConnection();
        conn.setDoInput(true);
        // A chunk length of 0 means the default chunk size, so a POST body streams without a
        // Content-Length header.
        conn.setChunkedStreamingMode(0);
        conn.setUseCaches(false);
        conn.setRequestMethod(reqMethod);
        conn.setRequestProperty("charset", "UTF-8");
        conn.setRequestProperty("Content-Type", "application/json");
        // A 10 s connect and 30 s read timeout both throw exceptions that are not handshake
        // errors, so they end in the status "0" result.
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(30000);
        conn.setSSLSocketFactory(sslContext.getSocketFactory());
        conn.setHostnameVerifier(new TrustHostnameVerifier());

        return conn;
    }

    /**
     * Ignores the hostname argument and asks the platform's default verifier whether the session's
     * certificate matches one fixed host name, whatever host the URL names.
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
