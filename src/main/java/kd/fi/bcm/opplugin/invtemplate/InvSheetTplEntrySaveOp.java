/*
 * Validates saving an investment sheet template whose entry rows are in the "invelimtplentry"
 * collection. onAddValidators registers an anonymous validator that handles each entity in turn.
 * For an entity with a model set, it checks the format of the "number" field. It then walks every
 * entry row and reports each required field left empty; which fields are required depends on the
 * model's dimension flags and its user-defined dimensions. An entity without a model gets no
 * checks, and errors pile up on the entity without stopping the loop, so one save can report many
 * missing fields.
 */
package kd.fi.bcm.opplugin.invtemplate;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.util.BCMNumberRule;
import kd.fi.bcm.common.cache.MemberReader;

public class InvSheetTplEntrySaveOp extends AbstractOperationServicePlugIn {
    public static final String FI_BCM_OPPLUGIN = "fi-bcm-opplugin";
    private static final String NUMBER = "number";
    /**
     * Maps the keys "dim1" to "dim6", as returned by getDimensionNumMapped, to the row field names
     * "userdefine1" to "userdefine6". It is filled once in the constructor and only read
     * afterwards.
     */
    private final Map<String, String> userdefineMap2Nums = new HashMap();

    public InvSheetTplEntrySaveOp() {
        this.userdefineMap2Nums.put("dim1", "userdefine1");
        this.userdefineMap2Nums.put("dim2", "userdefine2");
        this.userdefineMap2Nums.put("dim3", "userdefine3");
        this.userdefineMap2Nums.put("dim4", "userdefine4");
        this.userdefineMap2Nums.put("dim5", "userdefine5");
        this.userdefineMap2Nums.put("dim6", "userdefine6");
    }

    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new AbstractValidator() {
            public void validate() {
                ExtendedDataEntity[] dataEntities = this.getDataEntities();
                int count = dataEntities.length;

                for(int k = 0; k < count; ++k) {
                    ExtendedDataEntity dataEntity = dataEntities[k];
                    DynamicObject dyn = dataEntity.getDataEntity();
                    DynamicObject model = dyn.getDynamicObject("model");
                    if (null != model) {
                        // Both dimension flags are looked up by model id for each entity and
                        // passed down, so change type and audit trail are required on rows only
                        // when the model has those dimensions.
                        boolean existAuditTrail = MemberReader.isExistAuditTrailDimension(model.getLong("id"));
                        boolean existChangeType = MemberReader.isExistChangeTypeDimension(model.getLong("id"));
                        // The number check runs before the row checks and neither stops the other,
                        // so both kinds of error can appear together.
                        this.numberRule(dataEntity);
                        this.entryRowsDimCheck(dataEntity, dyn, model, existAuditTrail, existChangeType);
                    }
                }

            }

            private void entryRowsDimCheck(ExtendedDataEntity dataEntity, DynamicObject dyn, DynamicObject model, boolean existAuditTrail, boolean existChangeType) {
                Map<String, String> numMapped = DimensionServiceHelper.getDimensionNumMapped(model.getLong("id"));
                boolean isspptdatasort = model.getBoolean("isspptdatasort");
                boolean isspptmultrule = model.getBoolean("isspptmultrule");
                boolean existsMyCompanyDim = DimensionServiceHelper.existsMyCompanyDim(model.getLong("id"));
                List<String> userDefineds = DimensionServiceHelper.getUserDefineDimensionNumListByModel(model.getLong("id"));
                DynamicObjectCollection invTplEntry = dyn.getDynamicObjectCollection("invelimtplentry");
                // A null or empty entry collection yields one "fill at least one row" error and no
                // per-row errors.
                if (null != invTplEntry && invTplEntry.size() > 0) {
                    // One-based row counter for messages that advances on every row, so the third
                    // row is reported as row 3 even if the rows before it passed.
                    int index = 1;
                    Iterator<DynamicObject> rows = invTplEntry.iterator();

                    while(rows.hasNext()) {
                        DynamicObject row = rows.next();
                        // Template that takes the row number as %1$d and the field caption as
                        // %2$s; each empty field on a row adds its own message.
                        String msg = ResManager.loadKDString("请填写“投资抵销分录”第%1$d行“%2$s”字段", "InvTemplateSaveOp_0", "fi-bcm-opplugin", new Object[0]);
                        if (existChangeType && null == row.get("changetype")) {
                            this.addErrorMessage(dataEntity, String.format(msg, index, ResManager.loadKDString("变动类型", "InvTemplateSaveOp_7", "fi-bcm-opplugin", new Object[0])));
                        }

                        if (existAuditTrail && null == row.get("audittrail")) {
                            this.addErrorMessage(dataEntity, String.format(msg, index, ResManager.loadKDString("审计线索", "InvTemplateSaveOp_8", "fi-bcm-opplugin", new Object[0])));
                        }

                        if (isspptdatasort && null == row.get("datasource")) {
                            this.addErrorMessage(dataEntity, String.format(msg, index, ResManager.loadKDString("数据分类", "InvTemplateSaveOp_1", "fi-bcm-opplugin", new Object[0])));
                        }

                        if (isspptmultrule && null == row.get("multigaap")) {
                            this.addErrorMessage(dataEntity, String.format(msg, index, ResManager.loadKDString("准则", "InvTemplateSaveOp_2", "fi-bcm-opplugin", new Object[0])));
                        }

                        if (existsMyCompanyDim && null == row.get("mycompany")) {
                            this.addErrorMessage(dataEntity, String.format(msg, index, ResManager.loadKDString("我方组织", "InvTemplateSaveOp_3", "fi-bcm-opplugin", new Object[0])));
                        }

                        // Every user-defined dimension of the model is required on each row. Its
                        // number is mapped through numMapped to a key such as "dim2", then through
                        // userdefineMap2Nums to the field "userdefine2", whose value is tested.
                        // The message shows the raw dimension number, not a localized caption.
                        for(int i = 1; i <= userDefineds.size(); ++i) {
                            Object o = row.get(userdefineMap2Nums.get(numMapped.get(userDefineds.get(i - 1))));
                            if (null == o) {
                                this.addErrorMessage(dataEntity, String.format(msg, index, userDefineds.get(i - 1)));
                            }
                        }

                        ++index;
                    }
                } else {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("请至少填写一行投资抵销分录。", "InvTemplateSaveOp_4", "fi-bcm-opplugin", new Object[0]));
                }

            }

            // An empty number passes here; only a non-empty number that BCMNumberRule.checkNumber
            // rejects adds the format error.
            private void numberRule(ExtendedDataEntity dataEntity) {
                DynamicObject dy = dataEntity.getDataEntity();
                String number = dy.getString(NUMBER);
                if (StringUtils.isNotEmpty(number) && !BCMNumberRule.checkNumber(number)) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("编码不可包含半角数字、半角字母、半角小数点、半角横线和半角下划线以外的字符，不可以半角小数点、半角横线和半角下划线开头，小数点之间必须有其他字符，请修改后重试。", "InvTemplateSaveOp_9", "fi-bcm-opplugin", new Object[0]));
                }

            }
        });
    }
}
