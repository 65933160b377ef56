// Stand-in of the kd.bos platform API: the status a form was opened in.
package kd.bos.bill;

public enum OperationStatus {
	EDIT
}
