/*
 * Downloads HTTP resources into a local directory and uploads form fields with an optional file or
 * byte array. Both network paths open their connection through openConnection, which patches a
 * field by reflection, installs a TLS socket factory and applies timeouts. download checks a cache
 * file first and fails with a Throwable carrying the error body and status on any non-200 reply.
 * It then picks a file name from the response headers or the URL and streams the body to disk. The
 * upload overloads filter the file argument and pass to sendMultipart, which picks a multipart or
 * url-encoded body, applies caller headers last, streams the body and hands the still-open
 * connection to a callback.
 */
package cn.jiguang.share.android.net;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import cn.jiguang.share.android.helper.HashHelper;
import cn.jiguang.share.android.utils.Logger;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;

public class NetworkClient {
	/**
	 * Decoded literal table filled by the static initializer. Code everywhere reads it by index,
	 * so reordering entries changes header names, log tags and map keys throughout.
	 */
	private static final String[] strings;
	/**
	 * Read timeout in milliseconds, used by openConnection only when no NetworkTimeOut is passed;
	 * zero or less leaves the connection's own default in place.
	 */
	public static int defaultReadTimeout;
	/**
	 * Connect-timeout counterpart of defaultReadTimeout, with the same rules.
	 */
	public static int defaultConnectTimeout;

