/*
 * Sends authenticated HTTP requests to an API host chosen by the current Env and wraps each
 * outcome in an HttpApiResponse. Every public call gets its connection from createConnection,
 * which prefixes the host and applies timeouts and a Bearer token. The call then writes any body,
 * reads and parses the reply, and disconnects. Results go through makeApiResponse, which runs
 * checkAuthToken, so a 401 invalidates the token in AccountManager and sets the token-failure
 * flag. Failures are logged and returned as responses with a null or false payload rather than
 * thrown.
 */
package com.teldavik.rw;

import android.accounts.AccountManager;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

@SuppressWarnings({"SameParameterValue", "unused"})
public class HttpApiUtils {
	private static final String TAG = HttpApiUtils.class.getSimpleName();

	private static final String API_PROXY_HOST_PRO = "https://api.carrier.example";

	private static final String API_PROXY_HOST_BETA = "https://beta-api.carrier-dev.example";

	private static final String API_PROXY_HOST_QA = "https://api.carrier-dev.example";

    // PRODUCTION and BETA map to their own hosts, and QA or any other value falls to the QA host.
    // The result is prepended to every relative url in createConnection.
    public static String getApiProxyHost() {
        String url;
        switch (Common.getEnvironment()) {
            case PRODUCTION:
                url = API_PROXY_HOST_PRO;
                break;

            case BETA:
                url = API_PROXY_HOST_BETA;
                break;

            default:
            case QA:
                url = API_PROXY_HOST_QA;
                break;
        }
        return url;
    }

	// Values are in milliseconds: 30 s to connect and 10 s per read, used when a caller passes no
	// timeouts.
	public static final int DEFAULT_CONNECT_TIMEOUT = 30000;
	public static final int DEFAULT_READ_TIMEOUT = 10000;

    // ---------------------------------------------------------------------------------------------
    private static <T> HttpApiResponse<T> makeApiResponse(Context context, String token, HttpURLConnection c, T obj) throws IOException {
        // Reading the response code also sends the request if it has not gone out yet, and may
        // throw. With no connection, -1 and a null message are reported, so checkAuthToken never
        // flags a failure.
        int respCode = c == null ? -1 : c.getResponseCode();
        String s = c == null ? null : c.getResponseMessage();
        return new HttpApiResponse<>(respCode, s, obj, checkAuthToken(context, respCode, token));
    }

    // Same as makeApiResponse, but an IOException yields code -1, a null message, the given
    // payload and no token failure.
    private static <T> HttpApiResponse<T> makeApiResponseNothrow(Context context, String token, HttpURLConnection c, T obj) {
        HttpApiResponse<T> result;
        try {
            result = makeApiResponse(context, token, c, obj);
        } catch (IOException e) {
            result = new HttpApiResponse<>(-1, null, obj, false);
        }
        return result;
    }

    // ---------------------------------------------------------------------------------------------
    public static HttpApiResponse<Boolean> delete(Context context, String url, String token) {
		// A malformed url or a failed openConnection gives a null connection, which is reported as
		// code -1 with payload false.
		HttpURLConnection c = createConnection(url, token, null, "DELETE");
        HttpApiResponse<Boolean> result;
        if (c == null)
            return makeApiResponseNothrow(context, token, c, false);
        try {
            int r = c.getResponseCode();
            // The payload is true only for a 2xx code; for example, 204 gives true and 404 gives
            // false.
            result = makeApiResponse(context, token, c, r >= 200 && r < 300);
        } catch (IOException e) {
            Log.e(TAG, "error making connection to url " + url + ": " + e.getMessage());
            result = makeApiResponseNothrow(context, token, c, false);
        } finally {
            if (c != null) {
                c.disconnect();
            }
        }
        return result;
	}

