/*
 * Saves an exchange-rate plan as a rate-organisation member under the model's RateEntity node,
 * inside the save operation's transaction. beginOperationTransaction treats the plan as new or
 * edited depending on whether a bcm_entitymembertree row with the same number exists in the same
 * model. A new plan gets a bcm_entitymember record, its tree node, a permission class, an OLAP
 * member and point-scope updates for every versioned scene. An edit only renames the node and
 * refreshes its permission class. When scenes are shared, saveScene rewrites the
 * bcm_rateplanscenes rows, and on edits updateSceneHandle diffs the old and new scene numbers to
 * delete or copy OLAP rate data; every path ends with an operation log entry.
 */
package kd.fi.bcm.opplugin.exchangerate;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.dimension.helper.OrgServiceHelper;
import kd.fi.bcm.business.exchangeRate.ExchangeRateCopyServiceHelper;
import kd.fi.bcm.business.exchangeRate.ExchangeRateShareSceneHelper;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.OlapSourceEnum;
import kd.fi.bcm.common.enums.OrgBizChangeTypeEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * 汇率方案保存操作
 *
 */
public class ExchangeRatePlanSaveOp extends AbstractOperationServicePlugIn {

    //日志
    private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(true, ExchangeRatePlanSaveOp.class);

    /**
     * Field keys used both in the bcm_exchagerate filter and when filling bcm_rateplanscenes rows.
     */
    private static final String SCENE = "scene";
    private static final String FY = "fy";
    private static final String PERIOD = "period";
    /**
     * Resource project name passed to ResManager.loadKDString for every localized text in this
     * class.
     */
    private static final String SYSTEM_TYPE = "fi-bcm-opplugin";

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // The validator checks the number and name before this transaction step runs.
        e.addValidator(new ExchangeRatePlanSaveValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // The "context" option holds a serialized FixedItem (model, scenario, year, period,
        // entity); it scopes the later scene copies and logs.
        String ctxStr = this.getOption().getVariableValue("context");
        FixedItem ctx = (FixedItem) ObjectSerialUtil.deSerializedBytes(ctxStr);
        // Only the first entity of the batch is read.
        DynamicObject dot = e.getDataEntities()[0];
        long modelId = dot.getLong("model.id");
        String modelNumber = dot.getString("model.number");
        QFilter filter = new QFilter("number", "=", dot.getString("number"));
        // The lookup key is the number within one model, so the same number in another model still
        // counts as a new plan.
        filter.and("model", "=", modelId);
        // 根据编码查询是否存在
        DynamicObject rateorg = BusinessDataServiceHelper.loadSingle("bcm_entitymembertree",
                "id,number,name,model,issharescene",
                filter.toArray());
        // The defaults describe an add; the edit branch switches opName, and result stays SUCCESS
        // on both paths.
        String opName = OpItemEnum.ADD.getName();
        String result = ResultStatusEnum.SUCCESS.getName();
        String rateNumber = "";
		if (rateorg == null) {// 新增操作

			DynamicObject rateMember = BusinessDataServiceHelper.newDynamicObject("bcm_entitymember");
			DimensionServiceHelper.initDimensionDyObjectWithOrg(rateMember);
			rateMember.set("name", dot.get("name"));
			rateNumber = dot.getString("number");
			rateMember.set("number", rateNumber);
			rateMember.set("model", dot.get("model"));
			rateMember.set("dimension", dot.get("dimension"));
			// The member record is saved first so that the tree node can point at it through
			// "member".
			BusinessDataWriter.save(rateMember.getDynamicObjectType(), new DynamicObject[] { rateMember });

			DynamicObject rateTree = BusinessDataServiceHelper.newDynamicObject("bcm_entitymembertree");
			DimensionServiceHelper.initDimensionDyObject(rateTree);

			rateTree.set("model", dot.get("model"));
			rateTree.set("dimension", dot.get("dimension"));

			// 汇率实体父节点
			QFilter qFilter = new QFilter("model", "=", modelId).and("number", "=",
					"RateEntity");
			// The model's RateEntity node is the parent, so level 3 and the long number
			// Entity!RateEntity!<number> must match this placement.
			DynamicObject entity = BusinessDataServiceHelper.loadSingle("bcm_entitymembertree",
					"id,name,model,permclass,issharescene", new QFilter[] { qFilter });
			rateTree.set("parent", entity);
			rateTree.set("level", 3);
			rateTree.set("member", rateMember);
			rateTree.set("storagetype", StorageTypeEnum.UNSHARE.index);
			rateTree.set("isleaf", Boolean.TRUE);
			rateTree.set("longnumber", "Entity!RateEntity!" + dot.getString("number"));
			rateTree.set("number", dot.getString("number"));
			rateTree.set("name", dot.get("name"));
			rateTree.set("issharescene", dot.get("issharescene"));
			rateTree.set("issysmember", "0");
			rateTree.set("isexchangerate", Boolean.TRUE);
			// The new node takes the highest exchange-rate dseq in the dimension plus one: a
			// maximum of 7 gives 8, and with no rate members getDseqByDim returns 0, giving 1.
			rateTree.set("dseq", getDseqByDim(dot.get("dimension.id")) + 1);
			// 默认汇率方案
			QFilter qf = new QFilter("number", "=", "DefaultRateScheme").and("model", "=",
					modelId);
			// The result is used without a null check, so the model is expected to contain a
			// DefaultRateScheme row.
			DynamicObject dy = QueryServiceHelper.queryOne("bcm_cslscheme", "id", new QFilter[] { qf });
			rateTree.set("cslscheme", dy.getLong("id"));

			// A bizchangerds entry records the node as an initial addition, stamped with the
			// current user and time and effective from the model's begin date.
			DynamicObjectType entityType = rateTree.getDynamicObjectCollection("bizchangerds").getDynamicObjectType();
			DynamicObject tmpData = new DynamicObject(entityType);
			tmpData.set("bizmodifytime", new Date());
			tmpData.set("bizmodifier", RequestContext.get().getUserId());
			tmpData.set("bizeffdate",
					MemberReader.findModelBeginDate(MemberReader.findModelNumberById(modelId)));
			tmpData.set("changetype", OrgBizChangeTypeEnum.initNewlyAdded.getValue());
			rateTree.getDynamicObjectCollection("bizchangerds").add(tmpData);
			// Saving assigns the node its id, which saveScene, savePermClass and the scene rows
			// below all use.
			BusinessDataWriter.save(rateTree.getDynamicObjectType(), new DynamicObject[] { rateTree });

			if (dot.getBoolean("issharescene")) {
				// isUpdate is FALSE, so saveScene only logs the new scene list and moves no OLAP
				// data.
				saveScene(ctx, rateTree.getLong("id"), dot.getDynamicObjectCollection("mulscene"), Boolean.FALSE);
			}

			PermClassEntityHelper.savePermClass("bcm_entitymembertree", rateTree.getLong("id"), modelId,
					dot.getDynamicObject("permclass"));

			// 建立成员维度
			OlapServiceHelper.createMember(modelNumber, dot.getDynamicObject("dimension").getString("number"),
					dot.getString("number"), 5, "RateEntity");

			// 考虑到版本多的场景，遍历场景成员树 逐个剔除组织视图数据
			QFilter sqf = new QFilter("model", "=", modelId);
			// Only versioned scenes are visited; for each one, all rate organisations are first
			// added to the point scope and then the rate-org point scope is dropped.
			sqf.and("isversioned", "=", true);
			DynamicObjectCollection dyns = QueryServiceHelper.query("bcm_scenemembertree", "number", sqf.toArray());
			PairList<String, Object> allRateOrgPairList = OrgServiceHelper.getAllRateOrgPairList(modelId);
			for (DynamicObject dyn : dyns) {
				// 将组织全部加黑名单
				try {
					// A failure is logged and the loop goes on, so an error in one scene neither
					// stops the others nor aborts the save.
					OlapServiceHelper.addOrgPointScope(modelNumber, dyn.getString("number"), allRateOrgPairList);
					OlapServiceHelper.dropRateOrgPointScope(modelNumber, dyn.getString("number"));
				} catch (Exception ex) {
					// 出错跳过
					log.error("versioned scene set blacklist error:", ex);
				}
			}
		} else {

			// On edit only the name is copied; the number, parent and sequence stay as stored.
			opName = OpItemEnum.EDIT.getName();
			// 编辑
			rateorg.set("name", dot.get("name"));
			rateNumber = rateorg.getString("number");
            // rateorg was loaded with only id, number, name, model and issharescene, and is
            // written back with that field set.
            BusinessDataWriter.save(rateorg.getDynamicObjectType(), new DynamicObject[]{rateorg});
            PermClassEntityHelper.savePermClass("bcm_entitymembertree", rateorg.getLong("id"), modelId, dot.getDynamicObject("permclass"));
            // The sharing flag comes from the submitted form; when it is off, the existing
            // bcm_rateplanscenes rows are left as they are.
            if (dot.getBoolean("issharescene")) {
                // 共享情景
                saveScene(ctx, rateorg.getLong("id"), dot.getDynamicObjectCollection("mulscene"), Boolean.TRUE);
            }
        }
        ILogService logService = (ILogService) ServiceFactory.getService(ILogService.class);
        String prefix = ResManager.loadKDString("编号", "ExchangeRatePlanSaveOp_5", SYSTEM_TYPE, new Object[0]);
        // Produces "<prefix><number>，<opName><result>", using the number read on whichever path
        // ran.
        String opDescription = String.format("%s%s，%s%s", prefix, rateNumber, opName, result);
        AppLogInfo logInfo = OperationLogUtil.buildLogInfo(opName, opDescription, modelId, "bcm_exchangerateplan_edit");
        logService.addLog(logInfo);
    }