	/**
	 * Returns the absolute path of the downloaded file. With cache set, a file named by the MD5
	 * hex of the URL is returned before any connection is made; a header-derived name is only
	 * known after connecting, so a second cache check follows once the name is chosen.
	 */
	public String download(final Context context, String url, String dir, boolean cache, NetworkTimeOut timeout) throws Throwable {
		long startTime = System.currentTimeMillis();
		Logger.d(NetworkClient.strings[2], NetworkClient.strings[4] + url + NetworkClient.strings[6] + dir);
		if (cache) {
			final File file = new File(dir, DigestUtils.md5Hex(url));
			if (cache && file.exists()) {
				Logger.d(NetworkClient.strings[2], NetworkClient.strings[1] + (System.currentTimeMillis() - startTime));
				return file.getAbsolutePath();
			}
		}
		HttpURLConnection conn = openConnection(url, timeout);
		conn.connect();
		int code = conn.getResponseCode();
		// Any status other than 200, including other 2xx codes, is a failure. The error body is
		// joined line by line with '\n' and thrown inside a Throwable whose message is
		// HashHelper's rendering of the body text and status code.
		if (code != HttpURLConnection.HTTP_OK) {
			StringBuilder sb = new StringBuilder();
			InputStream es = conn.getErrorStream();
			// getErrorStream can return null when there is no error body, so an empty stream is
			// substituted and the reported body is empty.
			InputStreamReader isr = new InputStreamReader(es == null ? new ByteArrayInputStream(new byte[0]) : es, Charset.forName(NetworkClient.strings[3]));
			BufferedReader br = new BufferedReader(isr);
			try {
				String l = br.readLine();
				while (l != null) {
					if (sb.length() > 0) {
						sb.append('\n');
					}
					sb.append(l);
					l = br.readLine();
				}
			} finally {
				br.close();
				conn.disconnect();
			}
			HashMap<String, Object> response = new HashMap<String, Object>();
			response.put(NetworkClient.strings[10], sb.toString());
			response.put(NetworkClient.strings[9], code);
			throw new Throwable(new HashHelper().fromHashMap(response));
		}

		String name = null;
		Map<String, List<String>> headerFields = conn.getHeaderFields();
		if (headerFields != null) {
			// Only the first value of the header named by strings[8] is examined; a later matching
			// segment overwrites a name taken from an earlier one.
			List<String> dispositions = headerFields.get(NetworkClient.strings[8]);
			if (dispositions != null && dispositions.size() > 0) {
				String disposition = dispositions.get(0);
				String[] parts = disposition.split("");
				for (int len = parts.length, i = 0; i < len; ++i) {
					String s = parts[i];
					if (s.trim().startsWith(NetworkClient.strings[11])) {
						name = s.split("")[1];
						if (name.startsWith("") && name.endsWith("")) {
							name = name.substring(1, name.length() - 1);
						}
					}
				}
			}
		}
		if (name != null) {
			// File.getName keeps only the last path segment, so "../x/y.bin" becomes "y.bin"
			// before it is joined to dir. Empty, "." and ".." fall back to the generated name.
			name = new File(name).getName();
			if (name.length() == 0 || ".".equals(name) || "..".equals(name)) {
				name = null;
			}
		}
		if (name == null) {
			// The fallback name is the URL's MD5 hex. An extension is added only when a
			// content-type header list exists.
			name = DigestUtils.md5Hex(url);
			if (headerFields != null) {
				List<String> contentTypes = headerFields.get(NetworkClient.strings[5]);
				if (contentTypes != null && contentTypes.size() > 0) {
					String type = contentTypes.get(0);
					if (type == null) {
						type = "";
					}
					type = type.trim();
					// A type beginning with the strings[12] prefix supplies its remainder as the
					// extension, except that the strings[13] remainder is replaced by strings[7].
					if (type.startsWith(NetworkClient.strings[12])) {
						String ext = type.substring(NetworkClient.strings[12].length());
						if (!NetworkClient.strings[13].equals(ext)) {
							name = name + "" + ext;
						} else {
							name = name + "" + NetworkClient.strings[7];
						}
					} else {
						// Otherwise the extension comes from the URL's last segment. For
						// ".../a/photo.jpeg", end is "photo.jpeg" and the dot is at 5; 10 - 5 = 5
						// is under 10, so ".jpeg" is appended. A dot at position 0 or a suffix of
						// 10 or more characters adds nothing.
						int idx = url.lastIndexOf('/');
						String end = null;
						if (idx > 0) {
							end = url.substring(idx + 1);
						}
						if (end != null && end.length() > 0) {
							idx = end.lastIndexOf('.');
							if (idx > 0 && end.length() - idx < 10) {
								name = name + end.substring(idx);
							}
						}
					}
				}
			}
		}
		File file = new File(dir, name);
		// Cache hit on the header-derived name; the connection is already open, so it is
		// disconnected before returning.
		if (cache && file.exists()) {
			conn.disconnect();
			Logger.d(NetworkClient.strings[2], NetworkClient.strings[1] + (System.currentTimeMillis() - startTime));
			return file.getAbsolutePath();
		}
		if (!file.getParentFile().exists()) {
			file.getParentFile().mkdirs();
		}
		// Without cache, an existing file of the same name is replaced by the new download.
		if (file.exists()) {
			file.delete();
		}
		InputStream is = null;
		FileOutputStream fos = null;
		try {
			is = conn.getInputStream();
			fos = new FileOutputStream(file);
			byte[] buffer = new byte[1024];
			int readBytes = is.read(buffer);
			// Copies in 1 KB steps until read returns -1 (or 0).
			while (readBytes > 0) {
				fos.write(buffer, 0, readBytes);
				readBytes = is.read(buffer);
			}
			fos.flush();
		} catch (Throwable e) {
			// A failed copy deletes the partial file, so a later cached call cannot return
			// truncated content. The original exception is rethrown after the finally block closes
			// the streams and disconnects.
			if (file.exists()) {
				file.delete();
			}
			throw e;
		} finally {
			if (is != null) {
				is.close();
			}
			if (fos != null) {
				fos.close();
			}
			conn.disconnect();
		}
		Logger.i(NetworkClient.strings[2], NetworkClient.strings[1] + (System.currentTimeMillis() - startTime));
		return file.getAbsolutePath();
	}

	/**
	 * Passes chunk size 0, so multipart bodies go out in chunked mode with the platform's default
	 * chunk length.
	 */
	public <T> String upload(String url, ArrayList<KVPair<String>> params, KVPair<T> file, ArrayList<KVPair<String>> headers, NetworkTimeOut timeout) throws Throwable {
		return upload(url, params, file, headers, 0, timeout);
	}

	/**
	 * The file is kept only if it is a String naming an existing path or a non-empty byte array.
	 * Anything else leaves the list empty, which turns the request into a plain url-encoded form
	 * post.
	 */
	public <T> String upload(String url, ArrayList<KVPair<String>> params, KVPair<T> file, ArrayList<KVPair<String>> headers, int chunkSize, NetworkTimeOut timeout) throws Throwable {
		ArrayList<KVPair<T>> files = new ArrayList<KVPair<T>>();
		if (file != null && file.value != null) {
			if (file.value instanceof String) {
				if (new File((String) file.value).exists()) {
					files.add(file);
				}
			} else if (file.value instanceof byte[] && ((byte[]) file.value).length > 0) {
				files.add(file);
			}
		}
		return uploadForResult(url, params, files, headers, chunkSize, timeout);
	}

