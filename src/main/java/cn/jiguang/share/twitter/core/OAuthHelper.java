/*
 * Signs and sends Twitter's OAuth 1.0a requests over HttpURLConnection. The token calls, get and
 * post all go through request, which form-encodes the params and has authorization build the
 * signed Authorization header. It then sends the params as a query string for GET, or as a form or
 * multipart body for POST. authorization fills in the oauth_* fields and calls sign, which builds
 * the signature base string from percentEncode'd pairs and signs it with HMAC-SHA1. The login
 * order these methods support is requestTempToken, then getAuthorizeUrl with the returned
 * oauth_token, then requestAccessToken with that temporary token and the returned verifier.
 */
package cn.jiguang.share.twitter.core;

import android.os.Bundle;
import android.util.Base64;

import cn.jiguang.share.android.net.NetworkTimeOut;
import cn.jiguang.share.android.utils.AndroidUtils;
import cn.jiguang.share.twitter.TwitterAuthConfig;
import cn.jiguang.share.twitter.TwitterAuthHelper;
import cn.jiguang.share.twitter.TwitterException;
import cn.jiguang.share.twitter.data.TwitterAuthToken;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * OAuth 1.0a with Twitter: the token requests of the web login, and API requests signed with
 * HMAC-SHA1 in the Authorization header. Every Twitter host is taken from apiBase and uploadBase.
 */
public class OAuthHelper {
    /**
     * Not final, so reassigning it changes every later token request, the authorize URL and any
     * caller that builds URLs from it, such as UserInfoApi.
     */
    public static String apiBase = "https://api.twitter.com";
    public static String uploadBase = "https://upload.twitter.com";
    /** Where the authorize page sends the user back; the web login catches this URL. */
    public static final String CALLBACK_URL = "twittersdk://callback";
    /**
     * One generator, shared by all instances, for both nonces and multipart boundaries.
     */
    private static final SecureRandom random = new SecureRandom();

    /** A temporary token (oauth_token, oauth_token_secret) for the authorize page. */
    public Bundle requestTempToken(TwitterAuthConfig config) throws Exception {
        // oauth_callback goes in with the signed oauth fields; there is no token yet, so the
        // signing key ends in a bare "&".
        HashMap<String, String> oauth = new HashMap<String, String>();
        oauth.put("oauth_callback", CALLBACK_URL);
        return formToBundle(request("POST", apiBase + "/oauth/request_token", null, config, oauth,
                new HashMap<String, String>(), null));
    }

    public String getAuthorizeUrl(String tempToken) {
        return apiBase + "/oauth/authorize?oauth_token=" + percentEncode(tempToken);
    }

    /** The access token (oauth_token, oauth_token_secret, user_id, screen_name) for a verified temporary token. */
    public Bundle requestAccessToken(TwitterAuthConfig config, TwitterAuthToken tempToken, String verifier) throws Exception {
        // The temporary token is passed as the token, so its value becomes oauth_token and its
        // secret completes the signing key.
        HashMap<String, String> oauth = new HashMap<String, String>();
        oauth.put("oauth_verifier", verifier);
        return formToBundle(request("POST", apiBase + "/oauth/access_token", tempToken, config, oauth,
                new HashMap<String, String>(), null));
    }

    /**
     * The params are appended to the connection URL as a query and are also signed; sign gets the
     * url exactly as passed here.
     */
    public String get(String url, TwitterAuthToken token, TwitterAuthConfig config, Map<String, String> params) throws Exception {
        return request("GET", url, token, config, new HashMap<String, String>(), params, null);
    }

    /** A form POST; with media, a multipart POST whose "media" part holds it. */
    public String post(String url, TwitterAuthToken token, TwitterAuthConfig config, Map<String, String> params,
                       byte[] media) throws Exception {
        return request("POST", url, token, config, new HashMap<String, String>(), params, media);
    }

    private String request(String method, String url, TwitterAuthToken token, TwitterAuthConfig config,
                           Map<String, String> oauthParams, Map<String, String> params, byte[] media) throws Exception {
        String form = formEncode(params);
        // The params of a multipart body are not signed.
        String authorization = authorization(method, url, token, config, oauthParams,
                media == null ? params : new HashMap<String, String>());
        // The signature above covers only the bare url; the query is added to the connection URL
        // alone.
        HttpURLConnection conn = (HttpURLConnection) new URL(
                "GET".equals(method) && form.length() > 0 ? url + "?" + form : url).openConnection();
        NetworkTimeOut timeOut = TwitterAuthHelper.getInstance().getHttpTimeout();
        conn.setConnectTimeout(timeOut.connectionTimeout);
        conn.setReadTimeout(timeOut.readTimout);
        conn.setRequestMethod(method);
        conn.setRequestProperty("Authorization", authorization);
        try {
            if ("POST".equals(method)) {
                byte[] body;
                if (media == null) {
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    body = form.getBytes("UTF-8");
                } else {
                    // 64 random bits in hex, so the boundary is "jshare" followed by up to 16 hex
                    // digits, which makes it unlikely to occur inside the media bytes.
                    String boundary = "jshare" + new BigInteger(64, random).toString(16);
                    conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                    body = multipart(boundary, params, media);
                }
                conn.setDoOutput(true);
                // A fixed length makes the connection send a Content-Length header instead of a
                // chunked body.
                conn.setFixedLengthStreamingMode(body.length);
                OutputStream out = conn.getOutputStream();
                out.write(body);
                out.close();
            }
            int code = conn.getResponseCode();
            // HttpURLConnection's getInputStream throws on 4xx and 5xx, so those bodies are read
            // from the error stream, which may be null and then gives "".
            InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
            String response = in == null ? "" : new String(AndroidUtils.readInputStream(in), "UTF-8");
            // Any status outside 200 to 299, including 1xx and 3xx, becomes a TwitterException
            // with code 0 and text such as "HTTP 401: " plus the body.
            if (code < 200 || code >= 300) {
                throw new TwitterException(0, "HTTP " + code + ": " + response);
            }
            return response;
        } finally {
            conn.disconnect();
        }
    }

