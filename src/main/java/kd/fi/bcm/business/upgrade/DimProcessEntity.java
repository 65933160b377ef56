/*
 * Re-applies the OLAP aggregation of the process members EIRpt and ERAdj of one model, read from
 * their rows in bcm_processmembertree.
 */
package kd.fi.bcm.business.upgrade;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.olap.OlapServer;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.enums.AggOprtEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;

/**
 * 过程维度在多维库中的预置聚合
 */
public class DimProcessEntity {

	/**
	 * 重建过程成员 EIRpt 与 ERAdj 的聚合：存储成员挂到其上级，共享成员以聚合因子汇入共享所在的上级
	 */
	public static void aggEIRptAndEAdj(String modelNumber) {
		String dim = DimTypesEnum.PROCESS.getNumber();
		QFilter filter = new QFilter("model.number", "=", modelNumber).and("number", "in", new String[] { "EIRpt", "ERAdj" });
		for (DynamicObject row : QueryServiceHelper.query("bcm_processmembertree", "number,parent.number,aggoprt,storagetype",
				filter.toArray())) {
			String aggoprt = row.getString("aggoprt");
			// A missing or empty aggoprt falls back to the ADD sign; any other text is parsed as
			// the integer code.
			int oprt = Integer.parseInt(aggoprt == null || aggoprt.isEmpty() ? AggOprtEnum.ADD.getSign() : aggoprt);
			String parent = row.getString("parent.number");
			// Shared rows become aggregation factors of their parent; other rows are created under
			// the parent with the code.
			if (StorageTypeEnum.SHARE.getOIndex().equals(row.getString("storagetype")))
				OlapServer.createAggFactor(modelNumber, dim, parent, row.getString("number"), oprt);
			else
				OlapServer.createMember(modelNumber, dim, row.getString("number"), parent, oprt);
		}
	}
}