	/**
	 * Returns whatever the container holds under the strings[22] key once sendMultipart finishes,
	 * or null if that key was never set.
	 */
	public <T> String uploadForResult(String url, ArrayList<KVPair<String>> params, ArrayList<KVPair<T>> files, ArrayList<KVPair<String>> headers,
                                      int chunkSize, NetworkTimeOut timeout) throws Throwable {
		HashMap<String, Object> container = new HashMap<String, Object>();
		sendMultipart(url, params, files, headers, chunkSize, new ResultCallback(this, container), timeout);
		return (String) container.get(NetworkClient.strings[22]);
	}

	public <T> void sendMultipart(String url, ArrayList<KVPair<String>> params, ArrayList<KVPair<T>> files, ArrayList<KVPair<String>> headers, 
                                  int chunkSize, ResponseCallback respCallback, NetworkTimeOut timeout) throws Throwable {
		long startTime = System.currentTimeMillis();
		Logger.i(NetworkClient.strings[2], NetworkClient.strings[0] + url);
		HttpURLConnection conn = openConnection(url, timeout);
		conn.setDoOutput(true);

		DataSource dataSource;
		// Multipart is used only when at least one file is present. A negative chunkSize leaves
		// streaming unset, so the connection buffers the body itself.
		if (files != null && files.size() > 0) {
			dataSource = buildMultipartBody(conn, url, params, files);
			if (chunkSize >= 0) {
				conn.setChunkedStreamingMode(chunkSize);
			}
		} else {
			dataSource = buildFormBody(conn, url, params);
			// The form body has a known length, so fixed-length streaming is used. Both streaming
			// modes must be set before connect is called.
			conn.setFixedLengthStreamingMode((int) dataSource.length());
		}
		// Caller headers are applied after the body builders, so a header with the same name
		// replaces the content type those builders set.
		if (headers != null) {
			for (KVPair item : headers) {
				conn.setRequestProperty(item.name, (String) item.value);
			}
		}
		InputStream inputStream = null;
		try {
			conn.connect();

			OutputStream os = conn.getOutputStream();
			inputStream = dataSource.toInputStream();
			byte[] buffer = new byte[65536];
			int readBytes = inputStream.read(buffer);
			while (readBytes > 0) {
				os.write(buffer, 0, readBytes);
				readBytes = inputStream.read(buffer);
			}
			os.flush();
			os.close();

			// The callback runs before the finally block disconnects, so it can still read the
			// response status and stream.
			if (respCallback != null) {
				respCallback.onResponse(conn);
			}
		} catch (Throwable e) {
			throw e;
		} finally {
			if (inputStream != null) {
				inputStream.close();
			}
			conn.disconnect();
		}
		Logger.i(NetworkClient.strings[2], NetworkClient.strings[1] + (System.currentTimeMillis() - startTime));
	}

