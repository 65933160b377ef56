/*
 * Prepares DSL business rules before the save transaction and clears the model's cached rule list
 * after it. Each rule gets the current time, the user, a trimmed name and a cleared delete flag.
 * When needed, it also gets an execution sequence and an internal id. Validation comes from
 * BizRuleSaveValidator.
 */
package kd.fi.bcm.opplugin.computing;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.bizrule.BizRuleUtil;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.cache.factory.CacheGenFactory;

/**
 * @Description dsl业务规则操作插件
 */
public class BizRuleSaveOp extends AbstractOperationServicePlugIn {
	
	/**
     * 增加操作校验程序
     * 
     * @param e 事件对象 
     */
	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		e.addValidator(new BizRuleSaveValidator());
	}
	
	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		DynamicObject[] bizRules = e.getDataEntities();
		long dateTime = System.currentTimeMillis();
		String userId = RequestContext.get().getUserId();
		for (DynamicObject bizRule : bizRules) {
			bizRule.set("modifytime", dateTime);
			// Only the name is trimmed; the number is stored as entered.
			bizRule.set("name",bizRule.getString("name").trim());
			bizRule.set("modifier", userId);
			QFilter processfilter = new QFilter("processcatalog", "=", bizRule.get("processcatalog.id"));
			processfilter.and("deletestatus", "=", false);
			DynamicObjectCollection query = QueryServiceHelper.query("bcm_bizruleentity", "id, catalog, processcatalog", new QFilter[] { processfilter });
			// A new rule takes the next position after the non-deleted rules of its process
			// catalog; for example, two existing rules give 3. This class stores the value as a
			// number.
			if(bizRule.getLong("id") == 0) {
				bizRule.set("executeseq", query.size() + 1);
			}
			bizRule.set("deletestatus", false);
			// An internal id that is already set is kept, so re-saving does not renumber a rule.
			if(bizRule.getLong("internal") == 0) {
            	bizRule.set("internal", BizRuleUtil.getNewInternalId());
            }
		}
	}
	
	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		super.afterExecuteOperationTransaction(e);
		CacheGenFactory.getCommonCache().invalidateByKey("getAllBizRule_"+MemberReader.findModelNumberById(Long.valueOf(e.getDataEntities()[0].getLong("model.id"))));
	}
	
}