	/**  
	* <p>Title: updateSceneHandle</p>  
	* <p>Description: 更新共享情景  包括 原有情景减少 新增情景增多 </p>  
	* @param ctx
	* @param oldSceneNumbers
	* @param newSceneNumbers
	*/  
	private void updateSceneHandle(FixedItem ctx, List<String> oldSceneNumbers, List<String> newSceneNumbers) {
        // The method returns only when both lists are empty; if just one is empty, the diff still
        // runs.
        if (CollectionUtils.isEmpty(oldSceneNumbers) && CollectionUtils.isEmpty(newSceneNumbers)) {
            return;
        }
        // Set difference in both directions: old [S1,S2] and new [S2,S3] give delete [S1] and add
        // [S3].
        List<String> listToDelete =
                oldSceneNumbers.stream().filter(item -> !newSceneNumbers.contains(item)).collect(Collectors.toList());
        List<String> listToAdd =
                newSceneNumbers.stream().filter(item -> !oldSceneNumbers.contains(item)).collect(Collectors.toList());
        String opName = ResManager.loadKDString("更新共享情景", "ExchangeRatePlanSaveOp_1", SYSTEM_TYPE, new Object[0]);
        String format = ResManager.loadKDString("由%1$s变更成%2$s。", "ExchangeRatePlanSaveOp_2", SYSTEM_TYPE,
                new Object[0]);
        // The full old and new lists are logged before any OLAP data changes.
        OperationLogUtil.writeOperationLog(opName, String.format(format, String.join(",", oldSceneNumbers),
                String.join(",", newSceneNumbers)), ctx.getModelId(), "bcm_exchangerateplan_edit");
        // 处理删除的情景
        handleDeleteScene(ctx, listToDelete);
        // 处理新增的情景
        handleAddScene(ctx, listToAdd);
    }

