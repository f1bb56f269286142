/*
 * Client side of a JSON-over-HTTP remote call: each intercepted method call becomes a Spring
 * RemoteInvocation. That invocation is serialized to JSON and posted as UTF-8 to the configured
 * service URL, and the JSON reply is read back as a JsonRemoteInvocationResult. The timeouts and
 * credentials held by this object are applied to every request, so they must be set before invoke
 * runs. A remote exception in the reply is rethrown to the caller; otherwise the remote return
 * value is returned, and the elapsed time is logged either way.
 */
package ins.framework.rpc.implement.json;

import ins.framework.rpc.io.JsonSerializer;
import ins.framework.rpc.net.Https;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.remoting.support.RemoteInvocation;
import org.springframework.remoting.support.RemoteInvocationBasedAccessor;
import org.springframework.remoting.support.RemoteInvocationResult;

/**
 * json客户端拦截器
 */
public class JsonClientInterceptor extends RemoteInvocationBasedAccessor implements MethodInterceptor {

	/**
	 * 内容类型：json序列化的对象
	 */
	public final static String CONTENT_TYPE_SERIALIZED_OBJECT = "application/x-json-serialized-object";

	private static Logger LOGGER = LoggerFactory.getLogger(JsonClientInterceptor.class);

	/**
	 * Defaults are 60000 ms (one minute) to connect and 120000 ms (two minutes) to read; both are
	 * handed to Https on each call.
	 */
	private int connectTimeout = 60000;
	private int readTimeout = 120000;

	/**
	 * Credentials handed to Https unchanged on every request.
	 */
	private String username;
	private String password;

	/**
	 * 返回连接服务端超时的值（单位：毫秒）
	 * 
	 * @return
	 */
	public int getConnectTimeout() {
		return connectTimeout;
	}

	/**
	 * 设置连接服务端超时的值（单位：毫秒）
	 * 
	 * @param connectTimeout
	 */
	public void setConnectTimeout(int connectTimeout) {
		this.connectTimeout = connectTimeout;
	}

	/**
	 * 返回读取数据超时的值（单位：毫秒）
	 * 
	 * @return
	 */
	public int getReadTimeout() {
		return readTimeout;
	}

	/**
	 * 设置读取数据超时的值（单位：毫秒）
	 * 
	 * @param readTimeout
	 */
	public void setReadTimeout(int readTimeout) {
		this.readTimeout = readTimeout;
	}

	/**
	 * 返回认证用户名
	 * 
	 * @return 认证用户名
	 */
	public String getUsername() {
		return username;
	}

	/**
	 * 设置认证用户名
	 * 
	 * @param username
	 *            认证用户名
	 */
	public void setUsername(String username) {
		// Surrounding whitespace is stripped, so " admin " is stored as "admin"; null is kept as
		// null instead of calling trim on it.
		this.username = username == null ? null : username.trim();
	}

	/**
	 * 返回认证密码
	 * 
	 * @return 认证密码
	 */
	public String getPassword() {
		return password;
	}

	/**
	 * 设置认证密码
	 * 
	 * @param password
	 *            认证密码
	 */
	public void setPassword(String password) {
		this.password = password;
	}

	@Override
	public Object invoke(MethodInvocation invocation) throws Throwable {
		// Start time for the duration logged in the finally block, which runs for failed calls as
		// well.
		long start = System.currentTimeMillis();
		try {
			// The inherited factory captures the method name, parameter types and arguments of the
			// intercepted call.
			RemoteInvocation remoteInvocation = createRemoteInvocation(invocation);

			String requestJson = JsonSerializer.toJsonSerialized(remoteInvocation);
			// UTF-8 matches the charset JsonServiceExporter uses to decode the body.
			byte[] requestData = requestJson.getBytes("utf-8");

			Https.HttpResponse httpResponse = Https.create(this.getServiceUrl()).setHeaderContentType(CONTENT_TYPE_SERIALIZED_OBJECT)
					.setConnectTimeout(this.connectTimeout).setReadTimeout(this.readTimeout).setUsername(this.username).setPassword(this.password)
					.setContent(requestData).post();

			byte[] responseData = httpResponse.getContent();
			// A null body means there is nothing to decode; the message carries the URL and the
			// HTTP status code instead.
			if (responseData == null) {
				throw new RuntimeException(String.format("Can't access remote server,witch url is %s and resonpse code is %d",
						getServiceUrl(), httpResponse.getResponseCode()));
			}
			String responseJson = new String(responseData, "utf-8");
			JsonRemoteInvocationResult jsonRemoteInvocationResult = JsonSerializer.fromJsonSerialized(responseJson,
					JsonRemoteInvocationResult.class);

			// Rebuilds the Spring result, turning the encoded exception text back into a
			// Throwable.
			RemoteInvocationResult remoteInvocationResult = jsonRemoteInvocationResult.toRemoteInvocationResult();

			if (remoteInvocationResult.getException() != null) {
				// The server-side throwable itself is thrown, so callers see its original type
				// rather than a wrapper.
				throw remoteInvocationResult.getException();
			}

			return remoteInvocationResult.getValue();
		} finally {
			// Produces a line such as "RPC:35ms:" followed by the service URL.
			LOGGER.info(String.format("RPC:%dms:%s", System.currentTimeMillis() - start, getServiceUrl()));
		}
	}

}
