/*
 * Checks an exchange-rate plan before it is saved, reusing DimensionMemberSaveValidator but
 * pointed at bcm_entitymembertree. validate temporarily swaps entityKey and picks doCheck or
 * updateCheck by whether the entity's id already exists. At most one message is reported, on the
 * first entity. doCheck runs the number-format, emptiness and uniqueness checks in order and
 * returns the first failure, while updateCheck only requires a name.
 */
package kd.fi.bcm.opplugin.exchangerate;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.common.util.DimensionUtils;
import kd.fi.bcm.opplugin.dimension.DimensionMemberSaveValidator;

/**
 * description: 汇率方案保存校验
 *
 */
public class ExchangeRatePlanSaveValidator extends DimensionMemberSaveValidator {

    @Override
    public void validate() {
        // entityKey is switched so the existence lookup targets the member tree; the original
        // value is restored at the end.
        String entityNumber = entityKey;
        entityKey = "bcm_entitymembertree";
        StringBuilder msg = new StringBuilder();
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        DynamicObject dot = dataEntities[0].getDataEntity();
        String id = dot.get("id").toString();
        // New versus edit is decided by id here, whereas the save operation decides by number
        // within the model.
        boolean isedit = QueryServiceHelper.exists(entityKey, id);
        if (!isedit) {
            String tip = doCheck();
            if (!StringUtils.isEmpty(tip)) {
                msg.append(tip);
            }
        } else {
            String tip = updateCheck();
            if (!StringUtils.isEmpty(tip)) {
                msg.append(tip);
            }
        }
        if (msg.length() > 0) {
            this.addErrorMessage(dataEntities[0], msg.toString());
        }
        entityKey = entityNumber;
    }

    /**
     * 编辑校验（名称不能为空）
     *
     * @return
     */
    @Override
    protected String updateCheck() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        DynamicObject dot = dataEntities[0].getDataEntity();
        String newname = dot.getString("name");
        // The raw name is tested without trimming, unlike doCheck; an empty string means the check
        // passed.
        if (StringUtils.isEmpty(newname)) {
            return ResManager.loadKDString("名称不能为空。", "ExchangeRatePlanSaveValidator_0",
                    "fi-bcm-opplugin", new Object[0]);
        }
        return "";
    }

    @Override
    protected String doCheck() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        DynamicObject dot = dataEntities[0].getDataEntity();
        DynamicObject model = (DynamicObject) dot.get("model");
        DynamicObject dimension = (DynamicObject) dot.get("dimension");
        long dimId = dimension.getLong("id");
        String newnumber = (String) dot.get("number");
        Object nameValue = dot.get("name");
        String newname = nameValue == null ? null : nameValue.toString();
        long modelId = model.getLong("id");
        // DimensionUtils.checkNumber runs first, and any non-null message it returns wins.
        String msg = DimensionUtils.checkNumber(newnumber);
        if (msg != null) {
            return msg;
        }
        if (newnumber == null || StringUtils.isEmpty(newnumber.trim())) {
            return ResManager.loadKDString("编码不能为空。", "DimensionMemberSaveValidator_0", "fi-bcm-opplugin", new Object[0]);
        }
        // Letters, digits, dots and hyphens only, with no leading underscore; the extra tests
        // reject a leading dot or hyphen and repeated dots, so "A.B-1" passes while ".AB", "-AB"
        // and "A..B" fail.
        String regEx = "^(?!_)[-a-zA-Z0-9.]+$";
        Pattern pattern = Pattern.compile(regEx);
        Matcher matcher = pattern.matcher(newnumber);
        if (!matcher.matches()
                || newnumber.contains("..")
                || newnumber.startsWith(".")
                || newnumber.startsWith("-")) {
            return ResManager.loadKDString("汇率组织维度成员编码只可包含半角数字、半角字母、半角小数点、半角横线，不可以小数点、半角横线开头，小数点不可连续，请修改后重试。",
                    "DimensionMemberSaveValidator_2",
                    "fi-bcm-opplugin",
                    new Object[0]);
        }
        if (newname == null || StringUtils.isEmpty(newname.trim())) {
            return ResManager.loadKDString("名称不能为空。", "DimensionMemberSaveValidator_1", "fi-bcm-opplugin", new Object[0]);
        }
        // A true result from the inherited checkNumberEgnoreCase, given the dimension and model
        // ids, is reported as a duplicate number.
        if (checkNumberEgnoreCase(newnumber, dimId, modelId)) {
            return ResManager.loadKDString("“编码”已存在。", "DimensionMemberSaveValidator_8", "fi-bcm-opplugin", new Object[0]);
        }
        return "";
    }

}
