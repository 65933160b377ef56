/*
 * Checks each integration scheme being saved on two points. Its effective date must not come after
 * its expiring date. Its validity period must also not overlap that of a stored scheme with the
 * same number and model whose version is exactly one higher or one lower. One error is added for
 * each overlapping neighbour.
 */
package kd.fi.bcm.opplugin.integration;

import java.math.BigDecimal;
import java.util.Calendar;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.util.QFBuilder;

public class ISSchemeSaveValidator extends AbstractValidator{

	@Override
	public void validate() {
		ExtendedDataEntity[] dataEntities = getDataEntities();		
		for(ExtendedDataEntity dataEntity : dataEntities){
			DynamicObject d = dataEntity.getDataEntity();
			
			// An empty expiring date means the period is open-ended and skips the order check.
			if(d.getDate("expiringdate") != null && d.getDate("effectivedate").after(d.getDate("expiringdate"))) {
				this.addErrorMessage(dataEntity, ResManager.loadKDString("填写的“失效日期”不能早于“生效日期”。", "ISSchemeSaveValidator_0", "fi-bcm-opplugin", new Object[0]));
			}
			
			// The neighbours are schemes in the same model with the same number, a different id,
			// and a version of this version plus or minus one. For example, version 2.0 checks 1.0
			// and 3.0 but not 1.5.
			QFBuilder qf = new QFBuilder("model", "=",d.getLong("model_id"));
			qf.add("number", "=", d.getString("number"));
			qf.add("id", "!=", d.getLong("id"));
			qf.add("versionnumber", "in", new BigDecimal[] { d.getBigDecimal("versionnumber").add(new BigDecimal(1)),
					d.getBigDecimal("versionnumber").add(new BigDecimal(-1)) });
			DynamicObjectCollection schemes = QueryServiceHelper.query("bcm_isscheme", "effectivedate,expiringdate,versionnumber", qf.toArray(), "versionnumber");
			for (DynamicObject scheme : schemes) {
				boolean iscovered = false;
				// Calendars compare the dates by time, and touching dates count as overlap. For
				// example, a previous version that expires on the same day this one takes effect
				// is reported.
				Calendar time1 = Calendar.getInstance();
				Calendar time2 = Calendar.getInstance();
				// 编码相同的情况下，相邻版本的有效期间不能重叠
				if (scheme.getBigDecimal("versionnumber").compareTo(d.getBigDecimal("versionnumber")) < 0) {
					// 当前版本更高，前一个版本无失效日期或失效日期不早于当前生效日期则重叠
					if (scheme.getDate("expiringdate") == null) {
						iscovered = true;
					} else {
						time1.setTime(scheme.getDate("expiringdate"));
						time2.setTime(d.getDate("effectivedate"));
						iscovered = time1.compareTo(time2) >= 0 ? true : false;
					}
				} else {
					// 当前版本更低，当前版本无失效日期或失效日期不早于下一个版本生效日期则重叠
					if (d.getDate("expiringdate") == null) {
						iscovered = true;
					} else {
						time1.setTime(scheme.getDate("effectivedate"));
						time2.setTime(d.getDate("expiringdate"));
						iscovered = time1.compareTo(time2) <= 0 ? true : false;
					}
				}
				// The version label shows one decimal, so version 2 appears as V2.0.
				if (iscovered) {
					this.addErrorMessage(dataEntity,
							String.format(
									ResManager.loadKDString("有效期间与版本%s重叠，请修改后重试。", "ISSchemeSaveValidator_1", "fi-bcm-opplugin", new Object[0]),
									String.format("V%.1f", scheme.getBigDecimal("versionnumber").floatValue())));
				}
			}
			
		}
	}
   
}
