/*
 * Checks a data source before it is saved, looking only at the first data entity. Code, name and
 * server address must be filled in, and the code must not belong to another data source. Last, a
 * live connection is tried with the connection string, user name and password. Each failed check
 * adds one error and returns, so at most one message is reported per save.
 */
package kd.fi.bcm.opplugin.datasource;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;

/**
 *    保存前的校验
 */
public class DataSourceValidator extends AbstractValidator {

    @Override
    public void validate() {
        // Later errors are attached through the dataEntities field at index 0, which is the same
        // entity read here.
        ExtendedDataEntity[] ed = this.getDataEntities();
        DynamicObject dynamicObject = ed[0].getDataEntity();
        String dataconnect = dynamicObject.getString("dataconnect");
        String serverAddress = dynamicObject.getString("serveraddress");
        String username = dynamicObject.getString("username");
        String password = dynamicObject.getString("password");
        String number = dynamicObject.getString("number");
        String name = dynamicObject.getString("name");

        if(StringUtils.isEmpty(number)){
            this.addErrorMessage(this.dataEntities[0], ResManager.loadKDString("编码未填写。", "DataSourceValidator_2",
                    "fi-bcm-opplugin"));
            return;
        }
        if(StringUtils.isEmpty(name)){
            this.addErrorMessage(this.dataEntities[0], ResManager.loadKDString("名称未填写。", "DataSourceValidator_3",
                    "fi-bcm-opplugin"));
            return;
        }
        if(StringUtils.isEmpty(serverAddress)){
            this.addErrorMessage(this.dataEntities[0], ResManager.loadKDString("服务器地址未填写。", "DataSourceValidator_4",
                    "fi-bcm-opplugin"));
            return;
        }

        // Excluding the record's own id lets an existing data source be saved again under its
        // unchanged code. Any other row with the same code counts as a duplicate.
        QFilter qFilter = new QFilter("number","=",number);
        QFilter qFilter1 = new QFilter("id","!=",dynamicObject.getLong("id"));

        boolean exists = QueryServiceHelper.exists("epbs_datasource", new QFilter[]{qFilter,qFilter1});
        if(exists){
            this.addErrorMessage(this.dataEntities[0], ResManager.loadKDString("编码重复。", "DataSourceValidator_0",
                    "fi-bcm-opplugin"));
            return;
        }

        // This runs only after the cheaper checks pass, so a remote connection is tried only for a
        // filled-in record with a unique code. The server address is required above but is not
        // passed here.
        boolean isOnline = OlapServiceHelper.checkIsOnline(dataconnect, username, password);
        if(!isOnline){
            this.addErrorMessage(this.dataEntities[0], ResManager.loadKDString("连接失败。", "DataSourceValidator_1",
                    "fi-bcm-opplugin"));
        }
    }

}
