/*
 * Adds a check on the “data from” number to the shared member-save checks, for new and existing
 * members alike. doCheck and updateCheck each run the base check first and return its message if
 * there is one. checkDataFrom therefore runs only once those checks pass, and only when the
 * model's isCusConfigDataFromOfCT parameter is on.
 */
package kd.fi.bcm.opplugin.dimension;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;

/**
 * 变动维度保存校验器
 */
public class ChangeTypeMemberSaveValidator extends DimensionMemberSaveValidator {

    @Override
    public void validate() {
        super.validate();
    }

    @Override
    protected String doCheck() {
        String msg = super.doCheck();
        if (StringUtils.isNotEmpty(msg)) {
            return msg;
        }
        return checkDataFrom();
    }

    @Override
    protected String updateCheck() {
        String msg = super.updateCheck();
        if (StringUtils.isNotEmpty(msg)) {
            return msg;
        }
        return checkDataFrom();
    }

    /**
     * Reads only the first data entity. An empty datafromnum is accepted and returns an empty
     * message, which the base validate treats as no error.
     */
    private String checkDataFrom() {
        String message = "";
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        DynamicObject dot = dataEntities[0].getDataEntity();
        DynamicObject model = (DynamicObject) dot.get("model");
        if(ConfigServiceHelper.getBoolParam(model.getLong("id"), "isCusConfigDataFromOfCT")){
            String datafromnum = dot.getString("datafromnum");
            if(StringUtils.isEmpty(datafromnum)){
                return "";
            }
            // The character class already excludes underscores, so the regex alone accepts any run
            // of letters, digits, dots and dashes. For example, ".a", "-1" and "a..b" all match it
            // and are rejected only by the next branch.
            String regEx = "^(?!_)[-a-zA-Z0-9.]+$";
            Pattern pattern = Pattern.compile(regEx);
            Matcher matcher = pattern.matcher(datafromnum);
            if (!matcher.matches()) {
                message = ResManager.loadKDString("“数据来源于”的值只可包含半角数字、半角字母、半角小数点、半角横线，不可以小数点、半角横线开头，小数点不可连续，请修改后重试。",
                        "ChangeTypeMemberSaveValidator_1", "fi-bcm-opplugin");
            }else if(datafromnum.contains("..") || datafromnum.startsWith(".") || datafromnum.startsWith("-")){
                message = ResManager.loadKDString("“数据来源于”的值只可包含半角数字、半角字母、半角小数点、半角横线，不可以小数点、半角横线开头，小数点不可连续，请修改后重试。",
                        "ChangeTypeMemberSaveValidator_1", "fi-bcm-opplugin");
            }
        }
        return message;
    }
}
