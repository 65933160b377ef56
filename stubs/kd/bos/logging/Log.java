// Stand-in of the kd.bos platform API: a diagnostic logger.
package kd.bos.logging;

public interface Log {

	void info(String message);
}
