/*
 * Sends JSON requests over HttpURLConnection, reads their replies, and answers connectivity
 * questions for the SDK. sendRequest calls openConnection, which sets the method, headers, TLS
 * setup and timeouts, then connects and writes any body. sendRequest then picks the success or
 * error stream by status and decodes it through readStream. HTTPS connections use one of two
 * setups, chosen by SdkSettings.isEnabled: a socket factory and hostname verifier built once and
 * kept in static fields, or a fresh TLS context per call. The network helpers read the active
 * network from ConnectivityManager and map it to a NetworkType.
 */
package com.zalteria.sdk.android.internal.api;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;

public class HttpClient {
    private static final String TAG = HttpClient.class.getSimpleName();
    /**
     * These two are built on the first HTTPS request made while SdkSettings.isEnabled is true, and
     * every later such request reuses them.
     */
    private static SSLSocketFactory trustedSocketFactory;
    private static HostnameVerifier defaultVerifier;

    /**
     * Never throws. A null connection or an I/O failure returns a response whose statusCode stays
     * at its default of 500 with no body. A non-null auth becomes a Basic Authorization header.
     */
    public static HttpResponse sendRequest(String path, String auth, String data,
                                           HashMap<String, String> headers, boolean zipEnabled) {
        HttpResponse ret = new HttpResponse();

        if (zipEnabled) {
            if (headers == null) {
                headers = new HashMap<String, String>();
            }

            // When the caller passes a map, the header is added to that map and stays in it after
            // the call. readStream is told to expect gzip but still checks the first bytes.
            headers.put("Accept-Encoding", "gzip");
        }

        try {
            HttpURLConnection urlConnection = openConnection(path, auth, data, headers);
            if (urlConnection == null) {
                return ret;
            }
            ret.statusCode = urlConnection.getResponseCode();

            // Only 200 and 201 count as success. A 204 or 302, for example, lands in errorBody,
            // which is an empty string when the connection has no error stream.
            if (ret.statusCode == 200 || ret.statusCode == 201) {
                ret.body = readStream(urlConnection.getInputStream(), zipEnabled);
            } else {
                ret.errorBody = readStream(urlConnection.getErrorStream(), zipEnabled);
            }
        } catch (MalformedURLException e) {
        } catch (IOException e) {
        }

        return ret;
    }

    /**
     * Returns TYPE_NONE when either argument is null. Known transports map directly, and any other
     * transport type keeps the initial TYPE_GPRS.
     */
    public static NetworkType getConnectionType(Context context, NetworkInfo networkInfo) {
        NetworkType ret = NetworkType.TYPE_GPRS;

        if (context != null && networkInfo != null) {
            switch (networkInfo.getType()) {
                case ConnectivityManager.TYPE_WIFI:
                    ret = NetworkType.TYPE_WIFI;
                    break;
                case ConnectivityManager.TYPE_MOBILE:
                    TelephonyManager tm = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
                    // Within mobile, only EDGE, GPRS and LTE are named. Every other subtype,
                    // including an unknown one, is reported as TYPE_3G.
                    switch (tm.getNetworkType()) {
                        case TelephonyManager.NETWORK_TYPE_EDGE:
                            ret = NetworkType.TYPE_EDGE;
                            break;
                        case TelephonyManager.NETWORK_TYPE_GPRS:
                            ret = NetworkType.TYPE_GPRS;
                            break;
                        case TelephonyManager.NETWORK_TYPE_LTE:
                            ret = NetworkType.TYPE_4G;
                            break;
                        default:
                            ret = NetworkType.TYPE_3G;
                            break;
                    }
                    break;
                case ConnectivityManager.TYPE_ETHERNET:
                    ret = NetworkType.TYPE_ETHERNET;
                    break;
                default:
                    break;
            }
        } else {
            ret = NetworkType.TYPE_NONE;
        }

        return ret;
    }


    /**
     * Returns an empty string for a null stream. Every line gets a trailing newline, so both ab
     * and ab followed by a newline come back as ab plus one newline, and CR LF endings become LF.
     */
    private static String readStream(InputStream responseStream, boolean isGzip) throws
            IOException {
        String ret = "";

        if (responseStream != null) {
            BufferedReader reader = null;
            InputStream stream;

            if (isGzip) {
                try {
                    BufferedInputStream buffered = new BufferedInputStream(responseStream);
                    // Peeks at the first two bytes, low byte first, and rewinds. A reply that
                    // arrives uncompressed despite the gzip request is therefore read as plain
                    // text.
                    buffered.mark(2);
                    int magic = buffered.read() | (buffered.read() << 8);
                    buffered.reset();
                    stream = magic == GZIPInputStream.GZIP_MAGIC ? new GZIPInputStream(buffered) : buffered;
                } catch (IOException e) {
                    // The wrapper never reached the finally block below, so the raw stream is
                    // closed here before the exception is rethrown.
                    responseStream.close();
                    throw e;
                }
            } else {
                stream = responseStream;
            }

            try {
                reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
                StringBuilder sb = new StringBuilder();
                String line = null;

                while ((line = reader.readLine()) != null) {
                    sb.append(line).append("\n");
                }

                ret = sb.toString();
            } finally {
                if (reader != null) {
                    reader.close();
                }

                // Closing the reader already closes stream. This call still closes stream when
                // creating the reader failed.
                stream.close();

                if (isGzip) {
                    responseStream.close();
                }
            }
        }

        return ret;
    }