	/**
	 * Body order is one text part holding all params, then for each file a header part, its data
	 * source and a trailing line break, then the closing boundary. The boundary is a random UUID,
	 * and the text part is added even when params is null.
	 */
	private <T> DataSource buildMultipartBody(HttpURLConnection conn, String url, ArrayList<KVPair<String>> params, ArrayList<KVPair<T>> files) throws Throwable {
		String bundary = UUID.randomUUID().toString();
		conn.setRequestProperty(NetworkClient.strings[5], NetworkClient.strings[32] + bundary);
		MultipartBody body = new MultipartBody();
		PartBuilder text = new PartBuilder();
		if (params != null) {
			for (KVPair item : params) {
				text.append(NetworkClient.strings[33]).append(bundary).append(NetworkClient.strings[28]);
				text.append(NetworkClient.strings[26]).append(item.name).append(NetworkClient.strings[25]);
				text.append((String) item.value).append(NetworkClient.strings[28]);
			}
		}
		body.add(text);
		for (KVPair file : files) {
			PartBuilder part = new PartBuilder();
			T content = (T) file.value;
			// Byte-array entries have no path, so the current time in milliseconds serves as the
			// part's file name.
			String fileName = String.valueOf(System.currentTimeMillis());
			if (content instanceof String) {
				fileName = new File((String) content).getName();
			}
			part.append(NetworkClient.strings[33]).append(bundary).append(NetworkClient.strings[28]);
			part.append(NetworkClient.strings[26]).append(file.name).append(NetworkClient.strings[30]).append(fileName).append(NetworkClient.strings[35]);
			String contentType = null;
			if (content instanceof String) {
				// Content type is resolved in order: the platform file-name map, then suffix
				// checks against strings[7]/[13], [24] and [38], then sniffing the file's first
				// bytes, and finally the strings[37] default.
				contentType = URLConnection.getFileNameMap().getContentTypeFor((String) content);
				if (contentType != null && contentType.length() > 0) {
				} else if (((String) content).toLowerCase().endsWith(NetworkClient.strings[7]) || ((String) content).toLowerCase().endsWith(NetworkClient.strings[13])) {
					contentType = NetworkClient.strings[31];
				} else if (((String) content).toLowerCase().endsWith(NetworkClient.strings[24])) {
					contentType = NetworkClient.strings[23];
				} else if (((String) content).toLowerCase().endsWith(NetworkClient.strings[38])) {
					contentType = NetworkClient.strings[34];
				} else {
					FileInputStream fis = new FileInputStream((String) content);
					contentType = URLConnection.guessContentTypeFromStream(fis);
					fis.close();
					if (contentType == null || contentType.length() <= 0) {
						contentType = NetworkClient.strings[37];
					}
				}
			} else if (content instanceof byte[]) {
				// Byte arrays can only be sniffed; an unrecognized one gets the strings[37]
				// default.
				ByteArrayInputStream bis = new ByteArrayInputStream((byte[])content);
				contentType = URLConnection.guessContentTypeFromStream(bis);
				bis.close();
				if (contentType == null || contentType.length() <= 0) {
					contentType = NetworkClient.strings[37];
				}
			}
			if (!TextUtils.isEmpty(contentType)) {
				part.append(NetworkClient.strings[36]).append(contentType).append(NetworkClient.strings[29]);
			}
			body.add(part);
			// The data source receives the path or the array; an entry of any other type gives it
			// neither and also gets no content-type line.
			FileDataSource ds = new FileDataSource();
			if (content instanceof String) {
				ds.setPath((String) content);
			} else if (content instanceof byte[]) {
				ds.setBytes((byte[])content);
			}
			body.add(ds);
			PartBuilder crlf = new PartBuilder();
			crlf.append(NetworkClient.strings[28]);
			body.add(crlf);
		}
		PartBuilder end = new PartBuilder();
		end.append(NetworkClient.strings[33]).append(bundary).append(NetworkClient.strings[27]);
		body.add(end);
		return body;
	}

	/**
	 * Sets the content type from strings[14] and returns one part holding the encoded pairs, or an
	 * empty part when args is null.
	 */
	private DataSource buildFormBody(HttpURLConnection conn, String url, ArrayList<KVPair<String>> args) {
		conn.setRequestProperty(NetworkClient.strings[5], NetworkClient.strings[14]);
		PartBuilder body = new PartBuilder();
		if (args != null) {
			body.append(buildQueryString(args));
		}
		return body;
	}

	/**
	 * Encodes each name and value with the charset named by strings[3] and joins the pairs with
	 * '&'. A null value becomes empty, so (a, "1") and (b, null) give "a=1&b=".
	 */
	private String buildQueryString(ArrayList<KVPair<String>> pairs) {
		StringBuilder sb = new StringBuilder();
		for (KVPair pair : pairs) {
			String enName = DigestUtils.urlEncode(pair.name, NetworkClient.strings[3]);
			String enValue = "";
			if (pair.value != null) {
				enValue = DigestUtils.urlEncode((String) pair.value, NetworkClient.strings[3]);
			}
			if (sb.length() > 0) {
				sb.append('&');
			}
			sb.append(enName).append('=').append(enValue);
		}
		return sb.toString();
	}