    // ---------------------------------------------------------------------------------------------
	public static HttpApiResponse<Boolean> putJson(Context context, String url, String token, Map<String, String> headers, Map<String, String> data) {
		JSONObject dataJson = new JSONObject();
		// Values are stored as strings. A pair that makes put throw is logged and skipped, and the
		// remaining pairs are still sent.
		for (Map.Entry<String, String> e : data.entrySet()) {
			try {
				dataJson.put(e.getKey(), e.getValue());
			}
			catch (JSONException e1) {
				Log.e(TAG, "Failed to put key=" + e.getKey() + ", value=" + e.getValue());
			}
		}

		HttpURLConnection c = createConnection(url, token, headers, "PUT");
        BufferedOutputStream bos = null;
        if (c == null)
            return makeApiResponseNothrow(context, token, c, false);
        try {
            // setDoOutput must come before getOutputStream, or the stream cannot be opened for
            // writing.
            c.setDoOutput(true);
            bos = new BufferedOutputStream(c.getOutputStream());
            OutputStreamWriter ows = new OutputStreamWriter(bos);
            ows.write(dataJson.toString().toCharArray());
            ows.flush();

            // The body is flushed before the code is read, so the server has the whole JSON first;
            // any 2xx maps to true.
            int r = c.getResponseCode();
            return makeApiResponse(context, token, c, (r >= 200 && r < 300));
        }
        catch (IOException e) {
            Log.e(TAG, "IOException while PUTing to " + url, e);
        }
        finally {
            // The stream and connection are released on every path, including the return inside
            // the try.
            if (bos != null)
                try { bos.close(); } catch (IOException ignore) { }
            if (c != null)
                c.disconnect();
        }
        // Reached only after an IOException, so the payload is false.
        return makeApiResponseNothrow(context, token, c, false);
	}

    // ---------------------------------------------------------------------------------------------
    private static InputStream getInputStream(Context context, HttpURLConnection c, String token, int connectTimeout, int readTimeout) throws IOException {
        InputStream is;
        c.setInstanceFollowRedirects(true);
        if (c.getResponseCode() != 307) {
            is = c.getInputStream();
        } else {
            String newUrl = c.getHeaderField("Location");
            if (TextUtils.isEmpty(newUrl)) {
                Log.e(TAG, "Received 307 : Temporary Redirect - blank Location header");
                is = null;
            } else {
                if (Common.dbg()) {
                    Log.d(TAG, "Received 307 : Temporary Redirect - Location ==> " +newUrl);
                }

                // The redirect target bypasses createConnection, so the non-production SSL setup
                // is repeated here before the new connection is opened.
                if (!Common.isProd()) {
                    Common.installDefaultSslSocketFactory();
                }

                URL fullUrl = null;
                try {
                    fullUrl = new URL(newUrl);

                    HttpURLConnection cRedirect = (HttpURLConnection)fullUrl.openConnection();
                    cRedirect.setConnectTimeout(connectTimeout);
                    cRedirect.setReadTimeout(readTimeout);
                    is = cRedirect.getInputStream();

                } catch (MalformedURLException e) {
                    Log.e(TAG, "Malformed url from 307 location " + newUrl, e);
                    is = c.getInputStream();
                } catch (IOException e) {
                    Log.e(TAG, "Error creating HttpURLConnection for " + fullUrl, e);
                    is = c.getInputStream();
                }
            }
        }
        return is;
    }

    // ---------------------------------------------------------------------------------------------
    public static HttpApiResponse<byte[]> getBytes(Context context, String url, String token,
               Map<String, String> headers,
               final int connectTimeout, final int readTimeout){

        HttpURLConnection c = null;
        try {
            c = createConnection(url, token, headers, connectTimeout, readTimeout, null);
            InputStream is;
            try {
                is = c == null ? null : getInputStream(context, c, token, connectTimeout, readTimeout);
            } catch (IOException e) {
                Log.e(TAG, "error making connection to url " + url + ": " + e.getMessage());
                return makeApiResponseNothrow(context, token, c, null);
            }
            if (is == null)
                return makeApiResponseNothrow(context, token, c, null);

            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            // Reads at most 16384 bytes at a time until read returns -1. For example, a 40000-byte
            // body arrives in chunks of up to 16384, 16384 and 7232 bytes.
            byte[] data = new byte[16384];
            try {
                int b;
                while ((b = is.read(data, 0, data.length)) != -1) {
                    buffer.write(data, 0, b);
                }
                buffer.flush();
            }
            catch (IOException e) {
                Log.e(TAG, "error reading bytes from InputStream", e);
            }
            try { is.close(); } catch (IOException ignore) { }
            // The response is built before the finally block disconnects, so the code and message
            // can still be read.
            return makeApiResponseNothrow(context, token, c, buffer.toByteArray());
        }
        finally {
            if (c != null)
                c.disconnect();
        }
    }

