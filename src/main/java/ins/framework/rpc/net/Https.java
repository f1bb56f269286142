/*
 * Sends an HTTP or HTTPS POST through HttpURLConnection. create takes the URL, and the chained
 * setters fill in the timeouts, content type, Basic credentials and body. Each post call opens a
 * fresh connection, writes the body and returns the status code, reading the reply body only for a
 * 200. The same client can post repeatedly, and each call uses the current field values.
 */
package ins.framework.rpc.net;

import ins.framework.lang.Encodes;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;

/**
 * HTTP(S)客户端：以POST发送内容并读取应答
 */
public class Https {

	private final String url;
	private String headerContentType;
	/**
	 * A value left at 0 goes straight to the connection, where 0 means waiting without limit.
	 */
	private int connectTimeout;
	private int readTimeout;
	/**
	 * A null or empty username sends no Authorization header, whatever the password is.
	 */
	private String username;
	private String password;
	/**
	 * Sent as given; null yields an empty request body.
	 */
	private byte[] content;

	private Https(String url) {
		this.url = url;
	}

	/**
	 * 创建访问指定URL的客户端
	 * 
	 * @param url
	 *            http或https的URL
	 * @return 客户端
	 */
	public static Https create(String url) {
		return new Https(url);
	}

	/**
	 * 设置请求的内容类型
	 * 
	 * @param headerContentType
	 *            内容类型
	 * @return 当前客户端
	 */
	public Https setHeaderContentType(String headerContentType) {
		this.headerContentType = headerContentType;
		return this;
	}

	/**
	 * 设置连接超时（单位：毫秒）
	 * 
	 * @param connectTimeout
	 *            连接超时
	 * @return 当前客户端
	 */
	public Https setConnectTimeout(int connectTimeout) {
		this.connectTimeout = connectTimeout;
		return this;
	}

	/**
	 * 设置读取超时（单位：毫秒）
	 * 
	 * @param readTimeout
	 *            读取超时
	 * @return 当前客户端
	 */
	public Https setReadTimeout(int readTimeout) {
		this.readTimeout = readTimeout;
		return this;
	}

	/**
	 * 设置Basic认证用户名，为空时不认证
	 * 
	 * @param username
	 *            认证用户名
	 * @return 当前客户端
	 */
	public Https setUsername(String username) {
		this.username = username;
		return this;
	}

	/**
	 * 设置Basic认证密码
	 * 
	 * @param password
	 *            认证密码
	 * @return 当前客户端
	 */
	public Https setPassword(String password) {
		this.password = password;
		return this;
	}

	/**
	 * 设置请求内容
	 * 
	 * @param content
	 *            请求内容
	 * @return 当前客户端
	 */
	public Https setContent(byte[] content) {
		this.content = content;
		return this;
	}

	/**
	 * 以POST发送请求内容
	 * 
	 * @return 应答
	 * @throws IOException
	 */
	public HttpResponse post() throws IOException {
		// A malformed URL fails here with MalformedURLException, which is an IOException;
		// openConnection does not yet connect.
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setRequestMethod("POST");
			// Must be set before getOutputStream, which throws otherwise.
			connection.setDoOutput(true);
			connection.setConnectTimeout(connectTimeout);
			connection.setReadTimeout(readTimeout);
			if (headerContentType != null) {
				connection.setRequestProperty("Content-Type", headerContentType);
			}
			if (username != null && !username.isEmpty()) {
				// For "ann" and "secret" the header becomes "Basic " plus the Base64 of
				// "ann:secret"; a null password is sent as empty, giving "ann:".
				String credentials = username + ":" + (password == null ? "" : password);
				connection.setRequestProperty("Authorization",
						"Basic " + Encodes.encodeBase64(credentials.getBytes(StandardCharsets.UTF_8)));
			}
			// The stream is opened and closed even when there is no content, so the request, with
			// a possibly empty body, is sent before the status is read.
			try (OutputStream os = connection.getOutputStream()) {
				if (content != null) {
					os.write(content);
				}
			}
			// Returns 4xx and 5xx codes without throwing; the body is read only for a 200 because
			// getInputStream throws on error codes.
			int responseCode = connection.getResponseCode();
			byte[] responseContent = null;
			// Other success codes, such as 201 or 204, also leave the content null.
			if (responseCode == HttpURLConnection.HTTP_OK) {
				try (InputStream is = connection.getInputStream()) {
					responseContent = IOUtils.toByteArray(is);
				}
			}
			return new HttpResponse(responseCode, responseContent);
		} finally {
			// Releases the connection on every path, including a failure while writing or reading.
			connection.disconnect();
		}
	}

	/**
	 * HTTP应答
	 */
	public static class HttpResponse {
		private final int responseCode;
		private final byte[] content;

		/**
		 * Package-private: responses are built inside this package, here by post.
		 */
		HttpResponse(int responseCode, byte[] content) {
			this.responseCode = responseCode;
			this.content = content;
		}

		/**
		 * 返回应答码
		 * 
		 * @return 应答码
		 */
		public int getResponseCode() {
			return responseCode;
		}

		/**
		 * 返回应答内容，应答码不是200时为null
		 * 
		 * @return 应答内容
		 */
		public byte[] getContent() {
			return content;
		}
	}
}
