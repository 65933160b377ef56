/*
 * Checks a data source catalog before save, looking at the first entity of the batch only. The
 * first failing rule adds one error and stops. Number and name must be non-empty, and the number
 * must be made entirely of ASCII letters, digits and underscores. Duplicates are then looked up in
 * bcm_datasourcecatalog within the same model.
 */
package kd.fi.bcm.opplugin.integration;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 数据源目录保存时校验编码格式及编码、名称重复
 */
public class DataSourceCatalogConfirmValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        DynamicObject dyObj = dataEntities[0].getDataEntity();
        String number = dyObj.get("number").toString();
        if (StringUtils.isEmpty(number)){
            addErrorMessage(dataEntities[0],ResManager.loadKDString("编码不能为空","SchemeCatalogConfirmValidator_0",
                    "fi-bcm-opplugin", new Object[0]));
            return;
        }

        String name = dyObj.get("name").toString();
        DynamicObject model = (DynamicObject) dyObj.get("model");
        if (StringUtils.isEmpty(name)){
            addErrorMessage(dataEntities[0],ResManager.loadKDString("名称不能为空","SchemeCatalogConfirmValidator_1",
                    "fi-bcm-opplugin", new Object[0]));
            return;
        }

        // 英文字母和阿拉伯数字和下划线构成
        String regEx = "[A-Za-z0-9_]+";
        // 编译正则表达式
        Pattern pattern = Pattern.compile(regEx);
        // matches() must cover the whole number: "AB_1" passes, while "AB-1" or any non-ASCII
        // character fails.
        Matcher matcher = pattern.matcher(number);
        if(!matcher.matches()){
            addErrorMessage(dataEntities[0],ResManager.loadKDString("编码不可包含数字，字母和下划线以外的字符。","SchemeCatalogConfirmValidator_2",
                    "fi-bcm-opplugin", new Object[0]));
            return;
        }
        // 编码、名称重复校验
        Long id = dyObj.getLong("id");
        QFilter filter1 = new QFilter("number","=",number);
        QFilter filter2 = new QFilter("name","=",name);
        QFilter filter3 = new QFilter("model","=", model.getLong("id"));
        // Excluding the record's own id lets an existing catalog be saved again with its unchanged
        // name.
        QFilter filter4 = new QFilter("id","!=", id);
        StringBuilder msg = new StringBuilder();
        boolean numberFlag = false;

        // 数据库中不存在即新增状态，重复校验编码，按当前模型分组
        boolean isEdit = QueryServiceHelper.exists(this.getEntityKey(), id);
        // The number is checked for duplicates only on new records; for an existing record
        // numberFlag stays false, so only a duplicate name can be reported.
        if(!isEdit){ // 新增
            QFilter[] qFilters1 = new QFilter[]{filter1,filter3};
            numberFlag = QueryServiceHelper.exists(this.getEntityKey(), qFilters1);
        }

        QFilter[] qFilters2 = new QFilter[]{filter2,filter3,filter4};
        boolean nameFlag = QueryServiceHelper.exists(this.getEntityKey(), qFilters2);
        // At most one of the three messages is built; a clash on both fields gives the combined
        // message.
        if(nameFlag && numberFlag){  // 编码、名称均重复
            msg.append(ResManager.loadKDString("“编码”、“名称”重复。","SchemeCatalogConfirmValidator_5",
                    "fi-bcm-opplugin", new Object[0]));
        }else if(numberFlag){  // 编码重复
            msg.append(ResManager.loadKDString("“编码”重复。","SchemeCatalogConfirmValidator_3",
                    "fi-bcm-opplugin", new Object[0]));
        }else if(nameFlag){  // 名称重复
            msg.append(ResManager.loadKDString("“名称”重复。","SchemeCatalogConfirmValidator_4",
                    "fi-bcm-opplugin", new Object[0]));
        }
        if(msg.length()>0){
            addErrorMessage(dataEntities[0],msg.toString());
        }



    }

    /**
     * Every exists query in validate uses this key, so overriding it points all the checks at
     * another entity.
     */
    public String getEntityKey() {
        return "bcm_datasourcecatalog";
    }
}
