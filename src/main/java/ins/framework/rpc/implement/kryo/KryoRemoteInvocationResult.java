/*
 * Carries a remote call's outcome for Kryo transport: the return value as is, and any exception as
 * the raw bytes of its Java-serialized form. The server builds it from a RemoteInvocationResult.
 * Kryo rebuilds it through the no-argument constructor, and the client converts it back with
 * toRemoteInvocationResult.
 */
package ins.framework.rpc.implement.kryo;

import ins.framework.rpc.io.JavaSerializer;

import java.io.Serializable;

import org.springframework.remoting.support.RemoteInvocationResult;

/**
 * 远程方法调用结果(Kryo序列化)
 */
public class KryoRemoteInvocationResult implements Serializable {
	private static final long serialVersionUID = -10818217146238239L;

	private Object value;
	/**
	 * Java-serialized exception kept as a byte array, since Kryo carries bytes directly; null when
	 * the call succeeded.
	 */
	private byte[] exception;

	/**
	 * 构造函数
	 */
	public KryoRemoteInvocationResult() {

	}

	/**
	 * 构造函数
	 * 
	 * @param remoteInvocationResult
	 *            远程方法调用结果
	 */
	public KryoRemoteInvocationResult(RemoteInvocationResult remoteInvocationResult) {
		this.value = remoteInvocationResult.getValue();
		if (remoteInvocationResult.getException() != null) {
			// Serializes the throwable chosen by JavaSerializer.getCause.
			this.exception = JavaSerializer.toBytes(JavaSerializer.getCause(remoteInvocationResult.getException()));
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
	public byte[] getException() {
		return exception;
	}

	/**
	 * 设置执行方法异常的序列化
	 * 
	 * @param exception
	 *            执行方法异常的序列化
	 */
	public void setException(byte[] exception) {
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
			// Reverses the constructor by Java-deserializing the bytes; the cast requires them to
			// hold a Throwable.
			remoteInvocationResult.setException((Throwable) JavaSerializer.fromBytes(this.exception));
		}
		return remoteInvocationResult;
	}
}
