/*
 * HTTP helpers built on HttpURLConnection. Header names, values, request methods and log text come
 * by index from a 60-entry table decoded when the class loads. The instance httpPostFile sends a
 * multipart upload with a bounded retry loop and manual 302 handling, httpGet fetches bytes with a
 * growing delay between retries, and downloadImage hands the work to a new DownloadTask thread.
 * The smaller static helpers make one request and return the body as text, or null. downloadCache
 * and httpPost pass through to a NetworkClient and declare Throwable; the request methods other
 * than these catch their own exceptions and report failure as -1, null or a false callback.
 */
package cn.jiguang.share.android.helper;

import android.content.Context;
import android.text.TextUtils;

import cn.jiguang.net.HttpUtils;
import cn.jiguang.share.android.net.KVPair;
import cn.jiguang.share.android.net.NetworkClient;
import cn.jiguang.share.android.net.NetworkTimeOut;
import cn.jiguang.share.android.utils.AndroidUtils;
import cn.jiguang.share.android.utils.Logger;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.util.ArrayList;
import java.util.UUID;

import javax.net.ssl.SSLPeerUnverifiedException;

public class HttpManager {

	/**
	 * Indexes are fixed across the class. For example, 1 is the log tag every method passes to
	 * Logger, 8 is the request method set by the POST helpers, and 3 and 44 are the charsets used
	 * to turn response bytes into text.
	 */
	private static final String[] stringTable;

	static {
		String[] strings = new String[60];
		put(strings, decode(""), 0);
		put(strings, decode(""), 1);
		put(strings, decode(""), 2);
		put(strings, decode(""), 3);
		put(strings, decode(""), 4);
		put(strings, decode(""), 5);
		put(strings, decode(""), 6);
		put(strings, decode(""), 7);
		put(strings, decode(""), 8);
		put(strings, decode(""), 9);
		put(strings, decode(""), 10);
		put(strings, decode(""), 11);
		put(strings, decode(""), 12);
		put(strings, decode(""), 13);
		put(strings, decode(""), 14);
		put(strings, decode(""), 15);
		put(strings, decode(""), 16);
		put(strings, decode(""), 17);
		put(strings, decode(""), 18);
		put(strings, decode(""), 19);
		put(strings, decode(""), 20);
		put(strings, decode(""), 21);
		put(strings, decode(""), 22);
		put(strings, decode(""), 23);
		put(strings, decode(""), 24);
		put(strings, decode(""), 25);
		put(strings, decode(""), 26);
		put(strings, decode(""), 27);
		put(strings, decode(""), 28);
		put(strings, decode(""), 29);
		put(strings, decode(""), 30);
		put(strings, decode(""), 31);
		put(strings, decode(""), 32);
		put(strings, decode(""), 33);
		put(strings, decode(""), 34);
		put(strings, decode(""), 35);
		put(strings, decode(""), 36);
		put(strings, decode(""), 37);
		put(strings, decode(""), 38);
		put(strings, decode(""), 39);
		put(strings, decode(""), 40);
		put(strings, decode(""), 41);
		put(strings, decode(""), 42);
		put(strings, decode(""), 43);
		put(strings, decode(""), 44);
		put(strings, decode(""), 45);
		put(strings, decode(""), 46);
		put(strings, decode(""), 47);
		put(strings, decode(""), 48);
		put(strings, decode(""), 49);
		put(strings, decode(""), 50);
		put(strings, decode(""), 51);
		put(strings, decode(""), 52);
		put(strings, decode(""), 53);
		put(strings, decode(""), 54);
		put(strings, decode(""), 55);
		put(strings, decode(""), 56);
		put(strings, decode(""), 57);
		put(strings, decode(""), 58);
		put(strings, decode(""), 59);
		stringTable = strings;
	}

	/**
	 * Interns each decoded array as a String at its fixed slot. The static block fills all 60
	 * slots, 0 through 59, before stringTable is assigned.
	 */
	private static void put(String[] temp, char[] itstr, int c) {
		temp[c] = new String(itstr).intern();
	}

	// Strings are stored XOR-encoded with a five-value key
	private static char[] decode(String st) {

		// XORs character c with the value for c % 5 and returns the same array rather than a
		// String. For example, c = 9 takes the default case because 9 % 5 = 4.
		char itstr[] = st.toCharArray();
		for (int c = 0; c < itstr.length; c++) {
			int v = 0;
			switch (c % 5) {
			case 0:
				v = 106;
				break;
			case 1:
				v = 11;
				break;
			case 2:
				v = 2;
				break;
			case 3:
				v = 24;
				break;
			default:
				v = 82;
				break;
			}
			itstr[c] = (char) (itstr[c] ^ v);
		}
		return itstr;
	}

