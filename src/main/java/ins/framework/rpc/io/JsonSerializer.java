/*
 * Converts objects to JSON and back with one shared Jackson ObjectMapper that writes Java type
 * information into the JSON. This lets readValue restore the concrete classes instead of generic
 * maps and lists. Processing errors surface as IllegalStateException.
 */
package ins.framework.rpc.io;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectMapper.DefaultTyping;
import com.fasterxml.jackson.databind.jsontype.impl.LaissezFaireSubTypeValidator;

/**
 * JSON序列化工具：每个值都带上Java类型，反序列化后类型不变
 */
public class JsonSerializer {

	/**
	 * The mapper is configured once and then reused for every call; EVERYTHING applies default
	 * typing to all types, not only to non-final ones.
	 */
	private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper()
			.activateDefaultTyping(LaissezFaireSubTypeValidator.instance, DefaultTyping.EVERYTHING);

	private JsonSerializer() {
	}

	/**
	 * 把对象序列化成JSON
	 * 
	 * @param object
	 *            对象
	 * @return JSON字符串
	 */
	public static String toJsonSerialized(Object object) {
		try {
			return OBJECT_MAPPER.writeValueAsString(object);
		} catch (JsonProcessingException e) {
			throw new IllegalStateException("JSON序列化失败", e);
		}
	}

	/**
	 * 把JSON反序列化成对象
	 * 
	 * @param json
	 *            JSON字符串
	 * @param type
	 *            对象类型
	 * @return 对象
	 */
	public static <T> T fromJsonSerialized(String json, Class<T> type) {
		try {
			return OBJECT_MAPPER.readValue(json, type);
		} catch (JsonProcessingException e) {
			throw new IllegalStateException("JSON反序列化失败", e);
		}
	}
}
