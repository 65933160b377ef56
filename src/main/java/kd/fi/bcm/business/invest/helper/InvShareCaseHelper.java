package kd.fi.bcm.business.invest.helper;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.invest.model.InvShareCase;

/**
 * 股权方案（bcm_invsharecase）
 */
public class InvShareCaseHelper {

	private static final String SHARE_CASE = "bcm_invsharecase";

	public static DynamicObjectCollection queryBy(Set<Long> shareCaseIds) {
		return QueryServiceHelper.query(SHARE_CASE, "id,number,name,model,permclass",
				new QFilter("id", "in", shareCaseIds).toArray());
	}

	/**
	 * True when the current user may not write the case.
	 */
	public static boolean isReadOnly(InvShareCase invShareCase) {
		throw new UnsupportedOperationException("InvShareCaseHelper.isReadOnly: implemented with its job");
	}

	/**
	 * The stored case, null when there is none.
	 */
	public static InvShareCase getInvShareCaseById(Long id) {
		DynamicObject dy = BusinessDataServiceHelper.loadSingle(id, SHARE_CASE);
		return dy == null ? null : InvShareCase.genEntityBy(dy);
	}
}
