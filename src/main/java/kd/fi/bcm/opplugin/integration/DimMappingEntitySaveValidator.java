/*
 * Checks the first dimension mapping in the batch before save and stops at the first error. A
 * scheme must be set and the entry must have rows. Each row needs a source dimension or a non-zero
 * default member id, and each row needs a target dimension. Source dimension ids from the tenth
 * row on must not repeat. Row numbers in messages are 1-based.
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

public class DimMappingEntitySaveValidator extends AbstractValidator{

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        DynamicObject dyObj = dataEntities[0].getDataEntity();
        if (StringUtils.isEmpty(dyObj.getString("scheme"))){
            addErrorMessage(dataEntities[0],ResManager.loadKDString("请先选择方案。","DimMappingEntitySaveValidator_0",
                    "fi-bcm-opplugin", new Object[0]));
            return;
        }
        DynamicObjectCollection dyObjColl = (DynamicObjectCollection) dyObj.get("entryentity");
        if (dyObjColl.size() == 0){
            addErrorMessage(dataEntities[0],ResManager.loadKDString("请填充分录数据。","DimMappingEntitySaveValidator_1",
                    "fi-bcm-opplugin", new Object[0]));
            return;
        }

        for(int i=0; i< dyObjColl.size(); i++){
            // A row fails only when srcdim is null and defaultitemid is "0"; the row is reported
            // as i + 1, so index 0 shows as row 1.
            if(dyObjColl.get(i).get("srcdim")== null && "0".equals(dyObjColl.get(i).get("defaultitemid").toString())){
                addErrorMessage(dataEntities[0],String.format(ResManager.loadKDString("第 %s 行请录入源维度。","DimMappingEntitySaveValidator_3",
                        "fi-bcm-opplugin", new Object[0]),i + 1));
                return;
            }
            if(dyObjColl.get(i).get("tagdim")== null){
                addErrorMessage(dataEntities[0],String.format(ResManager.loadKDString("第 %s 行请录入目标维度。","DimMappingEntitySaveValidator_2",
                        "fi-bcm-opplugin", new Object[0]), i + 1));
                return;
            }
        }

        List<String> srcdimlist = new ArrayList<>();
        int rowcount = 0;
        // Always true here, because an empty entry already returned above.
        if (dyObjColl.size() != 0) {
            for (DynamicObject obj : dyObjColl) {

                // 前 9 行不参与源维度重复校验
                if (rowcount <9){
                    // With 12 rows, rows 1 to 9 only raise rowcount and rows 10 to 12 give ids, so
                    // a source dimension repeated in rows 2 and 5 is not reported.
                    rowcount ++;
                    continue;
                }

                if (obj.get("srcdim") != null){
                    // Ids are compared as strings; rows without a source dimension add nothing, so
                    // several default-member rows never count as duplicates.
                    String srcdimid = String.valueOf(((DynamicObject)obj.get("srcdim")).getLong("id"));
                    srcdimlist.add(srcdimid);
                }

            }
        }
        // allDistinct returns true when no id repeats, so a false result raises the error.
        if (!allDistinct(srcdimlist)){
            addErrorMessage(dataEntities[0], ResManager.loadKDString("源维度数据重复。","DimMappingEntitySaveValidator_5",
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
        // A smaller set than list means a repeat: [7, 8, 7] gives sizes 3 and 2, so false; an
        // empty list gives true.
        return list.size() == new HashSet<>(list).size();
    }
}
