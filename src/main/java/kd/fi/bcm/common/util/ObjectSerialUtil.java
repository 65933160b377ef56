package kd.fi.bcm.common.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Base64;

/**
 * 对象序列化工具：Java 序列化字节以 Base64 文本传递
 */
public class ObjectSerialUtil {

	private ObjectSerialUtil() {
	}

	/**
	 * The object read back from the Base64 text of its Java serialization; null for null or empty text.
	 */
	public static Object deSerializedBytes(String text) {
		if (text == null || text.isEmpty()) {
			return null;
		}
		// Invalid Base64 throws IllegalArgumentException from the decoder before any stream is
		// opened.
		byte[] bytes = Base64.getDecoder().decode(text.trim());
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
			return in.readObject();
		} catch (IOException | ClassNotFoundException e) {
			// Read and class errors are rethrown unchecked, with the cause kept.
			throw new IllegalArgumentException("not a serialized object: " + e.getMessage(), e);
		}
	}
}
