// Stand-in of the kd.bos platform API: a business error; thrown in an operation it rolls back and is reported.
package kd.bos.exception;

public class KDBizException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public KDBizException(String message) {
		super(message);
	}
}
