/*
 * Sends form-encoded HTTP POST requests and hands the parsed JSON answer to a listener. A request
 * is built with createRequest, which appends a name and ".php" to a fixed root, or with
 * createUrlRequest. The caller then adds GET and POST parameters, sets the listener and calls
 * execute. execute copies the URL and parameters into a PostRunnable running on a new thread. That
 * thread calls request through one shared, lazily built HttpClient and posts the outcome to a
 * PostHandler, which calls the listener on the thread that ran execute. That thread therefore
 * needs a Looper. Set the listener before execute, since the handler captures it then; cancel only
 * suppresses callbacks and must come after execute.
 */
package com.jalvedor.lyfbz.network;

import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerRequest {
    private static final String TAG = "RequestMgrLog";

    private static final String SERVER_ROOT   = "http://appstore.example/api/";

    /**
     * Message codes sent from the worker thread to PostHandler; MSG_SUCCESS may still carry a null
     * object.
     */
    private static final int MSG_SUCCESS             = 0;   // 远程请求成功
    private static final int MSG_FAILURE             = 1;   // 远程请求失败

    private OnRequestCompleteListener mOnCompleteListener = null;

    /**
     * Grows as addGetParam appends query parameters, and is copied into the runnable only when
     * execute runs.
     */
    private String mRequestUrl = null;

    private ArrayList<BasicNameValuePair> mParams = null;

    private PostHandler mPostHandler = null;

    private PostRunnable mPostRunnable = null;

    private static final String CHARSET = "UTF-8";

    private static final int HTTP_CONN_TIMEOUT = 10000;    // Http连接超时时间

    private static final int HTTP_SO_TIMEOUT = 30000;    // Http响应超时时间

    private static final long CONN_MANAGER_TIMEOUT = 10000L;

    /**
     * Shared by every request in the process and created once by getHttpClient.
     */
    private static HttpClient sAppHttpClient;

    private static String SCRIPT_EXT = "php";

    /**
     * The no-argument Handler constructor binds to the Looper of the creating thread, so callbacks
     * arrive on the thread that called execute.
     */
    public static class PostHandler extends Handler {
        private OnRequestCompleteListener mListener;
        /**
         * volatile makes a cancel from any thread visible to handleMessage on the handler thread.
         */
        private volatile boolean mIsCanceled = false;
        public PostHandler(OnRequestCompleteListener listener) {
            mListener = listener;
        }
        public void cancel() {
            mIsCanceled = true;
            Log.d(TAG, "Request has been canceled.");
        }
        @Override
        public void handleMessage(Message msg) {
            Log.d(TAG, "Handling Response.");
            // A cancelled request is dropped silently, so neither onRequestComplete nor onError is
            // called.
            if (mIsCanceled) {
                Log.d(TAG, "Request has been canceled, stop handle response.");
                return;
            }
            switch (msg.what) {
                case MSG_SUCCESS:
                    // 请求成功
                    if (mListener != null) {
                        // A null object means request returned null (a non-200 status or an I/O
                        // error) or the body was not JSON; all of these become onError.
                        if (msg.obj != null) {
                            JSONObject rsp = (JSONObject) msg.obj;
                            mListener.onRequestComplete(rsp);
                        } else {
                            mListener.onError();
                        }
                    }
                    break;
                // A RuntimeException during the request is reported as onError too.
                case MSG_FAILURE:
                    if (mListener != null) {
                        mListener.onError();
                    }
                    break;
                default:
                    break;
            }

            super.handleMessage(msg);
        }
    }

    public static class PostRunnable implements Runnable {
        private String mUrl;
        private List<NameValuePair> mRequestParams = new ArrayList<NameValuePair>();
        private PostHandler mHandler;

        public PostRunnable(PostHandler handler) {
            mHandler = handler;
        }

        public void setUrl(String url) {
            mUrl = url;
        }

        public void addParam(NameValuePair param) {
            mRequestParams.add(param);
        }

        public void run() {
            String rspStr = null;
            JSONObject rspObj = null;

            try {
                // request catches I/O errors itself and returns null, so only runtime exceptions
                // reach this catch.
                rspStr = ServerRequest.request(mUrl, mRequestParams);
            } catch (RuntimeException e) {
                mHandler.obtainMessage(MSG_FAILURE).sendToTarget();
                return;
            }

            try {
                // A null or non-JSON body lands in one of the catches below and leaves rspObj
                // null, so it still goes out as MSG_SUCCESS and the handler turns it into onError.
                rspObj = new JSONObject(rspStr);
            } catch (JSONException e) {
                Log.e(TAG, "[" + mUrl + "]Post response is not in JSON format: " + rspStr);
            } catch (RuntimeException e) {
                Log.e(TAG, "[" + mUrl + "]Post response error: " + rspStr);
            }

            mHandler.obtainMessage(MSG_SUCCESS, rspObj).sendToTarget();
        }       
    }

    public static ServerRequest createRequest(String request) {
        ServerRequest req = new ServerRequest();
        // For example, createRequest("list") yields the root followed by "list.php".
        req.mRequestUrl = SERVER_ROOT + request + "." + SCRIPT_EXT;
        return req;
    }

    public static ServerRequest createUrlRequest(String url) {
        ServerRequest req = new ServerRequest();
        req.mRequestUrl = url;
        return req;
    }

    /**
     * Always returns true. Each call builds a new handler, runnable and thread, so a second call
     * sends the request again, and cancel then reaches only the newest handler.
     */
    public boolean execute() {
        mPostHandler = new PostHandler(mOnCompleteListener);
        mPostRunnable = new PostRunnable(mPostHandler);
        mPostRunnable.setUrl(mRequestUrl);
        if (mParams != null) {
            for (BasicNameValuePair p : mParams) {
                mPostRunnable.addParam(p);
            }
        }
        Thread t = new Thread(mPostRunnable);
        t.start();

        return true;
    }

    /**
     * mPostHandler is null until execute runs, so call this only afterwards. A response already
     * handled is not undone.
     */
    public void cancel() {
        mPostHandler.cancel();
    }

    /**
     * synchronized so that concurrent first requests build only one client.
     * ThreadSafeClientConnManager lets requests from several worker threads share it.
     */
    private static synchronized HttpClient getHttpClient() {
        if (sAppHttpClient == null) {
            HttpParams params = new BasicHttpParams();
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(params, CHARSET);
            // With expect-continue, the client sends the headers with "Expect: 100-continue" and
            // waits for the server before sending the form body.
            HttpProtocolParams.setUseExpectContinue(params, true);
            // The pool wait is 10 s, the connection timeout is 10 s, and the read timeout, between
            // data packets, is 30 s.
            ConnManagerParams.setTimeout(params, CONN_MANAGER_TIMEOUT);
            HttpConnectionParams.setConnectionTimeout(params, HTTP_CONN_TIMEOUT);
            HttpConnectionParams.setSoTimeout(params, HTTP_SO_TIMEOUT);
    
            // Registers the http and https schemes
            SchemeRegistry schReg = new SchemeRegistry();
            schReg.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            // https uses the library's default SSL socket factory, not the
            // SSLDefaultTrustSocketFactory below.
            schReg.register(new Scheme("https", SSLSocketFactory
                    .getSocketFactory(), 443));
            ClientConnectionManager conMgr = new ThreadSafeClientConnManager(params, schReg);
            sAppHttpClient = new DefaultHttpClient(conMgr, params);
        }
        return sAppHttpClient;
    }

    private static String request(String url, List<NameValuePair> requestParams) {
        Log.d(TAG, "Request Start: " + url);
        // The log text, parameter values included, is written only after a 200 response.
        String log = "[Request]\n" + url + "\n[Post Parameters]\n";
        for (int i = 0; i < requestParams.size(); i++) {
            NameValuePair p = requestParams.get(i);
            log += p.getName() + " = " + p.getValue() + "\n";
        }

        try {
            // An empty parameter list gives an empty form body.
            HttpEntity entity = new UrlEncodedFormEntity(requestParams, CHARSET);

            HttpPost request = new HttpPost(url);
            request.setEntity(entity);
            HttpClient client = getHttpClient();
            HttpResponse response = client.execute(request);

            int statusCode = response.getStatusLine().getStatusCode();

            // Any status other than 200 is treated as failure, and the caller sees null.
            if (statusCode != HttpStatus.SC_OK) {
                Log.w(TAG, url + " Wrong status code: " + statusCode);
                // The body is read to its end, so that the connection goes back to the pool.
                if (response.getEntity() != null) {
                    response.getEntity().consumeContent();
                }
                return null;
            }

            HttpEntity resEntity = response.getEntity();
            // A 200 response without an entity also yields null.
            String responseStr = resEntity == null ? null : EntityUtils.toString(resEntity,
                    CHARSET);

            if (responseStr != null) {
                log += "[Response]\n" + responseStr + "\n";
            } else {
                log += "null\n";
            }
            Log.d(TAG, log);

            return responseStr;
        } catch (UnsupportedEncodingException e) {
            Log.d(TAG, e.getMessage());
        } catch (ClientProtocolException e) {
            Log.d(TAG, e.getMessage());
        } catch (IOException e) {
            Log.d(TAG, e.getMessage());
        }

        return null;
    }

    /**
     * An SSL socket factory whose TLS context checks certificates with the platform's default X509
     * trust manager and checks host names in the browser-compatible way.
     */
    public static class SSLDefaultTrustSocketFactory extends SSLSocketFactory {
        private SSLContext mCtx;

        public class SSLDefaultTrustManager implements X509TrustManager {

            /**
             * Looked up again on every check. Initialising the factory with a null KeyStore
             * selects the system's default trust store.
             */
            private X509TrustManager defaultTrustManager() throws CertificateException {
                try {
                    TrustManagerFactory tmf = TrustManagerFactory.getInstance(
                            TrustManagerFactory.getDefaultAlgorithm());
                    tmf.init((KeyStore) null);
                    for (TrustManager tm : tmf.getTrustManagers()) {
                        if (tm instanceof X509TrustManager) {
                            return (X509TrustManager) tm;
                        }
                    }
                } catch (GeneralSecurityException e) {
                    throw new CertificateException(e);
                }
                throw new CertificateException("No default X509TrustManager");
            }

            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType)
                    throws CertificateException {
                // Client and server chains alike are judged by the default manager, and any
                // CertificateException is passed on to the handshake.
                defaultTrustManager().checkClientTrusted(chain, authType);
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType)
                    throws CertificateException {
                defaultTrustManager().checkServerTrusted(chain, authType);
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                try {
                    return defaultTrustManager().getAcceptedIssuers();
                } catch (CertificateException e) {
                    // If no default manager can be found, an empty array is reported rather than
                    // an exception.
                    return new X509Certificate[0];
                }
            }

        }

        public SSLDefaultTrustSocketFactory(KeyStore truststore)
                throws Throwable {
            // The parent is built from the key store it is given, but the sockets below come from
            // mCtx instead.
            super(truststore);

            try {
                mCtx = SSLContext.getInstance("TLS");
                // Null key managers mean no client certificate is offered; a null SecureRandom
                // selects the default source.
                mCtx.init(null, new TrustManager[] { new SSLDefaultTrustManager() }, null);
                setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
            } catch (Exception e) {}
        }

        @Override
        public Socket createSocket(Socket socket, String host, int port,
                boolean autoClose) throws IOException, UnknownHostException {
            // Layers TLS over an already connected socket, such as a proxy tunnel, and then checks
            // that the certificate matches the host name.
            Socket s = mCtx.getSocketFactory().createSocket(socket, host,
                    port, autoClose);
            if (s instanceof SSLSocket) {
                getHostnameVerifier().verify(host, (SSLSocket) s);
            }
            return s;
        }

        @Override
        public Socket createSocket() throws IOException {
            // An unconnected socket from the same TLS context; the connection manager connects it
            // later.
            return mCtx.getSocketFactory().createSocket();
        }

        /**
         * Builds the factory on an empty key store of the default type and returns null if
         * construction throws.
         */
        public static SSLSocketFactory getSocketFactory() {
            try {
                String keyStoreType = KeyStore.getDefaultType();
                KeyStore trustStore = KeyStore.getInstance(keyStoreType);
                trustStore.load(null, null);

                return new SSLDefaultTrustSocketFactory(trustStore);
            } catch (Throwable e) {
                Log.d(TAG, e.getMessage());
                e.printStackTrace();
            }
            return null;
        }
    }

    public interface OnRequestCompleteListener {
        public void onRequestComplete(JSONObject result);
        public void onError();
    }

    /**
     * PostHandler takes the listener when execute runs, so a listener set later is ignored for a
     * request already started.
     */
    public void setOnRequestCompleteListener(OnRequestCompleteListener listener) {
        mOnCompleteListener = listener;
    }

    /**
     * Values are URL-encoded. The first parameter adds '?' and later ones add '&'.
     */
    public void addGetParam(String name, String value) {
        // Example: after the root and "list.php", ("page","2") appends "?page=2", and then ("q","a
        // b") appends "&q=a%20b". Only the value is encoded, not the name.
        if (!mRequestUrl.contains("?")) {
            mRequestUrl += "?";
        } else {
            mRequestUrl += "&";
        }
        mRequestUrl += (name + "=" + Uri.encode(value));
    }

    /**
     * Parameters are copied into the runnable at execute, so adding any afterwards has no effect
     * on a request already sent.
     */
    public void addPostParam(String name, String value) {
        if (mParams == null) {
            mParams = new ArrayList<BasicNameValuePair>();
        }
        mParams.add(new BasicNameValuePair(name, value));
    }
}
