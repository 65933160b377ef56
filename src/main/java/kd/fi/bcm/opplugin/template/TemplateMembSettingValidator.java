/*
 * Checks the row and column member entries of a template member setting for partly filled
 * dimension members. Row entries are checked row by row: the member fields on a row must be all
 * set or all empty, and only the first offending row is reported. Column entries are checked field
 * by field: each member id field must be set on every row or on none, and only the first offending
 * field is reported. Both checks take the member field names from the properties of the entry row
 * type.
 */
package kd.fi.bcm.opplugin.template;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 模板成员设置校验器
 */
public class TemplateMembSettingValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            // The row check gets the row entry and the column check gets the column entry, so each
            // picks the matching prefix text for its messages.
            checkRowMembNotAllowtoNull(dataEntity, "rowdimentry");
            checkColMembNotAllowtoNull(dataEntity, "coldimentry");
        }
    }

    /**
     * 同一行上的维度成员须全部设置或全部为空，否则报错
     *
     * @param dataEntity
     * @param entryKey
     */
    private void checkRowMembNotAllowtoNull(ExtendedDataEntity dataEntity, String entryKey) {
        DynamicObject dynaObj = dataEntity.getDataEntity();
        DynamicObjectCollection entry = dynaObj.getDynamicObjectCollection(entryKey);
        String tips = "coldimentry".equals(entryKey) ? ResManager.loadKDString("列维成员设置中",
                "TemplateMembSettingValidator_0", "fi-bcm-opplugin", new Object[0]) :
                ResManager.loadKDString("行维成员设置中...", "TemplateMembSettingValidator_1",
                        "fi-bcm-opplugin", new Object[0]);
        DataEntityPropertyCollection pc = null;
        Set<String> propNames = new HashSet<>();
        for (DynamicObject o : entry) {
            // The property list is read once from the first row; fields whose names start with
            // member but do not end in _id are the member objects themselves.
            if (pc == null) {
                pc = o.getDataEntityType().getProperties();
                for (IDataEntityProperty p : pc) {
                    if (p != null && p.getName().startsWith("member") && !p.getName().endsWith("_id")) {
                        propNames.add(p.getName());
                    }
                }
            }
            // Starts at the field count and drops one for each empty field: with three fields and
            // one empty, dimSize is 2, which is neither 0 nor 3, so the row is reported.
            int dimSize = propNames.size();
            for (String p : propNames) {
                if (o.get(p) == null)
                    dimSize--;
            }
            if (dimSize != 0 && dimSize != propNames.size()) {
               addErrorMessage(dataEntity, String.format(
                        ResManager.loadKDString("%1$s第%2$s行维度成员不能为空!",
                                "TemplateMembSettingValidator_2", "fi-bcm-opplugin", new Object[0]), tips, o.getInt("seq")));
               // Stops at the first bad row, so later rows are not reported.
               break;
            }
        }
    }

    /**
     * 每个维度成员字段在所有分录行上须全部设置或全部为空，否则报错
     *
     * @param dataEntity
     * @param entryKey
     */
    private void checkColMembNotAllowtoNull(ExtendedDataEntity dataEntity, String entryKey) {
        DynamicObject dynaObj = dataEntity.getDataEntity();
        DynamicObjectCollection entry = dynaObj.getDynamicObjectCollection(entryKey);
        String tips = "coldimentry".equals(entryKey) ? ResManager.loadKDString("列维成员设置中",
                "TemplateMembSettingValidator_0", "fi-bcm-opplugin", new Object[0]) :
                ResManager.loadKDString("行维成员设置中...", "TemplateMembSettingValidator_1",
                        "fi-bcm-opplugin", new Object[0]);
        DataEntityPropertyCollection pc = null;
        // An empty entry adds no error.
        if (entry.size() > 0) {
            pc = entry.get(0).getDataEntityType().getProperties();
            Set<String> propNames = new HashSet<>();
            for (IDataEntityProperty p : pc) {
                // Only the _id fields are used here, so each member is judged by its id value.
                if (p != null && p.getName().startsWith("member") && p.getName().endsWith("_id")) {
                    propNames.add(p.getName());
                }
            }
            int dimSize = entry.size();
            for (String pn : propNames) {
                int checkSize = dimSize;
                for (DynamicObject o : entry) {
                    // A zero id counts as unset, the same as null.
                    if (o.get(pn) == null || o.getLong(pn) == 0L)
                        checkSize--;
                }
                // With four rows and member1_id set on two of them, checkSize is 2, so that field
                // is reported; set on all four or on none passes.
                if (checkSize != 0 && checkSize != dimSize) {
                    this.addErrorMessage(dataEntity, String.format(
                            ResManager.loadKDString(
                                    "列“%s”上只要设置了一个维度成员,则该列上所有维度都需设置成员。",
                                    "TemplateMembSettingValidator_4", "fi-bcm-opplugin",
                                    new Object[0]),
                            tips));
                    // Only the first offending field produces a message.
                    break;
                }
            }
        }
    }

    /**
     * 获取实体标识
     */
    @Override
    public String getEntityKey() {
        // Ties this validator to the bcm_template_membsetting entity.
        return "bcm_template_membsetting";
    }
}
