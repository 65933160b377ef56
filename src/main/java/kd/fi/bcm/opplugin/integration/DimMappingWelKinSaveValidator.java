/*
 * Checks the first mapping in the batch before save. A scheme is required, then entry rows, then
 * per-row source and target checks. Target dimension ids must be distinct across all rows. Unlike
 * the entity variant, missing-source errors do not stop validation, and no rows are skipped in the
 * duplicate check.
 */
package kd.fi.bcm.opplugin.integration;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.util.StringUtils;

public class DimMappingWelKinSaveValidator extends AbstractValidator{

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        DynamicObject dyObj = dataEntities[0].getDataEntity();
        if (StringUtils.isEmpty(dyObj.getString("scheme"))){
            addErrorMessage(dataEntities[0],ResManager.loadKDString("请先选择方案。","DimMappingWelKinSaveValidator_0",
                    "fi-bcm-opplugin", new Object[0]));
            return;
        }
        DynamicObjectCollection dyObjColl = (DynamicObjectCollection) dyObj.get("entryentity");
        if (dyObjColl.size() == 0){
            addErrorMessage(dataEntities[0], ResManager.loadKDString("请填充分录数据。","DimMappingWelKinSaveValidator_1",
                    "fi-bcm-opplugin", new Object[0]));
            return;
        }

        for(int i=0; i< dyObjColl.size(); i++){
            // No return follows, so the loop goes on and several rows can each get this error, and
            // the same row may also get the target error.
            if(dyObjColl.get(i).get("srcdim") == null && "0".equals(dyObjColl.get(i).get("defaultitemid").toString())){
                addErrorMessage(dataEntities[0],String.format(ResManager.loadKDString("第 %s 行请录入源维度。","DimMappingWelKinSaveValidator_2",
                        "fi-bcm-opplugin", new Object[0]), i + 1));
            }
            // A missing target fails only when defaultitemid is also "0", and the first such row
            // ends validation; a row with a default member may have no target.
            if(dyObjColl.get(i).get("tagdim") == null && "0".equals(dyObjColl.get(i).getString("defaultitemid"))){
                addErrorMessage(dataEntities[0],String.format(ResManager.loadKDString("第 %s 行请录入目标维度。","DimMappingWelKinSaveValidator_3",
                        "fi-bcm-opplugin", new Object[0]), i + 1));
                return;
            }
        }

        List<String> tagdimlist = new ArrayList<>();

        if (dyObjColl.size() != 0) {
            for (DynamicObject obj : dyObjColl) {
                // Every row is checked; rows without a target dimension add nothing.
                if (obj.get("tagdim") != null){
                    String tagdim = String.valueOf(((DynamicObject)obj.get("tagdim")).getLong("id"));
                    tagdimlist.add(tagdim);
                }

            }
        }
        // For example, target ids [3, 4, 3] give set size 2 against list size 3, so the error is
        // raised.
        if (!allDistinct(tagdimlist)){
            addErrorMessage(dataEntities[0], ResManager.loadKDString("目标维度数据重复。","DimMappingWelKinSaveValidator_5",
                    "fi-bcm-opplugin", new Object[0]));
            return;
        }

    }

    /**
     * description: 集合中是否没有重复元素
     * @param list
     * @return boolean 无重复元素时为 true，集合为 null 时为 false
     */
    private static boolean allDistinct(List<? extends Object> list){
        if (null == list){
            return false;
        }
        // Sizes differ only when some id repeats; an empty list passes.
        return list.size() == new HashSet<>(list).size();
    }
}
