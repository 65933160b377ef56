// Stand-in of the kd.bos platform API: level of a validation or operation message.
package kd.bos.entity.validate;

public enum ErrorLevel {
	Error, FatalError
}
