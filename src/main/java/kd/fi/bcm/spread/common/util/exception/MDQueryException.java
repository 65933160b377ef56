/*
 * Unchecked exception for multidimensional query failures, carrying only the given message.
 */
package kd.fi.bcm.spread.common.util.exception;

/**
 * 多维查询异常，消息中带有引擎的错误码
 */
public class MDQueryException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public MDQueryException(String message) {
		super(message);
	}
}
