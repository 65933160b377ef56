/*
 * Scenario validator that adds two checks before the inherited ones. A new member may not take a
 * preset number, compared case-insensitively. A member saved as versioned must use the skip
 * aggregation operator. The errors from both checks and from the base validator all gather on the
 * same entity.
 */
package kd.fi.bcm.opplugin.dimension;

import com.google.common.collect.Sets;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.enums.AggOprtEnum;

/**
 * 情景维的保存校验
 * 
 *
 */
public class SceneMemberSaveValidator extends DimensionMemberSaveValidator {
	
	private static Set<String> preMember = Sets.newHashSet("mrpt", "qrpt", "srpt", "ydrpt");
	
	@Override
    public void validate() {
		
		for (ExtendedDataEntity entity : getDataEntities()) {
			DynamicObject dataEntity = entity.getDataEntity();
			String number = dataEntity.getString("number");
			long id = dataEntity.getLong("id");
			
			QFilter qf = new QFilter("id", "=", id);
			// A null result means no stored row has this id, so the preset-number rule only
			// rejects creation, not edits of existing preset members.
			DynamicObject dy = QueryServiceHelper.queryOne(this.entityKey, "isversioned, scenequote", qf.toArray());
			
			// Numbers are lowercased first, so "MRpt" becomes "mrpt" and is rejected.
			if(preMember.contains(number.toLowerCase()) && dy == null) {
				this.addErrorMessage(entity, ResManager.loadKDString("不可创建与预置成员相同编码的成员。", "SceneMemberSaveValidator_0", "fi-bcm-opplugin", new Object[0]));
			}
			boolean isVersioned = dataEntity.getBoolean("isversioned");
			if (isVersioned) {
				String aggoprt = dataEntity.getString("aggoprt");
				// Any aggregation operator other than SKIP's sign, including an empty one, is
				// rejected for a versioned member.
				if (!AggOprtEnum.SKIP.getSign().equals(aggoprt))
					this.addErrorMessage(entity, ResManager.loadKDString("版本化情景聚合算法只能选择忽略。", "SceneMemberSaveValidator_1", "fi-bcm-opplugin", new Object[0]));
			}
		}
		// The base checks run after the scenario checks, so their errors add to those above.
		super.validate();
    }
}
