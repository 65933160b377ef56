// Stand-in of the kd.bos platform API: one operation log entry.
package kd.bos.log.api;

import java.util.Date;

public class AppLogInfo {

	private String opName;
	private String opDescription;
	private String bizObjID;
	private String bizAppID;
	private Long userID;
	private Long orgID;
	private Date opTime;

	public void setOpName(String opName) {
		this.opName = opName;
	}

	public String getOpDescription() {
		return opDescription;
	}

	public void setOpDescription(String opDescription) {
		this.opDescription = opDescription;
	}

	/** The entity (form) the operation ran on. */
	public void setBizObjID(String bizObjID) {
		this.bizObjID = bizObjID;
	}

	public void setBizAppID(String bizAppID) {
		this.bizAppID = bizAppID;
	}

	public void setUserID(Long userID) {
		this.userID = userID;
	}

	public void setOrgID(Long orgID) {
		this.orgID = orgID;
	}

	public void setOpTime(Date opTime) {
		this.opTime = opTime;
	}

	@Override
	public String toString() {
		return opTime + " app=" + bizAppID + " entity=" + bizObjID + " user=" + userID + " org=" + orgID + " ["
				+ opName + "] " + opDescription;
	}
}
