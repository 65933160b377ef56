/*
 * Prepares visual business rules for saving and refreshes the cached rule list afterwards. Before
 * the transaction, each rule is stamped with time and user and given an execution sequence if new.
 * Its script is then rebuilt and grammar-checked, and it is checked for a chosen allocation
 * process. A committed rule is marked modified when its script changes, and a rule gets an
 * internal id if it has none. Any failed check throws KDBizException, which stops the save. After
 * the transaction, the model's getAllBizRule_ cache entry is invalidated.
 */
package kd.fi.bcm.opplugin.computing;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.bizrule.BizRuleUtil;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.cache.factory.CacheGenFactory;
import kd.fi.bcm.common.enums.BizRuleRunStatusEnum;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.computing.BizRuleConfigFormulaHelper;

/**
 * @Description 可视化规则操作插件
 */
public class BizRuleConfigSaveOp extends AbstractOperationServicePlugIn {
	public static final Log logger = LogFactory.getLog(BizRuleConfigSaveOp.class);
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
		// One timestamp is taken for the whole batch, so every rule saved together gets the same
		// modifytime.
		long dateTime = System.currentTimeMillis();
		String userId = RequestContext.get().getUserId();
		for (DynamicObject bizRule : bizRules) {
			bizRule.set("modifytime", dateTime);
			bizRule.set("modifier", userId);
			QFilter processfilter = new QFilter("processcatalog", "=", bizRule.get("processcatalog.id"));
			processfilter.and("deletestatus", "=", false);
			DynamicObjectCollection query = QueryServiceHelper.query("bcm_bizruleentity", "id, catalog, processcatalog", new QFilter[] { processfilter });
			// Only new rules (id 0) get a sequence: the count of non-deleted rules in the same
			// process catalog plus one, stored as text; for example, three existing rules give
			// "4".
			if(bizRule.getLong("id") == 0) {
				bizRule.set("executeseq", ""+(query.size() + 1));
			}
			bizRule.set("deletestatus", false);
			String checkScript = BizRuleConfigFormulaHelper.buildScript(bizRule);
			// With more than one entry row, the script is wrapped in beginBatch(); … endBatch();
			// before the grammar check, and that wrapped form is what gets stored in debug.
			if(bizRule.getDynamicObjectCollection("entryentity").size() > 1) {
				StringBuilder sb = new StringBuilder("beginBatch();\r\n");
				
				
				checkScript = sb.append(checkScript).append("\r\n").append("endBatch();").toString();
			}
			String errorInfo = BizRuleUtil.checkScriptGrammar(checkScript);
			if (StringUtils.isNotEmpty(errorInfo)) {
				logger.info("---可视化业务规则-----脚本拼接错误："+checkScript);
				throw new KDBizException(String.format(ResManager.loadKDString("业务规则错误：“%s”。", "BizRuleConfigSaveOp_4", "fi-bcm-opplugin", new Object[0]), errorInfo));
			}
			
			String processid = bizRule.getString("alloprocessid");
			String allProcessName = bizRule.getString("alloprocessname");
    		boolean isAll = bizRule.getBoolean("iscommon");
            if(BizRuleUtil.checkAllProcessBeforeSave(isAll,processid,allProcessName)) {
    			throw new KDBizException(ResManager.loadKDString("请选择分配过程。", "BizRuleConfigSaveOp_5", "fi-bcm-opplugin", new Object[0]));
    		}
            //增加修改状态监测，已提交状态下，进行脚本内容是否变化，如果变化，置位为已修改状态
            //已提交状态：如果脚本内容一致而属性变化，仅校验；内容变化，置位为已修改
            if(ThreadCache.get("isCommit") != null && bizRule.getInt("runstatus") == BizRuleRunStatusEnum.COMMITED.getIndex() && !checkScript.equals(bizRule.get("debug"))) {
            	bizRule.set("runstatus", BizRuleRunStatusEnum.MODIFIED.getIndex());
            }
            bizRule.set("debug", checkScript);
            
            if(bizRule.getLong("internal") == 0) {
            	bizRule.set("internal", BizRuleUtil.getNewInternalId());
            }
		}
	}
	
	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		super.afterExecuteOperationTransaction(e);
		// The cache key is built from the first entity's model only.
		CacheGenFactory.getCommonCache().invalidateByKey("getAllBizRule_"+MemberReader.findModelNumberById(Long.valueOf(e.getDataEntities()[0].getLong("model.id"))));
	}


}
