/*
 * Serializes objects to bytes and back with Kryo. Each thread lazily gets its own Kryo instance,
 * with class registration turned off so that classes can be written without being registered
 * first.
 */
package ins.framework.rpc.io;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

/**
 * Kryo序列化工具：类无需注册，每个线程使用自己的Kryo实例
 */
public class KryoSerializer {

	/**
	 * Each Kryo instance is meant for one thread at a time, so every thread gets its own.
	 */
	private static final ThreadLocal<Kryo> KRYOS = ThreadLocal.withInitial(() -> {
		Kryo kryo = new Kryo();
		kryo.setRegistrationRequired(false);
		return kryo;
	});

	private KryoSerializer() {
	}

	/**
	 * 把对象序列化成字节数组
	 * 
	 * @param object
	 *            对象
	 * @return 字节数组
	 */
	public static byte[] toBytes(Object object) {
		// The buffer starts at 4096 bytes and, with a maximum of -1, grows without limit; toBytes
		// returns only the bytes that were written.
		Output output = new Output(4096, -1);
		KRYOS.get().writeObject(output, object);
		return output.toBytes();
	}

	/**
	 * 把字节数组反序列化成对象
	 * 
	 * @param bytes
	 *            字节数组
	 * @param type
	 *            对象类型
	 * @return 对象
	 */
	public static <T> T fromBytes(byte[] bytes, Class<T> type) {
		// writeObject stores no class name, so type must match the class that was written.
		return KRYOS.get().readObject(new Input(bytes), type);
	}
}