    private static String buildBasicAuthHeader(String authToken) {
        // URL_SAFE uses - and _ in place of + and /, and NO_WRAP keeps the value on one line, so a
        // token of ab gives Basic YWI=. The token bytes use the platform default charset.
        String base64 = Base64.encodeToString(authToken.getBytes(), Base64.URL_SAFE | Base64
                .NO_WRAP);
        String ret = "Basic " + base64;

        return ret;
    }

    /**
     * authToken is the Basic auth token and postBody the request body. Exceptions are printed
     * rather than thrown, so the returned connection may be unconnected, or null if the URL is
     * malformed.
     */
    public static HttpURLConnection openConnection(String postUrl, String authToken, String
            postBody, HashMap<String, String> headers) {
        URL url;
        HttpURLConnection conn = null;

        try {
            url = new URL(postUrl);
            conn = (HttpURLConnection) url.openConnection();

            String protocol = url.getProtocol();
            // Only https URLs get TLS settings, because the cast to HttpsURLConnection holds only
            // for them. Plain http connections keep their defaults.
            if (protocol.equalsIgnoreCase("https")) {
                if(SdkSettings.isEnabled()) {
                    HttpsURLConnection httpsConn = (HttpsURLConnection) conn;
                    httpsConn.setSSLSocketFactory(getDefaultSocketFactory());
                    httpsConn.setHostnameVerifier(getDefaultHostnameVerifier());
                } else {
                    // Default trust managers validate the server's certificate chain
                    SSLContext sc = SSLContext.getInstance("TLS");
                    sc.init(null, null, null);
                    HttpsURLConnection httpsConn = (HttpsURLConnection) conn;
                    httpsConn.setSSLSocketFactory(sc.getSocketFactory());
                    httpsConn.setHostnameVerifier(new HostnameVerifier() {
                        public boolean verify(String hostname, SSLSession session) {
                            return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
                        }
                    });
                }
            }

            // A null or empty body means GET. Any text makes the request a POST and enables
            // output.
            if (TextUtils.isEmpty(postBody)) {
                conn.setRequestMethod("GET");
            } else {
                conn.setDoOutput(true);
                conn.setRequestMethod("POST");
            }

            conn.setRequestProperty("Content-Type", "application/json");

            conn.setRequestProperty("Accept-Charset", "utf-8");
            conn.setRequestProperty("Accept", "application/json");

            // Custom headers are applied after the defaults, so they can replace Content-Type or
            // Accept. The Authorization header set next replaces any custom one.
            if (headers != null && !headers.isEmpty()) {
                Iterator<Map.Entry<String, String>> it = headers.entrySet().iterator();

                while (it.hasNext()) {
                    Map.Entry<String, String> entry = it.next();
                    conn.setRequestProperty(entry.getKey(), entry.getValue());
                }
            }

            if (authToken != null) {
                conn.setRequestProperty("Authorization", buildBasicAuthHeader(authToken));
            }

            if (!TextUtils.isEmpty(postBody)) {
                // Only POSTs skip caches and do not follow redirects; a GET keeps the connection
                // defaults.
                conn.setUseCaches(false);
                conn.setInstanceFollowRedirects(false);
            }

            // Connect and read each wait at most 30 seconds.
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            // connect runs before the body is written. A POST body is sent as the bytes of
            // postBody in the platform default charset.
            conn.connect();

            if (!TextUtils.isEmpty(postBody)) {
                OutputStream os = null;

                try {
                    os = conn.getOutputStream();
                    os.write(postBody.getBytes());
                } finally {
                    if (os != null) {
                        try {
                            os.close();
                        } catch (IOException e) {
                        }
                    }
                }
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        }
        return conn;
    }

    private static SSLSocketFactory getDefaultSocketFactory()
            throws KeyManagementException, NoSuchAlgorithmException {
        if (trustedSocketFactory == null) {
            // Default trust managers validate the server's certificate chain
            SSLContext sc = SSLContext.getInstance("SSL");
            sc.init(null, null, new SecureRandom());
            trustedSocketFactory = sc.getSocketFactory();
        }
        return trustedSocketFactory;
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = getConnectivityManager(context);
        // A network that is still connecting also counts as available, and a null context gives
        // false.
        return manager == null ? false : isConnected(manager.getActiveNetworkInfo());
    }

    public static boolean isConnected(NetworkInfo info) {
        return info != null && info.isConnectedOrConnecting();
    }

    /**
     * Returns null when the context is null, the service is missing, or no network is active.
     */
    public static NetworkInfo getActiveNetworkInfo(Context context) {
        NetworkInfo info = null;

        if (context != null) {
            ConnectivityManager manager = getConnectivityManager(context);
            if (manager != null) {
                info = manager.getActiveNetworkInfo();
            }
        }

        return info;
    }

    private static HostnameVerifier getDefaultHostnameVerifier() {
        if (defaultVerifier == null) {
            // Looks up the platform default verifier on each check, so a default set later through
            // HttpsURLConnection is the one used.
            defaultVerifier = new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession session) {
                    return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
                }
            };
        }
        return defaultVerifier;
    }

    private static ConnectivityManager getConnectivityManager(Context context) {
        return context == null ? null : (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public static enum NetworkType {
        TYPE_NONE,
        TYPE_UNKNOWN,
        TYPE_WIFI,
        TYPE_ETHERNET,
        TYPE_GPRS,
        TYPE_EDGE,
        TYPE_3G,
        TYPE_4G,
    }

    public static class HttpResponse {
        /**
         * Stays 500 when no status line was read, so a transport failure looks like a server error
         * to callers, with body and errorBody left null.
         */
        public int statusCode = 500;
        public String body;
        public String errorBody;
    }
}
