/*
 * Validates and carries out the deletion of equity cases. onAddValidators tells the platform's
 * base data delete validators to ignore references from three entities. It then adds a validator
 * that, unless the first case's model is in the user's model set from MemberPermHelper, flags each
 * case the user cannot write. The same validator flags each case whose equity relations involve an
 * investee company without write permission. beginOperationTransaction then deletes the rows of
 * those same three entities filtered by model and case ids, and deletes the permission class
 * entity linked to each case.
 */
package kd.fi.bcm.opplugin.invest;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.service.operation.validate.BaseDataDeleteValidator;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.invest.helper.InvShareCaseHelper;
import kd.fi.bcm.business.invest.model.InvShareCase;
import kd.fi.bcm.business.invest.shareholder.InvShareRelaService;
import kd.fi.bcm.business.permission.perm.PermissionService;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * <p>
 *     删除校验
 *          1.是否有删除权限
 *          2.是否查询关联的股权关系是否有权限
 * <p>
 */
public class InvShareCaseDeleteOp  extends AbstractOperationServicePlugIn {

    private final static String CUR_APP = "fi-bcm-opplugin";

    /**
     * Joined with commas into the ignorerefentityids option; references from these entities must
     * not block deletion because beginOperationTransaction deletes their rows for the deleted
     * cases.
     */
    private static String[] ignoreRefEntityIds = {"bcm_invsharerela", "bcm_invsharerela_report",
            "bcm_invstructuretable"};

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        List<AbstractValidator> validators = e.getValidators();
        validators.stream().filter(BaseDataDeleteValidator.class::isInstance).forEach(validator -> {
            validator.getOption().setVariableValue("ignorerefentityids", String.join(",", ignoreRefEntityIds));
        });

        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] dataEntities = getDataEntities();
                ExtendedDataEntity entity = dataEntities[0];
                DynamicObject invShareCaseDy = entity.getDataEntity();
                // The model is taken from the first entity only and used for every entity checked.
                long modelId = getModelIdBy(invShareCaseDy);
                Set<Long> modelIds = MemberPermHelper.getLimitedModelListByUser();
                // When the model is in this set, all permission checks below are skipped for the
                // whole batch.
                if(modelIds.contains(modelId)){
                        return;
                }
                // Collectors.toMap throws if two entities share an id.
                Map<Long, ExtendedDataEntity> entityMap = Arrays.stream(dataEntities).collect(Collectors.toMap(el -> el.getDataEntity().getLong("id"), el -> el));
                Set<Long> deleteIds = entityMap.keySet();
                // Order matters: deleteIds is the key set view of entityMap, so the first check
                // drops read-only cases from it and the company check then neither queries nor
                // reports them.
                shareCaseReadWriteCheck(deleteIds, entityMap);
                investedCompanyReadWriteCheck(modelId, deleteIds, entityMap);
            }

            // Loads the investee company and case of each equity relation matching the model and
            // the remaining case ids. Write permission on each investee company is checked as a
            // member of the entity dimension.
            private void investedCompanyReadWriteCheck(long modelId, Set<Long> deleteIds, Map<Long, ExtendedDataEntity> entityMap) {
                long dimensionId = MemberReader.getDimensionIdByNum(modelId, PresetConstant.ENTITY_DIM);
                PermissionService permissionService = PermissionServiceImpl.getInstance(modelId);
                QFBuilder qfBuilder = InvShareRelaService.getQFilter(modelId, deleteIds);
                String selectProperties = String.join(",", "investeecompany", "sharecase");
                DynamicObject[] query = InvShareRelaService.loadInvShareRela(selectProperties, qfBuilder);
                Map<Long, Set<String>> distinctSet = new HashMap<>(deleteIds.size());
                for (DynamicObject dyn : query) {
                    DynamicObject shareCaseDy = dyn.getDynamicObject("sharecase");
                    long currentRowId = shareCaseDy.getLong("id");
                    DynamicObject orgDy = dyn.getDynamicObject("investeecompany");
                    long orgId = orgDy.getLong("id");
                    String orgNumber = orgDy.getString("number");
                    // Tracks the company numbers already seen per case; Set.add returns false for
                    // a repeat, and && then skips the permission call, so each company is checked
                    // and reported once per case. For example, two relation rows of case 5 both
                    // naming C01 lead to at most one message for case 5.
                    Set<String> orgSet = distinctSet.computeIfAbsent(currentRowId, k -> new HashSet<>(16));
                    if (orgSet.add(orgNumber) && !permissionService.hasWritePerm(dimensionId, orgId)) {
                        String content = ResManager.loadKDString("股权关系被投单位%1$s %2$s无写入权限，不能删除。", "InvShareCaseDeleteOp_1", CUR_APP);
                        ExtendedDataEntity dataEntity = entityMap.get(currentRowId);
                        addErrorMessage(dataEntity, String.format(content, orgNumber, orgDy.getString("name")));
                    }
                }
            }



            // Flags each case that InvShareCaseHelper.isReadOnly reports and removes its id, which
            // through the key set view also removes it from entityMap.
            private void shareCaseReadWriteCheck(Set<Long> deleteIds, Map<Long, ExtendedDataEntity> entityMap) {
                // 校验是否有无股权方案权限
                DynamicObjectCollection invShareCaseDys = InvShareCaseHelper.queryBy(deleteIds);
                List<InvShareCase> invShareCases = InvShareCase.genEntityBy(invShareCaseDys);
                invShareCases.stream().filter(InvShareCaseHelper::isReadOnly).forEach(invShareCase -> {
                    ExtendedDataEntity dataEntity = entityMap.get(invShareCase.getId());
                    addErrorMessage(dataEntity, ResManager.loadKDString("无股权方案写入权限。", "InvShareCaseDeleteOp_0", CUR_APP));
                    deleteIds.remove(invShareCase.getId());
                });
            }
        });
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        DynamicObject invShareCaseDy = dataEntities[0];
        // The model is read from the stored case of the first entity and used in the filter for
        // all deleted ids.
        InvShareCase invShareCase = InvShareCaseHelper.getInvShareCaseById(ConvertUtil.convertObjToLong(invShareCaseDy.getPkValue()));
        long modelId = invShareCase.getModelId();
        Set<Long> deleteIds = Arrays.stream(dataEntities).map(el -> el.getLong("id")).collect(Collectors.toSet());
        QFBuilder qfBuilder = InvShareRelaService.getQFilter(modelId, deleteIds);
        QFilter[] qFilters = qfBuilder.toArray();
        // The same filter is applied to all three entities, removing the rows named in
        // ignoreRefEntityIds for the cases being deleted.
        BusinessDataWriter.delete("bcm_invsharerela", qFilters);
        BusinessDataWriter.delete("bcm_invsharerela_report", qFilters);
        BusinessDataWriter.delete("bcm_invstructuretable", qFilters);

        // 删除关联的权限分类
        for (DynamicObject dynamicObject : dataEntities) {
            DynamicObject entity = PermClassEntityHelper.getPermissionClassEntity(dynamicObject);
            // A case without a linked permission class entity is skipped.
            if (Objects.nonNull(entity)) {
                DeleteServiceHelper.delete(entity.getDynamicObjectType(), new Object[]{entity.getPkValue()});
            }
        }

    }

    /**
     * Builds an InvShareCase from the dynamic object only to read its model id.
     */
    private long getModelIdBy(DynamicObject invShareCaseDy) {
        InvShareCase invShareCase = InvShareCase.genEntityBy(invShareCaseDy);
        return invShareCase.getModelId();
    }

}
