/*
 * Save operation for scenario members that keeps OLAP aggregation factors, member storage type and
 * organisation piecewise settings in step with the member's versioning flag and its scenario
 * reference. beginOperationTransaction reads each member's stored state from the tree entity. It
 * pushes period changes to tree members that reference it, and records the old reference in
 * oldScenequotes. endOperationTransaction compares that record with the saved entity to create,
 * replace or drop the factor. The map is instance state shared by the two hooks, so begin must run
 * before end within the same operation.
 */
package kd.fi.bcm.opplugin.dimension;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.olap.metadata.MemberStorageTypes;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.dimension.helper.OrgServiceHelper;
import kd.fi.bcm.business.dimension.helper.SaveDimMemberHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.Pair;

/**
 * 情景维的保存校验
 */
public class SceneMemberSaveOp extends DimensionMemberSaveOp {
	/**
	 * The reference each versioned member held before the save, by member id, loaded in
	 * beginOperationTransaction; none for a member that was not versioned or had no reference.
	 */
	Map<Long, Pair<Long, String>> oldScenequotes = new HashMap<>();

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new SceneMemberSaveValidator());
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
    }

    @Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
    	super.beginOperationTransaction(e);
    	// Every entity is handled, both here and in endOperationTransaction.
    	for (DynamicObject dot : e.getDataEntities()) {
    		// The stored row comes from the tree entity with the same id. A new member has none,
    		// so it skips the period sync and gets no old reference.
    		DynamicObject old = BusinessDataServiceHelper.loadSingle(this.getTreeModelType(), "isversioned, scenequote.id, scenequote.number, sceneperiod", new QFilter("id", "=", dot.get("id")).toArray());
    		if (old != null) {
    			DynamicObjectCollection oldSceneperiods = old.getDynamicObjectCollection("sceneperiod");
    			// The periods are compared before the save overwrites them, because the stored
    			// collection is the only copy of the old periods.
    			compareAndSyncSceneperiod(oldSceneperiods, dot);
    			// An id of 0 means no reference was stored, and a member stored unversioned holds no
    			// factor (turning versioning off dropped it), so neither keeps an old reference and the
    			// save is treated as a first versioning.
    			if (old.getBoolean("isversioned") && old.getLong("scenequote.id") != 0)
    				oldScenequotes.put(dot.getLong("id"), Pair.onePair(old.getLong("scenequote.id"), old.getString("scenequote.number")));
    		}
    	}
    }

	@Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        DynamicObject[] dys = e.getDataEntities();
        for(DynamicObject dy : dys){
            SaveDimMemberHelper.saveLog(dy);
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        for (DynamicObject dot : e.getDataEntities()) {
            // A null here means the member had no versioned reference before this save.
            Pair<Long, String> oldScenequote = oldScenequotes.get(dot.getLong("id"));
            long modelId = dot.getLong("model.id");
            String modelNumber = dot.getString("model.number");
			String dimNumber = dot.getString("dimension.number");
            String number = dot.getString("number");
            try {
		        // There are three cases: first versioning, a versioned member that stays
		        // versioned, and versioning switched off.
		        if (dot.getBoolean("isversioned")) {
		        	DynamicObject scenequote = dot.getDynamicObject("scenequote");
		        	long quoteId = scenequote.getLong("id");
		        	String quoteNumber = scenequote.getString("number");
		        	if (oldScenequote == null) {
		        		// On a first versioning, a factor keyed by the new reference number is
		        		// created, the member is switched to DynamicCalc storage, and an org
		        		// piecewise set with point scopes over all rate org pairs of the model is
		        		// added.
		        		OlapServiceHelper.createAggFactor(modelNumber, dimNumber, quoteNumber, 1, number);
		    			OlapServiceHelper.alterMemberStorageType(modelNumber, dimNumber, number, MemberStorageTypes.DynamicCalc);
		    			try {
	    					OlapServiceHelper.createOrgPiecewise(modelNumber, number, quoteNumber);
	    					OlapServiceHelper.addOrgPointScope(modelNumber, number, OrgServiceHelper.getAllRateOrgPairList(modelId));
	    				} catch (Exception ex) {
	    					// If the piecewise or scope step fails, the factor just created is
	    					// dropped before rethrowing, so no half-built factor is left behind.
	    					OlapServiceHelper.dropAggFactor(modelNumber, dimNumber, quoteNumber, 1, number);
	    					throw ex;
	    				}
		        	} else {
		        		// When the reference id changed (for example from 10 to 12), the factor
		        		// under the old number p2 is dropped and one under the new number is
		        		// created; if the id is unchanged, the factor is kept.
		        		if (quoteId != (long) oldScenequote.p1) {
		        			OlapServiceHelper.dropAggFactor(modelNumber, dimNumber, oldScenequote.p2, 1, number);
		        			OlapServiceHelper.createAggFactor(modelNumber, dimNumber, quoteNumber, 1, number);
		        		}
		        		OlapServiceHelper.alterMemberStorageType(modelNumber, dimNumber, number, MemberStorageTypes.DynamicCalc);
		        		// The piecewise set is created only when missing, so saving an already
		        		// versioned member again does not add a second one.
		        		boolean isExists = OlapServiceHelper.findOrgPiecewise(modelNumber, dimNumber, number);
						if (!isExists) {
							OlapServiceHelper.createOrgPiecewise(modelNumber, number, quoteNumber);
							OlapServiceHelper.addOrgPointScope(modelNumber, number, OrgServiceHelper.getAllRateOrgPairList(modelId));
						}
		        	}
		        } else {
		        	// Switching versioning off drops only the old factor; the storage type and any
		        	// piecewise set are left as they are.
		        	if (oldScenequote != null)
		        		OlapServiceHelper.dropAggFactor(modelNumber, dimNumber, oldScenequote.p2, 1, number);
		        }
			} catch (Exception ex) {
				// Every failure, including one rethrown above, reaches the caller as a
				// KDBizException that carries only the original message.
				throw new KDBizException(ex.getMessage());
			}
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);

    }

	@Override
	public String getModelType() {
		return "bcm_scenemember";
	}

	@Override
	public String getTreeModelType() {
		return "bcm_scenemembertree";
	}
	
	/**
	 * 比较并同步修改情景关联的期间
	 * @param oldSceneperiods
	 * @param dot
	 */
	private void compareAndSyncSceneperiod(DynamicObjectCollection oldSceneperiods, DynamicObject dot) {
		DynamicObjectCollection sceneperiods = dot.getDynamicObjectCollection("sceneperiod");
		// The periods are compared as sets of fbasedataid_id, so order and duplicates are ignored.
		// For example, {1,2} against {2,1} counts as unchanged, while {1,2} against {1,3} counts
		// as changed.
		Set<Long> oldIds = oldSceneperiods.stream().map(x -> x.getLong("fbasedataid_id")).collect(Collectors.toSet());
		Set<Long> ids = sceneperiods.stream().map(x -> x.getLong("fbasedataid_id")).collect(Collectors.toSet());
		
		boolean flag = false;
		if (oldIds.size() == ids.size()) {
			for (Long oldId : oldIds) {
				if (!ids.contains(oldId)) {
					flag = true;
					break;
				}
			}
		}else {
			flag = true;
		}
		if (flag) {
			// 找出所有引用该情景模板的树形结构，有则修改为最新的
			// 1. 比较id是否修改。
			// 2. 如果修改，则check包下所有树形情景模板的情景引用，同步过来
			long id = dot.getLong("id");
	        // This finds the tree members whose scenequote points at the member being saved.
	        QFilter qf = new QFilter("scenequote", "=", id);
	        DynamicObject[] load = BusinessDataServiceHelper.load("bcm_scenemembertree", "id, sceneperiod", qf.toArray());
	        // With no referencing members, nothing is saved and no sync message is set.
	        if (load == null || load.length == 0) {
	        	return;
	        }
	        for (DynamicObject dynamicObject : load) {
	        	DynamicObjectCollection sceneperiod = dynamicObject.getDynamicObjectCollection("sceneperiod");
	        	// Each referencing member's periods are replaced by deep clones of the incoming
	        	// entries rather than shared instances.
	        	sceneperiod.clear();
	        	DynamicObjectCollection dys = new DynamicObjectCollection();
	        	for (DynamicObject sp : sceneperiods) {
	        		dys.add((DynamicObject)OrmUtils.clone(sp, true, true));
	        	}
	        	sceneperiod.addAll(dys);
			}
	        // All referencing members are saved in one call. Afterwards "sync_msg" is set to
	        // "success" in the thread cache for later reads on the same thread.
	        SaveServiceHelper.save(load);
	        ThreadCache.put("sync_msg", "success");
		}
	}
}
