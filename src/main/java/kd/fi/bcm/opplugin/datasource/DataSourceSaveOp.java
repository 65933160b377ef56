/*
 * Prepares a data source record for saving. It registers the field and connection validator, then
 * inside the transaction stamps new records with the current account id and stores the password
 * encrypted. Only the first data entity of the operation is handled.
 */
package kd.fi.bcm.opplugin.datasource;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.encrypt.EncrypterFactory;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 *    保存前的操作插件
 */
public class DataSourceSaveOp extends AbstractOperationServicePlugIn {


    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new DataSourceValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject dataEntity = e.getDataEntities()[0];
        // A record counts as new when no epbs_datasource row has its id yet; existing records keep
        // their stored account id.
        if(!QueryServiceHelper.exists("epbs_datasource",dataEntity.getLong("id"))){
            dataEntity.set("accountid",RequestContext.get().getAccountId());
        }
        // The password is AES-encrypted and prefixed with "OlapPwd_", so the stored value carries
        // that marker before the ciphertext.
        dataEntity.set("password","OlapPwd_"+ EncrypterFactory.getAesEncrypter().encrypt(dataEntity.getString("password")));
    }
}
