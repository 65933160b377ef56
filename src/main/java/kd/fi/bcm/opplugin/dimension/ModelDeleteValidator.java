/*
 * Checks models before deletion: each selected model is rejected if any report entity already
 * references it, or if the current user lacks delete permission for it. Names and entities are
 * gathered in parallel lists, so the i-th name always belongs to the i-th entity, and the error
 * messages are added after the scan. The permission check passes at once for a manager of the
 * application named by the operation's "appnumber" variable. Otherwise it requires a bcm_modelperm
 * entry for the model that lists the current user.
 */
package kd.fi.bcm.opplugin.dimension;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;

/**
 * 模型删除校验器
 *
 */
public class ModelDeleteValidator extends AbstractValidator {

    @Override
    public void validate() {

        List<String> list = new ArrayList<String>();
        List<ExtendedDataEntity> dyList = new ArrayList<ExtendedDataEntity>();

        List<String> listperm = new ArrayList<String>();
        List<ExtendedDataEntity> dypermList = new ArrayList<ExtendedDataEntity>();
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // A model can fail both checks and then gets two separate error messages.
        for (int i = 0; i < dataEntities.length; i++) {
            DynamicObject dot = dataEntities[i].getDataEntity();
            // 删除模型前需要检测模型数据是否已被使用
            if(isExitReport(dot.getLong("id"))){
                // The name is added to the message list and the entity to its own list at the same
                // step, keeping both at the same index.
                list.add(dot.getString("name"));
                dyList.add(dataEntities[i]);
            }


            if(!isHaveDeletePerm(dot.getLong("id"))){
                listperm.add(dot.getString("name"));
                dypermList.add(dataEntities[i]);

            }
        }
        if(list.size()>0){

            for (int i = 0; i < list.size(); i++) {
                String sb = String.format(ResManager.loadKDString("“%s”已经存在报表记录，删除失败。", "ModelDeleteValidator_0", "fi-bcm-opplugin",new Object[0]),list.get(i));
                addErrorMessage(dyList.get(i),sb);

            }
        }

        if(listperm.size()>0){
            for (int i = 0; i < listperm.size(); i++) {
                String sb = String.format(ResManager.loadKDString("您没有 %s  体系的删除权限，删除失败。", "ModelDeleteValidator_1", "fi-bcm-opplugin",new Object[0]),listperm.get(i));
                addErrorMessage(dypermList.get(i),sb);
            }
        }

    }

    private boolean isHaveDeletePerm(long id) {

        String appnumber = getOption().getVariableValue("appnumber");
        // With an empty "appnumber" the manager shortcut is skipped and only the per-model
        // permission entry decides.
        if(StringUtils.isNotEmpty(appnumber)){
            ApplicationTypeEnum application = ApplicationTypeEnum.getEnumByNumber(appnumber);

            if(MemberPermHelper.isManager(application)){
                return true;
            }

        }
        QFilter qfmodel = new QFilter("model", "=", id);
        QFilter qfuser = new QFilter("modelpermentry.eusers", "=",RequestContext.get().getUserId());
        // Any single matching entry for this model and user is enough to allow the deletion.
        DynamicObject doc = QueryServiceHelper.queryOne("bcm_modelperm","modelpermentry.id", new QFilter[] { qfmodel,qfuser});


        if(doc!=null){
            return true;
        }

        return false;
    }

    /**
     * 检测报表是否存在数据
     * @param id
     * @return
     */
    private boolean isExitReport(long id) {

        QFilter filter = new QFilter("model.id","=",id);
        QFilter[] filters = {filter};
        // Any report entity row for the model counts as "used", whatever it contains.
        return QueryServiceHelper.exists("bcm_reportentity", filters);
    }

    /**
     * 检测任务表是否存在数据
     * @param id
     * @return
     */
    private boolean isExitTask(long id) {
        QFilter filter = new QFilter("model.id","=",id);
        return QueryServiceHelper.exists("eb_tasklist", new QFilter[] { filter });
    }
}
