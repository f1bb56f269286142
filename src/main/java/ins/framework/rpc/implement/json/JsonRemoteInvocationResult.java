/*
 * Carries a remote call's outcome in a shape JSON can hold: the return value as is, and any
 * exception as Base64 text of its Java-serialized form. The server builds it from a
 * RemoteInvocationResult. The JSON layer rebuilds it through the no-argument constructor and
 * setters, and the client converts it back with toRemoteInvocationResult.
 */
package ins.framework.rpc.implement.json;

import ins.framework.lang.Encodes;
import ins.framework.rpc.io.JavaSerializer;

import java.io.Serializable;

import org.springframework.remoting.support.RemoteInvocationResult;

/**
 * JSON远程方法调用结果
 */
public class JsonRemoteInvocationResult implements Serializable {
	private static final long serialVersionUID = -10818217146238239L;

	private Object value;
	/**
	 * Base64 text of the Java-serialized exception; null when the call succeeded.
	 */
	private String exception;

	public JsonRemoteInvocationResult() {
		// for Json serialize
	}

	/**
	 * 构造函数
	 * 
	 * @param remoteInvocationResult
	 *            远程方法调用结果
	 */
	public JsonRemoteInvocationResult(RemoteInvocationResult remoteInvocationResult) {
		this.value = remoteInvocationResult.getValue();
		if (remoteInvocationResult.getException() != null) {
			// Java serialization turns the throwable chosen by JavaSerializer.getCause into bytes,
			// and Base64 makes those bytes plain text that fits in a JSON string.
			byte[] bs = JavaSerializer.toBytes(JavaSerializer.getCause(remoteInvocationResult.getException()));
			this.exception = Encodes.encodeBase64(bs);
		}
	}

	/**
	 * 返回执行方法返回值
	 * 
	 * @return 执行方法返回值
	 */
	public Object getValue() {
		return value;
	}

	/**
	 * 设置执行方法返回值
	 * 
	 * @param value
	 *            执行方法返回值
	 */
	public void setValue(Object value) {
		this.value = value;
	}

	/**
	 * 返回执行方法异常的序列化
	 * 
	 * @return 执行方法异常的序列化
	 */
	public String getException() {
		return exception;
	}

	/**
	 * 设置执行方法异常的序列化
	 * 
	 * @param exception
	 *            执行方法异常的序列化
	 */
	public void setException(String exception) {
		this.exception = exception;
	}

	/**
	 * 转换成远程方法调用返回值
	 * 
	 * @return 转换成远程方法调用返回值
	 */
	public RemoteInvocationResult toRemoteInvocationResult() {
		// The value is carried over even when an exception is also present.
		RemoteInvocationResult remoteInvocationResult = new RemoteInvocationResult(this.value);
		if (this.exception != null) {
			byte[] bs = Encodes.decodeBase64(this.exception);
			// Reverses the constructor: Base64 decode, then Java-deserialize; the cast requires
			// the bytes to hold a Throwable.
			remoteInvocationResult.setException((Throwable) JavaSerializer.fromBytes(bs));
		}
		return remoteInvocationResult;
	}

}
