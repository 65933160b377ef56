// Stand-in of the kd.bos platform API: storage type of a member on the OLAP server.
package kd.bos.olap.metadata;

public enum MemberStorageTypes {
	Stored, DynamicCalc
}
