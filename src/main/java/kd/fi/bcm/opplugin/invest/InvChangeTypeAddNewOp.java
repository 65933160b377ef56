/*
 * Guards and finishes the save of equity change types. A validator registered in onAddValidators
 * adds errors for entities whose number fails the number rule or is a system default number. It
 * also adds errors for entities whose change and related change type are both empty. After that,
 * endOperationTransaction checks the save permission against the model of the first entity. It
 * then passes every saved number with its name to InvRelationTypeHelper.addRelationType, while
 * getPerm supplies the permission pair read from the shared permission cache.
 */
package kd.fi.bcm.opplugin.invest;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.invest.changecase.InvChangeTypeServiceHelper;
import kd.fi.bcm.business.invest.helper.InvRelationTypeHelper;
import kd.fi.bcm.business.invest.invratio.InvRelationSearchService;
import kd.fi.bcm.business.permission.cache.BcmPermSingleModel;
import kd.fi.bcm.business.util.BCMNumberRule;
import kd.fi.bcm.common.util.KDAssert;

/**
 * @Description: 股权变动类型 新增保存
 */
public class InvChangeTypeAddNewOp extends AbstractOperationServicePlugIn {


    /**
     * Resource app passed to ResManager.loadKDString for every message built here.
     */
    private final static String CUR_APP = "fi-bcm-opplugin";

    private final static String NUMBER = "number";

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        // The model is read from the first entity only, so every entity in one save is treated as
        // belonging to that model.
        long modelId = e.getDataEntities()[0].getLong("model.id");
        String[] perm = getPerm("bar_save", "bcm_invchangetype");
        // Throws only when a permission item was found and the model check with its second part
        // fails; when getPerm returns null the check is skipped and the save goes on.
        KDAssert.assertFalse(perm != null && !InvRelationSearchService.checkModelPermission(modelId, "bcm_invchangetype", perm[1]), () -> new KDBizException(ResManager.loadKDString("您没有此操作权限。", "InvChangeTypeAddNewOp_2", CUR_APP)));
        super.endOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        List<String> numbers = Arrays.stream(dataEntities).map(dataEntity -> dataEntity.getString(NUMBER)).collect(Collectors.toList());
        // Collectors.toMap throws if two saved entities share a number or if a name is null, so
        // the map holds exactly one name per number.
        Map<String, Object> number2Name = Arrays.stream(e.getDataEntities()).collect(Collectors.toMap(t -> t.getString(NUMBER), t -> t.get("name")));
        if (!numbers.isEmpty()) {
            InvRelationTypeHelper.addRelationType(modelId, number2Name);
        }
    }


    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // 校验规则
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] dataEntities = getDataEntities();
                Arrays.stream(dataEntities).forEach(dataEntity -> {
                    numberRule(dataEntity);
                    nonNullRule(dataEntity);
                });
            }

            private void numberRule(ExtendedDataEntity dataEntity){
                DynamicObject dy = dataEntity.getDataEntity();
                // 校验编码是否违法
                String number = dy.getString(NUMBER);
                // An empty number skips both number checks; neither check stops the other, so one
                // entity can receive two messages.
                if(StringUtils.isNotEmpty(number)){
                    if (!BCMNumberRule.checkNumber(number)) {
                        addErrorMessage(dataEntity,ResManager.loadKDString("模板编码不可包含半角数字、半角字母、半角小数点、半角横线和半角下划线以外的字符，不可以半角小数点、半角横线和半角下划线开头，小数点之间必须有其他字符，请修改后重试。","TemplateBaseInfoConfirmValidator_00", CUR_APP));
                    }
                    if (InvChangeTypeServiceHelper.isDefaultNumber(number)) {
                        String msg = ResManager.loadKDString("%1$s为系统默认编码,操作失败。","TemplateBaseInfoConfirmValidator_01", CUR_APP);
                        addErrorMessage(dataEntity, String.format(msg, number));
                    }
                }
            }

            private void nonNullRule(ExtendedDataEntity dataEntity){
                DynamicObject dy = dataEntity.getDataEntity();
                String change = dy.getString("change");
                DynamicObject relatedchangetype = (DynamicObject)dy.get("relatedchangetype");
                // An error is raised only when both are missing; either one alone is enough to
                // pass.
                if(StringUtils.isEmpty(change) && Objects.isNull(relatedchangetype)){
                    String msg = ResManager.loadKDString("合并范围变动、关联变更类型不能同时为空。","InvChangeTypeAddNewOp_1", CUR_APP);
                    addErrorMessage(dataEntity,msg);
                }
            }
        });
    }

    /**
     * Reads the cached permission item for the entity and operation and splits it on "@". For
     * "a@b" it returns {"a", "b"}; for "a" or "a@" the split yields one part, so it returns null,
     * as it also does when the entity or operation has no entry.
     */
    private String[] getPerm(String opKey, String entityId) {
        Map<String, Map<String, String>> permitem = BcmPermSingleModel.getInstance().getPermitem();
        Map<String, String> map = permitem.get(entityId);
        if (map != null && map.get(opKey) != null) {
            String[] perm = map.get(opKey).split("@");
            if (perm.length < 2) {
                return null;
            } else {
                return perm;
            }
        } else {
            return null;
        }
    }
}