    // ---------------------------------------------------------------------------------------------
    public static HttpApiResponse<JSONObject> getJSON(Context context, String url, String token) {
        // Shorthand with no extra headers, the default method and default timeouts.
        return getJSON(context, url, token, null);
    }

    public static HttpApiResponse<JSONObject> getJSON(Context context, String url, String token, Map<String, String> headers) {
        HttpApiResponse<JSONObject> result;
        HttpURLConnection c = createConnection(url, token, headers, null);
        if (c == null) {
            result = makeApiResponseNothrow(context, token, c, null);
        }
        else {
            try {
                // HttpURLConnection.getInputStream throws for status 400 and above, so such
                // replies land in the catch and return a null payload. A body that is not a JSON
                // object keeps the real code with a null payload.
                return makeApiResponse(context, token, c, parseJsonResponse(c.getInputStream()));
            } catch (IOException e) {
                Log.e(TAG, "Error getting JSON for url: " + c.getURL().toString(), e);
            } finally {
                c.disconnect();
            }
            result = makeApiResponseNothrow(context, token, c, null);
        }
        return result;
    }

    // ---------------------------------------------------------------------------------------------
    public static HttpApiResponse<JSONArray> getJSONArray(Context context, String url, String token, Map<String, String> headers) {
        // Uses the 30 s connect and 10 s read defaults.
        return getJSONArray(context, url, token, headers, DEFAULT_CONNECT_TIMEOUT, DEFAULT_READ_TIMEOUT);
    }

    public static HttpApiResponse<JSONArray> getJSONArray(Context context, String url, String token, Map<String, String> headers, int ct, int rt) {
        HttpApiResponse<JSONArray> result;
        HttpURLConnection c = createConnection(url, token, headers, ct, rt, null);
        if (c == null) {
            result = makeApiResponseNothrow(context, token, c, null);
        }
        else {
            try {
                int respCode = c.getResponseCode();
                // Unlike getJSON, the code is checked first, so a non-2xx reply keeps its real
                // code and message with a null payload instead of reaching the catch.
                if (respCode >= 200 && respCode < 300) {
                    return makeApiResponse(context, token, c, parseJsonArrayResponse(c.getInputStream()));
                } else {
                    return makeApiResponse(context, token, c, null);
                }
            } catch (IOException e) {
                Log.e(TAG, "Error getting JSON for url: " + c.getURL().toString(), e);
            } finally {
                c.disconnect();
            }
            result = makeApiResponseNothrow(context, token, c, null);
        }
        return result;
    }

    // ---------------------------------------------------------------------------------------------
    public static HttpApiResponse<JSONObject> postFormExpectJSON(Context context, String url, Map<String, String> body, String token) {
        StringBuilder sb = new StringBuilder();
        Iterator<String> i = body.keySet().iterator();
        do {
            String k = i.next();
            sb.append(Uri.encode(k)).append('=').append(Uri.encode(body.get(k)));
            if (i.hasNext())
                sb.append('&');
        } while (i.hasNext());
        char[] data = sb.toString().toCharArray();

        // Default method and timeouts; setDoOutput below makes HttpURLConnection send the request
        // as a POST.
        HttpURLConnection c = createConnection(url, token);
        HttpApiResponse<JSONObject> result;
        if (c == null) {
            result = makeApiResponseNothrow(context, token, c, null);
        }
        else {
            try {
                c.addRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                // The char count serves as the byte length because Uri.encode output, '=' and '&'
                // are all ASCII.
                c.addRequestProperty("Content-Length", String.valueOf(data.length));
                c.setDoOutput(true);

                BufferedOutputStream bos = new BufferedOutputStream(c.getOutputStream());
                OutputStreamWriter ows = new OutputStreamWriter(bos);
                ows.write(data);
                ows.flush();

                int respCode = c.getResponseCode();
                JSONObject respJson = null;
                // Only a 2xx body is parsed; any other code returns a null payload with its real
                // code.
                if (respCode >= 200 && respCode < 300) {
                    InputStream is = new BufferedInputStream(c.getInputStream());
                    respJson = parseJsonResponse(is);
                }
                bos.close();
                return makeApiResponse(context, token, c, respJson);
            }
            catch (IOException e) {
                Log.e(TAG, "Error POSTing to " + url, e);
            }
            finally {
                c.disconnect();
            }
            result = makeApiResponseNothrow(context, token, c, null);
        }
        return result;
    }

