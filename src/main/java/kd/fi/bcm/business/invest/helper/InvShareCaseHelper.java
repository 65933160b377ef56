/*
 * Queries and loads investment share cases, and decides through a case's permission class link
 * whether the current user may only read it.
 */
package kd.fi.bcm.business.invest.helper;

import java.util.Set;

import kd.bos.context.RequestContext;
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

	/**
	 * Selects only id, number, name and model, so a case built from these rows holds model as an
	 * id rather than as an object.
	 */
	public static DynamicObjectCollection queryBy(Set<Long> shareCaseIds) {
		return QueryServiceHelper.query(SHARE_CASE, "id,number,name,model",
				new QFilter("id", "in", shareCaseIds).toArray());
	}

	/**
	 * True when the case has a permission class (bcm_permclass_entity) that does not let the current user write.
	 */
	public static boolean isReadOnly(InvShareCase invShareCase) {
		// Only one permission class link is read; a case with no link is never read-only.
		DynamicObject link = QueryServiceHelper.queryOne("bcm_permclass_entity", "permclass.id",
				new QFilter("entity", "=", SHARE_CASE).and("dataid", "=", invShareCase.getId()).toArray());
		// Read-only unless that class has a user entry for the current user with writable set.
		return link != null && !QueryServiceHelper.exists("bcm_permclass", new QFilter("id", "=", link.getLong("permclass.id"))
				.and("userentry.user", "=", RequestContext.get().getCurrUserId()).and("userentry.writable", "=", true).toArray());
	}

	/**
	 * The stored case, null when there is none.
	 */
	public static InvShareCase getInvShareCaseById(Long id) {
		DynamicObject dy = BusinessDataServiceHelper.loadSingle(id, SHARE_CASE);
		return dy == null ? null : InvShareCase.genEntityBy(dy);
	}
}