	private void handleDeleteScene(FixedItem ctx, List<String> listToDelete) {
        if (CollectionUtils.isEmpty(listToDelete)) {
            return;
        }
        // 从olap筛选出相应的共享情景，然后在olap中进行删除
        String number = ctx.getModelNum();
        // Each removed scene gets a context with the same model, year, period and entity but that
        // scene, and its rate data is deleted there.
        listToDelete.forEach(s -> {
            IDNumberTreeNode node = MemberReader.findScenaMemberByNum(number, s);
            SimpleItem scenario = SimpleItem.newOne(node.getId(), s);
            FixedItem tgtCtx = FixedItem.newOne(ctx.getModel(), scenario, ctx.getFy(),
                    ctx.getPeriod(), ctx.getEntity());
            ExchangeRateCopyServiceHelper.deleteExchangeRate(tgtCtx);
        });
        String opName = ResManager.loadKDString("更新共享情景", "ExchangeRatePlanSaveOp_1", SYSTEM_TYPE, new Object[0]);
        String format = ResManager.loadKDString("删除情景%s的多维库数据。", "ExchangeRatePlanSaveOp_4", SYSTEM_TYPE,
                new Object[0]);
        OperationLogUtil.writeOperationLog(opName, String.format(format, String.join(",", listToDelete)),
                ctx.getModelId(), "bcm_exchangerateplan_edit");
    }