    // ---------------------------------------------------------------------------------------------
    public static HttpApiResponse<JSONObject> postJSON(Context context, String url, JSONObject data, int ct, int rt, String token) {
        // Serialises the object and delegates, so data must not be null.
        return postJSON(context, url, data.toString(), ct, rt, token);
    }

    public static HttpApiResponse<JSONObject> postJSON(Context context, String url, String data, int ct, int rt, String token) {
        HttpApiResponse<JSONObject> result;
        HttpURLConnection c = createConnection(url, token, null, ct, rt, null);
        if (c == null) {
            result = makeApiResponseNothrow(context, token, c, null);
        } else if (TextUtils.isEmpty(data)) {
            result = makeApiResponseNothrow(context, token, c, null);
        }
        else {
            char[] dataChars = data.toCharArray();
            try {
                c.addRequestProperty("Content-Type", "application/json");
                // The length counts the UTF-8 bytes that the writer below sends, not the chars.
                c.addRequestProperty("Content-Length", String.valueOf(data.getBytes("UTF-8").length));
                c.setDoOutput(true);

                BufferedOutputStream bos = new BufferedOutputStream(c.getOutputStream());
                OutputStreamWriter ows = new OutputStreamWriter(bos, "UTF-8");
                ows.write(dataChars);
                ows.flush();

                // As in postFormExpectJSON, only a 2xx body is parsed.
                int respCode = c.getResponseCode();
                JSONObject respJson = null;
                if (respCode >= 200 && respCode < 300) {
                    InputStream is = new BufferedInputStream(c.getInputStream());
                    respJson = parseJsonResponse(is);
                }
                bos.close();
                return makeApiResponse(context, token, c, respJson);

            } catch (IOException e) {
                Log.e(TAG, "IO error for url: " + c.getURL().toString(), e);
            } finally {
                c.disconnect();
            }
            result = makeApiResponseNothrow(context, token, c, null);
        }
        return result;
    }

    // ---------------------------------------------------------------------------------------------
    private static HttpURLConnection createConnection(String url, String token) {
        return createConnection(url, token, null, null);
    }

    private static HttpURLConnection createConnection(String url, String token, Map<String, String> headers, String requestMethod) {
        return createConnection(url, token, headers, DEFAULT_CONNECT_TIMEOUT, DEFAULT_READ_TIMEOUT, requestMethod);
    }

