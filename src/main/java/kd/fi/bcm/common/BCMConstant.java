/*
 * Holds one shared constant; the private constructor blocks instantiation.
 */
package kd.fi.bcm.common;

import kd.bos.db.DBRoute;

/**
 * 合并报表常量
 */
public class BCMConstant {

	/** 合并报表业务表所在的数据库路由 */
	public static final DBRoute DBROUTE = DBRoute.of("bcm");

	private BCMConstant() {
	}
}
