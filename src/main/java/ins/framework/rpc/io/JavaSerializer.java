/*
 * Converts objects to and from byte arrays with standard Java serialization, and unwraps
 * reflection and proxy exceptions to reach the one the service itself threw.
 */
package ins.framework.rpc.io;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.UndeclaredThrowableException;

import org.springframework.util.SerializationUtils;

/**
 * Java序列化工具
 */
public class JavaSerializer {

	private JavaSerializer() {
	}

	/**
	 * 用Java序列化把对象转换成字节数组
	 * 
	 * @param object
	 *            可序列化的对象
	 * @return 字节数组
	 */
	public static byte[] toBytes(Object object) {
		return SerializationUtils.serialize(object);
	}

	/**
	 * 用Java反序列化把字节数组还原成对象
	 * 
	 * @param bytes
	 *            字节数组
	 * @return 对象
	 */
	public static Object fromBytes(byte[] bytes) {
		return SerializationUtils.deserialize(bytes);
	}

	/**
	 * 返回服务本身抛出的异常：去掉反射与代理包装的InvocationTargetException和UndeclaredThrowableException
	 * 
	 * @param throwable
	 *            异常
	 * @return 服务本身抛出的异常
	 */
	public static Throwable getCause(Throwable throwable) {
		Throwable cause = throwable;
		// Unwraps layer by layer, so an UndeclaredThrowableException around an
		// InvocationTargetException around an IllegalArgumentException yields the
		// IllegalArgumentException. A wrapper whose cause is null is returned as it is.
		while ((cause instanceof InvocationTargetException || cause instanceof UndeclaredThrowableException) && cause.getCause() != null) {
			cause = cause.getCause();
		}
		return cause;
	}
}
