/*
 * Validates the save of an intercompany dimension member: it runs the parent dimension member
 * checks first, then, only when the model's CM060 parameter is on, checks the member's disable
 * records. That check applies only to members that are also stored as shared nodes in the model's
 * intercompany member tree. For those members, the records must form one unbroken, non-overlapping
 * chain of date ranges. The chain must start no later than the model's begin date and end with an
 * open (null) end date.
 */
package kd.fi.bcm.opplugin.dimension;

import java.util.Comparator;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.util.DateUtils;

public class InterCompanyMemberSaveValidator extends DimensionMemberSaveValidator {

    @Override
    public void validate() {
        // Parent checks run first, so their errors are reported even when the continuity check
        // below is skipped.
        super.validate();
        ExtendedDataEntity entity = getDataEntities()[0];
        DynamicObject record = entity.getDataEntity();
        // Only the first data entity is checked, so this validator assumes one member per save.
        if (ConfigServiceHelper.getBoolParam(record.getLong("model.id"),"CM060")){
            String msg = checkContinuity(record);
            if (msg != null) {
                addErrorMessage(getDataEntities()[0], msg);
            }
        }
    }

    private String checkContinuity(DynamicObject record) {
        // A member is checked only if a node with the same number in the same model is stored as
        // shared; any other member returns null and passes.
        QFilter filter = new QFilter("model", "=", record.getLong("model.id"));
        filter.and("number", "=", record.getString("number"));
        filter.and("storagetype", "=", StorageTypeEnum.SHARE.getOIndex());
        if (!QueryServiceHelper.exists("bcm_icmembertree", filter.toArray())) {
            return null;
        }
        PairList<Date, Date> pairList = new PairList<>();
        // Each disable record becomes a (start, end) pair, in the collection's order.
        record.getDynamicObjectCollection("forbiddenrecords").forEach(forbidden -> pairList.addPair(forbidden.getDate("forbiddeneffdate"),forbidden.getDate("forbiddenexpdate")));
        if (pairList.size() == 0) {
            return ResManager.loadKDString("请至少配置一条禁用记录。", "InterCompanyMemberSaveValidator_1", "fi-bcm-opplugin");
        }
        List<Pair<Date, Date>> periods=pairList.toList();
        // A record without a start date cannot be placed in the chain, so it fails with the same
        // "not continuous" message.
        if (periods.stream().anyMatch(p->p.p1==null)){
            return  ResManager.loadKDString("禁用记录日期不连续或者存在重叠日期。","InterCompanyMemberSaveValidator_0","fi-bcm-opplugin");
        }
        // Sorting by start date makes the first pair the earliest record, which is then compared
        // with the model's begin date.
        periods.sort(Comparator.comparing(p->p.p1));
        Pair<Date, Date> first = periods.get(0);
        Date modelBeginDate = EntityVersioningUtil.getModelBeginDate(record.getLong("model.id"));
        if(first.p1.after(modelBeginDate)){
            return  ResManager.loadKDString("禁用记录最早开始日期不能晚于体系的起始日期。","InterCompanyMemberSaveValidator_2","fi-bcm-opplugin");
        }
        Date end=first.p2;
        // Each later record must start exactly one day after the previous end. For example, an end
        // on the 10th requires the next start on the 11th; a start on the 10th (overlap) or the
        // 12th (gap) fails. A null end before the last record also fails, because only the last
        // range may be open.
        for (int i = 1; i < pairList.size(); i++) {
            if(end==null||pairList.getPair(i).p1.compareTo(DateUtils.getNextDay(end,1))!=0){
                return  ResManager.loadKDString("禁用记录日期不连续或者存在重叠日期。","InterCompanyMemberSaveValidator_0","fi-bcm-opplugin");
            }
            end=pairList.getPair(i).p2;
        }
        // The last range must stay open-ended; a closed final end date means the member has no
        // rule after that day.
        if (end!=null){
            return  ResManager.loadKDString("禁用记录日期不连续或者存在重叠日期。","InterCompanyMemberSaveValidator_0","fi-bcm-opplugin");
        }
        return null;
    }

}