    // Builds the request without connecting it. The url is appended directly to the environment's
    // host, so it should begin with '/'; for example, "/v1/items" in QA becomes the QA host
    // followed by /v1/items. Returns null on a malformed url or a failed openConnection, so every
    // caller checks for null before use.
    private static HttpURLConnection createConnection(String url, String token, Map<String, String> headers,
                                                      int ct, int rt,
                                                      String requestMethod) {
        // Runs before every request outside production. This guard is required because
        // installDefaultSslSocketFactory throws in PRODUCTION.
        if (!Common.isProd()) {
            Common.installDefaultSslSocketFactory();
        }

        HttpURLConnection conn = null;
        URL fullUrl = null;
        try {
            fullUrl = new URL(getApiProxyHost() + url);
            conn = (HttpURLConnection)fullUrl.openConnection();
            // A null or empty method keeps the default GET.
            if (!TextUtils.isEmpty(requestMethod)) {
                conn.setRequestMethod(requestMethod);
            }
            conn.setConnectTimeout(ct);
            conn.setReadTimeout(rt);
            if (Common.dbg()) {
                Log.d(TAG, "Setting authorization token");
            }
            conn.addRequestProperty("Authorization", "Bearer " + token);

            if (headers != null) {
                for (Map.Entry<String, String> e : headers.entrySet()) {
					// The Bearer header is added first. A caller header named Authorization, in
					// any letter case, is skipped so it cannot replace or duplicate it.
					if (!e.getKey().equalsIgnoreCase("Authorization")) {
						conn.addRequestProperty(e.getKey(), e.getValue());
					}
                }
            }
        } catch (MalformedURLException e) {
            Log.e(TAG, "Malformed url when combining " + getApiProxyHost() + " and " + url, e);
        } catch (IOException e) {
            Log.e(TAG, "Error creating HttpURLConnection for " + fullUrl, e);
        }

        return conn;
    }

    // ---------------------------------------------------------------------------------------------
    private static JSONObject parseJsonResponse(InputStream is) {
        JSONObject result = null;
        JSONTokener tokener = parseJsonTokenerResponse(is);
        if (tokener != null) {
            try {
                result = new JSONObject(tokener);
            }
            catch (JSONException e) {
                Log.e(TAG, "exception parsing the response", e);
            }
        }
        return result;
    }

    // Same as parseJsonResponse, but expects the body to be a JSON array.
    private static JSONArray parseJsonArrayResponse(InputStream is) {
        JSONArray result = null;
        JSONTokener tokener = parseJsonTokenerResponse(is);
        if (tokener != null) {
            try {
                result = new JSONArray(tokener);
            }
            catch (JSONException e) {
                Log.e(TAG, "exception parsing the response", e);
            }
        }
        return result;
    }

    // Reads the whole stream as UTF-8 into one string and closes the stream when one is given.
    // Returns null for a null stream or any read error, so the parsers above then return null.
    private static JSONTokener parseJsonTokenerResponse(InputStream is) {
        JSONTokener result = null;
        if (is != null) {
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                StringBuilder stringBuilder = new StringBuilder();

                String line;

                while ((line = reader.readLine()) != null) {
                    // readLine strips line endings, so each line gets a newline back, which JSON
                    // treats as whitespace.
                    stringBuilder.append(line).append("\n");
                }
                result = new JSONTokener(stringBuilder.toString());
            }
            catch (Exception e) {
                Log.e(TAG, "exception parsing the response", e);
            } finally {
                try {
                    is.close();
                } catch (IOException ignore) { }
            }
        }
        return result;
    }

    // ---------------------------------------------------------------------------------------------
    /* On a 401 the token is invalidated in the AccountManager and true is returned
     * to flag a token failure.
     */
    private static boolean checkAuthToken(Context context, int respCode, String token) {
        boolean result = false;
        if (respCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
            // Only the second half of the token is logged, after sixteen x's; for example, a
            // 40-char token shows its last 20 chars. A null or empty token is swapped for a fixed
            // 32-char string for display only, which keeps substring from failing.
            String dispToken = token;
            if (TextUtils.isEmpty(token)) {
                dispToken = "abcdefghijklmnopqrstuvwxyz012345";
            }
            String s = "xxxxxxxxxxxxxxxx" + dispToken.substring(dispToken.length() / 2);
            Log.w(TAG, "Invalidating AccountManager token " + s);
            AccountManager am = (AccountManager)context.getSystemService(Context.ACCOUNT_SERVICE);
            // The original token is passed here, not the masked one, under account type
            // "com.teldavik.rw".
            am.invalidateAuthToken("com.teldavik.rw", token);
            result = true;
        }
        // Any other code, including -1 for a failed connection, leaves the token alone and returns
        // false.
        return result;
    }

}