	private void handleAddScene(FixedItem ctx, List<String> listToAdd) {
        if (CollectionUtils.isEmpty(listToAdd)) {
            return;
        }
        String number = ctx.getModelNum();
        FixedItem srcctx = ctx;
        // The source rates are the bcm_exchagerate rows for the context's own scene, year, period
        // and entity.
        QFBuilder qfBuilder = new QFBuilder("model", "=", srcctx.getModelId());
        qfBuilder.add(SCENE, "=", srcctx.getScenarioId());
        qfBuilder.add(FY, "=", srcctx.getFyId());
        qfBuilder.add(PERIOD, "=", srcctx.getPeriodId());
        qfBuilder.add("entity", "=", ctx.getEntityId());
        // Every field of the entity is loaded so that the copies carry complete rows.
        Set<String> fields = EntityMetadataCache.getDataEntityType("bcm_exchagerate").getAllFields().keySet();
        Map<Object, DynamicObject> originRatesMap = BusinessDataServiceHelper
                .loadFromCache("bcm_exchagerate", String.join(",", fields), qfBuilder.toArray());
        // The rows are loaded once and reused for every added scene.
        List<DynamicObject> rows = new ArrayList<>(originRatesMap.values());
        listToAdd.forEach(s -> {
            IDNumberTreeNode node = MemberReader.findScenaMemberByNum(number, s);
            SimpleItem scenario = SimpleItem.newOne(node.getId(), s);
            FixedItem tgtCtx = FixedItem.newOne(ctx.getModel(), scenario, ctx.getFy(),
                    ctx.getPeriod(), ctx.getEntity());
            // The same source rows are written into each added scene's OLAP data.
            ExchangeRateShareSceneHelper.saveOlap4Rows(rows, false, tgtCtx, null, OlapSourceEnum.M1);
        });
        String opName = ResManager.loadKDString("更新共享情景", "ExchangeRatePlanSaveOp_1", SYSTEM_TYPE, new Object[0]);
        String format = ResManager.loadKDString("增加情景“%s”的多维库数据。", "ExchangeRatePlanSaveOp_3", SYSTEM_TYPE,
                new Object[0]);
        OperationLogUtil.writeOperationLog(opName, String.format(format, String.join(",", listToAdd)),
                ctx.getModelId(), "bcm_exchangerateplan_edit");
    }

	/**  
	* <p>Title: saveScene</p>  
	* <p>Description: 保存共享情景 </p>  
	* @param ctx
	* @param rateSchemeId
	* @param newmulscene
	* @param isUpdate
	*/  
	private void saveScene(FixedItem ctx, Long rateSchemeId, DynamicObjectCollection newmulscene, Boolean isUpdate) {

        // The original scenes are read before the delete below; read afterwards, they would
        // already be empty and the diff would be wrong.
        DynamicObjectCollection originScenes = ExchangeRateShareSceneHelper.getShareScenes(rateSchemeId);
        QFBuilder qf = new QFBuilder("rateplan", "=", rateSchemeId);
        // 共享情景先全删后增
        List<DynamicObject> scenes = new ArrayList<>(newmulscene.size());
        List<String> newNumbers = new ArrayList<>(newmulscene.size());
        // Each mulscene entry is a multi-select base-data row: fbasedataid_id holds the scene id
        // and fbasedataid holds the scene object, whose number feeds the diff and the logs.
        for (DynamicObject obj : newmulscene) {
            DynamicObject temp = BusinessDataServiceHelper.newDynamicObject("bcm_rateplanscenes");
            temp.set("rateplan", rateSchemeId);
            temp.set(SCENE, obj.getLong("fbasedataid_id"));
            scenes.add(temp);
            newNumbers.add(obj.getDynamicObject("fbasedataid").getString("number"));
        }
        // All rows for the plan are replaced by delete-then-insert, so a scene listed twice in the
        // form yields two rows.
        DeleteServiceHelper.delete("bcm_rateplanscenes", qf.toArray());
        SaveServiceHelper.save(scenes.toArray(new DynamicObject[0]));
        // 清除缓存
        ExchangeRateShareSceneHelper.clearCommonCacheForRateOrgShareSceneNumberByModelId(ctx.getModelId());
        if (isUpdate) {
            List<String> oldNumbers = originScenes.stream()
                    .map(s -> s.getString("number"))
                    .collect(Collectors.toList());
            updateSceneHandle(ctx, oldNumbers, newNumbers);
        } else {
            String opName = ResManager.loadKDString("新增共享情景", "ExchangeRatePlanSaveOp_0", SYSTEM_TYPE, new Object[0]);
            OperationLogUtil.writeOperationLog(opName, String.join(",", newNumbers),
                    ctx.getModelId(), "bcm_exchangerateplan_edit");
        }
    }

	// 获取维度最大序号
	private int getDseqByDim(Object dimensionId) {
		// Rows are sorted by dseq descending, so the first row holds the maximum among
		// exchange-rate members of this dimension; when there are none, the method returns 0.
		QFilter filter1 = new QFilter("dimension", "=", dimensionId);
		QFilter filter2 = new QFilter("isexchangerate", "=", Boolean.TRUE);
		DynamicObjectCollection dcs = QueryServiceHelper.query("bcm_entitymembertree", "dseq",
				new QFilter[] { filter1, filter2 }, "dseq desc");
		if (dcs.size() > 0) {
			return dcs.get(0).getInt("dseq");
		}
		return 0;
	}

}