    private String authorization(String method, String url, TwitterAuthToken token, TwitterAuthConfig config,
                                 Map<String, String> oauthParams, Map<String, String> params) throws Exception {
        // The TreeMap keeps the header's fields in key order; the caller's oauth params go in
        // first, and the standard fields put below replace any of the same name.
        TreeMap<String, String> oauth = new TreeMap<String, String>(oauthParams);
        oauth.put("oauth_consumer_key", config.getConsumerKey());
        // 130 random bits written in base 32, about 26 characters, so each request gets a fresh
        // nonce.
        oauth.put("oauth_nonce", new BigInteger(130, random).toString(32));
        oauth.put("oauth_signature_method", "HMAC-SHA1");
        // The timestamp is in seconds; for example, 1700000000123 ms gives "1700000000".
        oauth.put("oauth_timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        if (token != null) {
            oauth.put("oauth_token", token.token);
        }
        oauth.put("oauth_version", "1.0");
        // Request params and oauth fields are signed together; when a name is in both, the oauth
        // value wins because it is put last.
        HashMap<String, String> signed = new HashMap<String, String>(params);
        signed.putAll(oauth);
        // The signature is added only after signing, so it never covers itself.
        oauth.put("oauth_signature", sign(method, url, signed, config.getConsumerSecret(),
                token == null ? null : token.secret));
        StringBuilder header = new StringBuilder();
        for (Map.Entry<String, String> entry : oauth.entrySet()) {
            // Builds, for example, OAuth oauth_callback="twittersdk%3A%2F%2Fcallback",
            // oauth_consumer_key="…", with each key and value percent-encoded and quoted.
            header.append(header.length() == 0 ? "OAuth " : ", ").append(percentEncode(entry.getKey()))
                    .append("=\"").append(percentEncode(entry.getValue())).append('"');
        }
        return header.toString();
    }

    /** The HMAC-SHA1 signature of a request: its method, URL without query, and all its oauth and request params. */
    public static String sign(String method, String url, Map<String, String> params, String consumerSecret,
                              String tokenSecret) throws Exception {
        // Pairs are sorted by their encoded keys, as the signature base string needs; because they
        // come from a map, each key appears once.
        TreeMap<String, String> encoded = new TreeMap<String, String>();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            encoded.put(percentEncode(entry.getKey()), percentEncode(entry.getValue()));
        }
        StringBuilder pairs = new StringBuilder();
        for (Map.Entry<String, String> entry : encoded.entrySet()) {
            pairs.append(pairs.length() == 0 ? "" : "&").append(entry.getKey()).append('=').append(entry.getValue());
        }
        // The joined pairs are encoded a second time, so "a=1&b=2" becomes "a%3D1%26b%3D2" in the
        // base string.
        String base = method + "&" + percentEncode(url) + "&" + percentEncode(pairs.toString());
        // Without a token secret the key is the encoded consumer secret followed by a trailing
        // "&".
        String key = percentEncode(consumerSecret) + "&" + (tokenSecret == null ? "" : percentEncode(tokenSecret));
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA1"));
        // NO_WRAP keeps the Base64 text on one line, so it can go into a header value.
        return Base64.encodeToString(mac.doFinal(base.getBytes("UTF-8")), Base64.NO_WRAP);
    }

    /** RFC 3986 percent-encoding, as OAuth 1.0a asks. */
    public static String percentEncode(String s) {
        try {
            // URLEncoder does form encoding, and the replacements turn it into RFC 3986: "a b*~"
            // first encodes to "a+b*%7E" and ends as "a%20b%2A~".
            return URLEncoder.encode(s, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
        } catch (UnsupportedEncodingException e) {
            return s;
        }
    }

    /**
     * Joins the encoded pairs in the map's own iteration order; an empty map gives "".
     */
    private static String formEncode(Map<String, String> params) {
        StringBuilder form = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            form.append(form.length() == 0 ? "" : "&").append(percentEncode(entry.getKey())).append('=')
                    .append(percentEncode(entry.getValue()));
        }
        return form.toString();
    }

    private static Bundle formToBundle(String form) {
        // The leading "?" passes the form-encoded response body to urlToBundle as a URL query.
        return AndroidUtils.urlToBundle("?" + form);
    }

    /**
     * Writes one plain-text part per param with its value as is, then an octet-stream part named
     * "media", then the closing boundary ending in "--".
     */
    private static byte[] multipart(String boundary, Map<String, String> params, byte[] media) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + entry.getKey()
                    + "\"\r\n\r\n" + entry.getValue() + "\r\n").getBytes("UTF-8"));
        }
        out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"media\"; filename=\"media\""
                + "\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
        out.write(media);
        out.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
        return out.toByteArray();
    }
}