	/**
	 * Returns the final HTTP status, or -1 when redirects run out, a 404 or lost connectivity ends
	 * the loop, the retries are used up or the sleep is interrupted. A 302 restarts the call on
	 * the Location header with redirectCount lowered by one and a null file, so only the first
	 * request carries the upload. Because the check is >= 0, a redirectCount of 0 still allows one
	 * more hop.
	 */
	public int httpPostFile(final Context context, String url, int redirectCount, long waitTime, boolean allowRedirect, File file, String mediaName) {

        HttpURLConnection conn = null;
        Logger.v(stringTable[1], stringTable[13]);
        Logger.v(stringTable[1], stringTable[23] + url + "\n" + stringTable[21] + (file == null ? file : file.getAbsolutePath())+ stringTable[27] + mediaName + stringTable[18] + (file == null ? file :file.getName())+ stringTable[43]+ allowRedirect);
        // The recursive redirect call passes 0 here, and this clamp turns it into 2000 ms.
        if (waitTime < 200 || waitTime > 1000 * 60) {
            waitTime = 1000 * 2;
        }


        // data
		String PREFIX = stringTable[30];
		String LINEND = stringTable[25];
		String MULTIPART_FROM_DATA = stringTable[29];
		// One random UUID per call serves as the multipart boundary and is shared by every attempt
		// in the loop.
		String BOUNDARY = UUID.randomUUID().toString();
		InputStream inputStream = null;
		String result = null;
		int responseCode = -1;
		int i = 0;
		// Counter i starts at 0 and is checked before each sleep. That allows at most four
		// attempts: the first plus three retries.
		while (true) {
			boolean received = false;
			try {
				// Each attempt opens a new connection, because the previous one was disconnected
				// in finally.
				conn = HttpUtils.getHttpURLConnectionWithProxy(context, url);
				conn.setConnectTimeout(30000);
				conn.setReadTimeout(30000);
				conn.setDoInput(true);
				conn.setDoOutput(true);
				conn.setUseCaches(false);
				conn.setRequestMethod(stringTable[8]);
				conn.setRequestProperty(stringTable[35], stringTable[44]);
				conn.addRequestProperty(stringTable[39], stringTable[28]);
				if (Integer.parseInt(android.os.Build.VERSION.SDK) < 8) {
					// 旧版本系统需要设置该系统属性
					System.setProperty(stringTable[16], stringTable[37]);
				}
				conn.setInstanceFollowRedirects(allowRedirect);
				Logger.v(stringTable[1], stringTable[14]+ file);
				// Without a file, the request has no body and no multipart Content-Type. Redirect
				// hops use this form.
				if (file != null) {
					conn.setRequestProperty(stringTable[4], MULTIPART_FROM_DATA + stringTable[41] + BOUNDARY);

					// 首先组拼文件部分的头信息
					OutputStream outputStream = conn.getOutputStream();
					DataOutputStream dos = new DataOutputStream(outputStream);
					StringBuffer sb = new StringBuffer();
					sb.append(PREFIX);
					sb.append(BOUNDARY);
					sb.append(LINEND);

					// The part header is the text built from mediaName and the file name, then
					// stringTable[12], each ending in LINEND. One more LINEND separates the header
					// from the raw file bytes.
					sb.append(stringTable[40] + mediaName + stringTable[31] + file.getName() + "" + LINEND);
					sb.append(stringTable[12] + LINEND);
					sb.append(LINEND);
					dos.write(sb.toString().getBytes());

					// 发送文件数据
					InputStream is = new FileInputStream(file);
					try {
						byte[] bytes = new byte[1024];
						int len = 0;
						while ((len = is.read(bytes)) != -1) {
							dos.write(bytes, 0, len);
						}
					} finally {
						is.close();
					}
					dos.write(LINEND.getBytes());
					byte[] end_data = (PREFIX + BOUNDARY + PREFIX + LINEND).getBytes();
					dos.write(end_data);
					dos.flush();
					// Closing dos also closes the connection's output stream, which finishes the
					// body before getResponseCode reads the reply.
					dos.close();
				}
				responseCode = conn.getResponseCode();
				Logger.v(stringTable[1], stringTable[20] + responseCode);
				// Only a 302 is followed by hand. Other 3xx codes leave received false and go on
				// to the retry checks.
				if (responseCode == HttpURLConnection.HTTP_MOVED_TEMP) {
					String newLocation = conn.getHeaderField(stringTable[17]);
					Logger.v(stringTable[1], stringTable[47] + newLocation);
					if (redirectCount >= 0) {
						return httpPostFile(context, newLocation, redirectCount - 1, 0, allowRedirect, null, null);
					} else {
						return -1;
					}
				} else if (responseCode == HttpURLConnection.HTTP_OK) {
					inputStream = conn.getInputStream();
					result = new String(AndroidUtils.readInputStream(inputStream), stringTable[44]);
					// Only a 200 reply sets received. Any other status, or an exception, leaves it
					// false, and the loop then decides whether to retry.
					received = true;
				}
			} catch (SSLPeerUnverifiedException e) {
				Logger.e(stringTable[1], stringTable[24]);
			} catch (Exception e) {
				Logger.d(stringTable[1], stringTable[34], e);
			} catch (AssertionError e) {
				Logger.e(stringTable[1], stringTable[36] + e.toString());
			} finally {
				if (inputStream != null) {
					try {
						inputStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (conn != null) {
					conn.disconnect();
				}
			}
			if (received) {
				if (responseCode >= 200 && responseCode < 300) {
					try {
						if (null == result) {
							Logger.d(stringTable[1], stringTable[22], null);
							result = stringTable[19];
						}
					} catch (Exception e) {
						Logger.v(stringTable[1], stringTable[49], e);
						result = stringTable[19];
					}
				} else if (responseCode >= 400 && responseCode < 500) {
					if (HttpURLConnection.HTTP_BAD_REQUEST == responseCode) {
						Logger.d(stringTable[1], stringTable[46] + url);
						result = stringTable[33];
					} else if (HttpURLConnection.HTTP_UNAUTHORIZED == responseCode) {
						Logger.d(stringTable[1], stringTable[15] + url);
						result = stringTable[19];
					} else if (HttpURLConnection.HTTP_NOT_FOUND == responseCode) {
						Logger.d(stringTable[1], stringTable[11] + url);
						result = stringTable[19];
					} else if (HttpURLConnection.HTTP_NOT_ACCEPTABLE == responseCode) {
						Logger.d(stringTable[1], stringTable[42] + url);
						result = stringTable[19];
					} else if (HttpURLConnection.HTTP_CLIENT_TIMEOUT == responseCode) {
						Logger.d(stringTable[1], stringTable[48] + url);
						result = stringTable[19];
					} else if (HttpURLConnection.HTTP_CONFLICT == responseCode) {
						Logger.d(stringTable[1], stringTable[32] + url);
						result = stringTable[19];
					}
				} else if (responseCode >= 500 && responseCode < 600) {
					Logger.d(stringTable[1], stringTable[38] + responseCode + stringTable[45] + url);
					result = stringTable[19];
				} else {
					Logger.d(stringTable[1], stringTable[26] + responseCode + stringTable[45] + url);
					result = stringTable[19];
				}
				return responseCode;
			}
			// 404 或无网络时放弃，否则最多再重试三次
			if (responseCode == HttpURLConnection.HTTP_NOT_FOUND || responseCode != HttpURLConnection.HTTP_OK && !AndroidUtils.isConnected(context)) {
				return -1;
			}
			if (i >= 3) {
				return -1;
			}
			i++;
			try {
				// Every retry waits the same clamped waitTime, unlike the growing delay in
				// httpGet.
				Thread.sleep(waitTime);
			} catch (InterruptedException e) {
				// Restores the interrupt flag that sleep cleared, so the caller can still see it,
				// and then gives up with -1.
				Thread.currentThread().interrupt();
				return -1;
			}
		}
	}

	/**
	 * synchronized covers only the argument check and the thread start. Each call downloads on a
	 * new thread outside the lock. An empty url or a null saveDir reports false on the calling
	 * thread, and the url is trimmed before use.
	 */
	public static synchronized void downloadImage(String url, String saveDir, DownloadCallback callback) {
		Logger.v(stringTable[1], stringTable[0] + url);
		if (TextUtils.isEmpty(url) || null == saveDir) {
			callback.onComplete(false, "");
		} else {
			url = url.trim();
			new Thread(new DownloadTask(url, saveDir, callback)).start();
		}
	}

	/**
	 * Only logs when conn is null. With isPostUrlEnCode true, it also enables input and output and
	 * sets the method from stringTable[8]. A ProtocolException there is printed, and the remaining
	 * properties and 30-second timeouts are still applied.
	 */
	public static void addHttpURLConnectRequestProperty(HttpURLConnection conn,
			boolean isPostUrlEnCode) {
		if (conn == null) {
			Logger.e(stringTable[1], stringTable[51]);
		} else {
			try {
				if (isPostUrlEnCode) {
					conn.setDoOutput(true);
					conn.setDoInput(true);
					conn.setRequestMethod(stringTable[8]);
				}
			} catch (ProtocolException e) {
				e.printStackTrace();
			}
			conn.setUseCaches(false);
			conn.setRequestProperty(stringTable[39], stringTable[28]);
			conn.setRequestProperty(stringTable[50], stringTable[44]);
			conn.setConnectTimeout(30000);
			conn.setReadTimeout(30000);
		}
	}

	/**
	 * retryCount outside 1..10 becomes 1, and waitTime outside 200 ms..60 s becomes 2 s. The loop
	 * makes at most retryCount + 1 attempts and sleeps waitTime*(i+1) after attempt i. For
	 * example, with waitTime 2000 and retryCount 2, it waits 2 s and then 4 s.
	 */
	public static byte[] httpGet(String url, int retryCount, long waitTime) {
		HttpURLConnection conn = null;
		InputStream inStream = null;
		if (retryCount < 1 || retryCount > 10) {
			retryCount = 1;
		}
		if (waitTime < 200 || waitTime > 1000 * 60) {
			waitTime = 1000 * 2;
		}
		byte buffer[] = null;
		int contentLength = 0;
		Logger.d(stringTable[1], stringTable[56] + url);
		for (int i = 0;; i++) {
			boolean received = false;
			int responseCode = -1;
			try {
				conn = (HttpURLConnection) new URL(url).openConnection();
				conn.setRequestProperty(stringTable[6], stringTable[2]);
				conn.addRequestProperty(stringTable[7], stringTable[9]);
				if (Integer.parseInt(android.os.Build.VERSION.SDK) < 8) {
					// 旧版本系统需要设置该系统属性
					System.setProperty(stringTable[16], stringTable[37]);
				}
				responseCode = conn.getResponseCode();
				Logger.v(stringTable[1], stringTable[58] + responseCode);
				// Only a 200 counts as received. Any other status, and any exception, moves on to
				// the retry check.
				if (responseCode == HttpURLConnection.HTTP_OK) {
					contentLength = conn.getContentLength();
					inStream = conn.getInputStream();
					if (inStream != null) {
						buffer = AndroidUtils.readInputStream(inStream);
					}
					received = true;
				}
			} catch (SSLPeerUnverifiedException e) {
				Logger.ee(stringTable[1], stringTable[24]);
			} catch (Exception e) {
				Logger.d(stringTable[1], stringTable[34], e);
			} finally {
				if (inStream != null) {
					try {
						inStream.close();
					} catch (IOException e) {
					}
				}
				if (conn != null) {
					conn.disconnect();
				}
			}
			if (received) {
				if (HttpURLConnection.HTTP_OK == responseCode) {
					try {

						// A zero Content-Length returns null even if bytes arrived. A -1 for an
						// unknown length passes both checks. A null buffer throws in the
						// comparison below, and the catch turns that into null.
						if (contentLength == 0) {
							Logger.d(stringTable[1], stringTable[59]);
							return null;
						}

						// A body shorter than the declared length is treated as truncated and
						// dropped, for example 800 bytes read for a Content-Length of 1024.
						if (buffer.length < contentLength) {
							Logger.d(stringTable[1], stringTable[57]);
							return null;
						} else {
							return buffer;
						}

					} catch (Exception e) {
						Logger.d(stringTable[1], stringTable[55], e);
						return null;
					}

				} else if (HttpURLConnection.HTTP_BAD_REQUEST == responseCode) {
					Logger.d(stringTable[1], stringTable[54] + url);
					return null;
				} else if (HttpURLConnection.HTTP_NOT_FOUND == responseCode) {
					Logger.d(stringTable[1], stringTable[11] + url);
					return null;
				} else {
					Logger.d(stringTable[1], stringTable[26] + responseCode + stringTable[45] + url);
					return null;
				}
			}
			if (i >= retryCount) {
				break;
			}
			try {
				Thread.sleep(waitTime * (i + 1));
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return null;
			}
		}
		return null;
	}

	/**
	 * Creates a new NetworkClient for each call, and any Throwable it raises reaches the caller.
	 */
	public static String downloadCache(Context context, String requestUrl,
			String saveDir, boolean isShareEnable,
			NetworkTimeOut networkTimeOut) throws Throwable {
		NetworkClient client = new NetworkClient();
		return client.download(context, requestUrl, saveDir, isShareEnable,
				networkTimeOut);
	}

	public static <T> String httpPost(String requestUrl,
			ArrayList<KVPair<String>> headers, KVPair<T> params,
			ArrayList<KVPair<String>> files, NetworkTimeOut networkTimeOut)
			throws Throwable {
		NetworkClient client = new NetworkClient();
		return client.upload(requestUrl, headers, params, files, networkTimeOut);
	}

	/**
	 * Makes one attempt with a 10-second connect timeout and returns the body decoded with
	 * stringTable[3], or null if any exception occurs.
	 */
	public static String httpPostWithUrl(String url) {
		final HttpURLConnection conn;
		String msg = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.addRequestProperty(stringTable[7], stringTable[9]);
			conn.setRequestProperty(stringTable[6], stringTable[2]);
			conn.setRequestProperty(stringTable[4], stringTable[5]);
			conn.setRequestMethod(stringTable[8]);
			byte[] data = readStream(conn.getInputStream());
			if (data == null) {
				return null;
			}
			msg = new String(data, stringTable[3]);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return msg;
	}

	/**
	 * Matches httpPostWithUrl except that the request method comes from stringTable[52].
	 */
	public static String httpGetWithUrl(String url) {
		final HttpURLConnection conn;

		String msg = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.addRequestProperty(stringTable[7], stringTable[9]);
			conn.setRequestProperty(stringTable[6], stringTable[2]);
			conn.setRequestProperty(stringTable[4], stringTable[5]);
			conn.setRequestMethod(stringTable[52]);
			byte[] data = readStream(conn.getInputStream());
			if (data == null) {
				return null;
			}
			msg = new String(data, stringTable[3]);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return msg;
	}

	/**
	 * text.getBytes() uses the platform default charset. The fixed-length streaming mode is set
	 * from that byte count, so exactly that many bytes must be written.
	 */
	public static String httpPostText(String url, String text) {
		final HttpURLConnection conn;
		String msg = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setDoOutput(true);
			conn.addRequestProperty(stringTable[7], stringTable[9]);
			conn.setRequestProperty(stringTable[6], stringTable[2]);
			conn.setRequestProperty(stringTable[4], stringTable[10]);
			conn.setRequestMethod(stringTable[8]);
			byte[] body = text.getBytes();
			conn.setFixedLengthStreamingMode(body.length);
			conn.connect();
			OutputStream out = conn.getOutputStream();
			out.write(body);
			byte[] data = readStream(conn.getInputStream());
			if (data == null) {
				return null;
			}
			msg = new String(data, stringTable[3]);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return msg;
	}

	/**
	 * Builds the request in memory as a head, the whole file's bytes and a tail. Their summed
	 * length goes to setFixedLengthStreamingMode, so the three writes must add up to exactly that.
	 * For example, a 100-byte head, a 2048-byte file and a 40-byte tail declare 2188.
	 */
	public static String httpPostFile(String url, File file, String mediaName) {
		final HttpURLConnection conn;

		String msg = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setDoOutput(true);
			conn.addRequestProperty(stringTable[7], stringTable[9]);
			conn.setRequestProperty(stringTable[6], stringTable[2]);
			UUID uuid = UUID.randomUUID();
			conn.setRequestProperty(stringTable[4], stringTable[53]
					+ uuid.toString());
			conn.setRequestMethod(stringTable[8]);
			byte[] head = (stringTable[30] + uuid + stringTable[25] + stringTable[40] + mediaName + stringTable[31] + file.getName() + ""
					+ stringTable[25] + stringTable[12] + stringTable[25] + stringTable[25]).getBytes();
			byte[] body = readStream(new FileInputStream(file));
			byte[] tail = (stringTable[25] + stringTable[30] + uuid + stringTable[30] + stringTable[25]).getBytes();
			conn.setFixedLengthStreamingMode(head.length + body.length + tail.length);
			conn.connect();
			OutputStream out = conn.getOutputStream();
			out.write(head);
			out.write(body);
			out.write(tail);
			byte[] data = readStream(conn.getInputStream());
			if (data == null) {
				return null;
			}
			msg = new String(data, stringTable[3]);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return msg;
	}

	/**
	 * Reads to the end of the stream in 1 KB chunks and closes it in finally, even when read
	 * throws. An empty stream yields an empty array, not null.
	 */
	private static byte[] readStream(InputStream inputStream)
			throws IOException {
		ByteArrayOutputStream outSteam = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int len = -1;
		try {
			while ((len = inputStream.read(buffer)) != -1) {
				outSteam.write(buffer, 0, len);
			}
		} finally {
			inputStream.close();
		}
		return outSteam.toByteArray();

	}
}