	/**
	 * Returns an unconnected connection, so callers can still set streaming modes and headers
	 * before calling connect.
	 */
	private HttpURLConnection openConnection(String urlString, NetworkTimeOut limit) throws Throwable {
		URL url = new URL(urlString);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		// First try a field on the connection instance, then fall back to a static field
		boolean isStatic = false;
		// Looks up an instance field on the connection first, then a static field on the class
		// named by strings[19]. Lookup failures are swallowed and only leave value null.
		String fieldName = NetworkClient.strings[17];
		Object value = null;
		try {
			value = isStatic ? ReflectHelper.getStaticField(NetworkClient.strings[19], fieldName) : ReflectHelper.getField(conn, fieldName);
		} catch (Throwable ignored) {
		}
		if (value == null) {
			isStatic = true;
			fieldName = NetworkClient.strings[16];
			try {
				value = isStatic ? ReflectHelper.getStaticField(NetworkClient.strings[19], fieldName) : ReflectHelper.getField(conn, fieldName);
			} catch (Throwable ignored) {
			}
		}
		// The String[] that was found is copied into an array one entry longer, with strings[21]
		// as its last entry, and written back to the same field.
		if (value != null) {
			String[] values = (String[]) value;
			String[] newValues = new String[values.length + 1];
			System.arraycopy(values, 0, newValues, 0, values.length);
			newValues[values.length] = NetworkClient.strings[21];
			if (isStatic) {
				ReflectHelper.setStaticField(NetworkClient.strings[19], fieldName, newValues);
			} else {
				ReflectHelper.setField(conn, fieldName, newValues);
			}
		}
		// On API levels below FROYO, a system property is set before the connection is used.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
			System.setProperty(NetworkClient.strings[20], NetworkClient.strings[18]);
		}
		if (conn instanceof HttpsURLConnection) {
			X509HostnameVerifier hostNameVerifier = SSLSocketFactory.STRICT_HOSTNAME_VERIFIER;
			HttpsURLConnection httpsConnection = (HttpsURLConnection) conn;
			// HTTPS connections get an SSLContext for protocol strings[15], built with
			// TrustManagerImpl over a null KeyStore, plus the strict host-name verifier. These
			// replace the socket factory and verifier for this connection only.
			SSLContext sslContext = SSLContext.getInstance(NetworkClient.strings[15]);
			TrustManager[] trustAllCerts = { new TrustManagerImpl((KeyStore) null) };
			sslContext.init(null, trustAllCerts, new SecureRandom());
			httpsConnection.setSSLSocketFactory(sslContext.getSocketFactory());
			httpsConnection.setHostnameVerifier(hostNameVerifier);
		}
		int readTimeout = defaultReadTimeout;
		int connectTimeout = defaultConnectTimeout;
		// A supplied limit replaces both defaults even when its fields are zero. For example,
		// readTimout 0 with defaultReadTimeout 5000 sets no read timeout at all.
		if (limit != null) {
			readTimeout = limit.readTimout;
			connectTimeout = limit.connectionTimeout;
		}
		if (connectTimeout > 0) {
			conn.setConnectTimeout(connectTimeout);
		}
		if (readTimeout > 0) {
			conn.setReadTimeout(readTimeout);
		}
		return conn;
	}

	// The strings are stored XOR-encoded and decoded once when the class loads
	static {
		// The table holds 39 entries, matching the size of the decoded array.
		final String[] encoded = {
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", ""
		};
		final String[] decoded = new String[39];
		for (int n = 0; n < encoded.length; n++) {
			final char[] charArray = encoded[n].toCharArray();
			for (int k = 0; k < charArray.length; k++) {
				int key;
				// The key cycles with character position: index 7 uses 7 % 5 = 2, giving 41, and
				// index 10 starts over at 65.
				switch (k % 5) {
					case 0:
						key = 65;
						break;
					case 1:
						key = 10;
						break;
					case 2:
						key = 41;
						break;
					case 3:
						key = 111;
						break;
					default:
						key = 127;
						break;
				}
				charArray[k] = (char) (charArray[k] ^ key);
			}
			// Interning makes identical decoded literals share one instance.
			decoded[n] = new String(charArray).intern();
		}
		strings = decoded;
	}
}
