/*
 * Validates saving investment elimination templates stored as "bcm_invelimtemplate". The validator
 * registered in onAddValidators handles each entity in turn. When a model is set, it checks the
 * bill number format for new records and rejects a bill number already used by another template of
 * the same model. If the number is not a duplicate, it then checks the required fields of every
 * entry row. Separately, each entity must point to a ratio type that still exists. The format
 * check and the uniqueness check both read "billno", and the uniqueness query uses the entity's id
 * to leave out the entity itself.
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
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.util.BCMNumberRule;
import kd.fi.bcm.common.cache.MemberReader;

public class InvTemplateSaveOp extends AbstractOperationServicePlugIn {
    public static final String FI_BCM_OPPLUGIN = "fi-bcm-opplugin";
    /**
     * Despite the constant's name, this holds "billno", which both numberRule and uniCheck read.
     */
    private static final String NUMBER = "billno";
    /**
     * Turns the "dim1" to "dim6" keys from getDimensionNumMapped into the row field names
     * "userdefine1" to "userdefine6"; it is filled once in the constructor.
     */
    private final Map<String, String> userdefineMap2Nums = new HashMap();

    public InvTemplateSaveOp() {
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
                        boolean existAuditTrail = MemberReader.isExistAuditTrailDimension(model.getLong("id"));
                        boolean existChangeType = MemberReader.isExistChangeTypeDimension(model.getLong("id"));
                        // When getFromDatabase reports true, the format check is skipped; the
                        // uniqueness check below runs in both cases.
                        boolean bFromDb = dyn.getDataEntityState().getFromDatabase();
                        if (!bFromDb) {
                            this.numberRule(dataEntity);
                        }

                        // a duplicate bill number skips all remaining checks for this entity
                        if (this.uniCheck(dataEntity, dyn, model)) {
                            continue;
                        }

                        this.entryDimCheck(dataEntity, dyn, model, existAuditTrail, existChangeType);
                    }

                    // This check sits outside the model branch, so it also runs for entities
                    // without a model, but not for entities skipped by a duplicate bill number.
                    DynamicObject dynamicObject = dyn.getDynamicObject("invrelatypebase");
                    // Fails both when no ratio type is chosen and when the chosen record no longer
                    // exists, which is found by querying its entity type name and primary key.
                    if (null == dynamicObject || !QueryServiceHelper.exists(dynamicObject.getDataEntityType().getName(), dynamicObject.getPkValue())) {
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("持股比例类型为空或已被删除，请重新选择。", "InvTemplateSaveOp_11", "fi-bcm-opplugin", new Object[0]));
                    }
                }

            }

            private void entryDimCheck(ExtendedDataEntity dataEntity, DynamicObject dyn, DynamicObject model, boolean existAuditTrail, boolean existChangeType) {
                Map<String, String> numMapped = DimensionServiceHelper.getDimensionNumMapped(model.getLong("id"));
                boolean isspptdatasort = model.getBoolean("isspptdatasort");
                boolean isspptmultrule = model.getBoolean("isspptmultrule");
                // Adjustment templates add one more per-row rule on the organization combination,
                // checked at the end of each row.
                boolean isAdjustment = dyn.getBoolean("adjustment");
                boolean existsMyCompanyDim = DimensionServiceHelper.existsMyCompanyDim(model.getLong("id"));
                List<String> userDefineds = DimensionServiceHelper.getUserDefineDimensionNumListByModel(model.getLong("id"));
                DynamicObjectCollection invTplEntry = dyn.getDynamicObjectCollection("invelimtplentry");
                // A null or empty entry collection reports one "fill at least one row" error and
                // no row errors.
                if (null != invTplEntry && invTplEntry.size() > 0) {
                    // Rows are numbered from 1 in messages; with four rows the last one is
                    // reported as row 4.
                    int index = 1;
                    Iterator<DynamicObject> rows = invTplEntry.iterator();

                    while(rows.hasNext()) {
                        DynamicObject row = rows.next();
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

                        // Each user-defined dimension number is mapped by numMapped to a key such
                        // as "dim3", then by userdefineMap2Nums to the row field "userdefine3". An
                        // empty value there is reported with the raw dimension number as the field
                        // name.
                        for(int i = 1; i <= userDefineds.size(); ++i) {
                            Object o = row.get(userdefineMap2Nums.get(numMapped.get(userDefineds.get(i - 1))));
                            if (null == o) {
                                this.addErrorMessage(dataEntity, String.format(msg, index, userDefineds.get(i - 1)));
                            }
                        }

                        // Applies only to adjustment templates: a row whose "entitycomb" equals
                        // the string "2" is rejected, and the message says the organization field
                        // may only hold the investing unit.
                        if (isAdjustment && "2".equals(row.get("entitycomb"))) {
                            this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("调整类模板，第%d行“组织”字段只能选择投资单位", "InvTemplateSaveOp_5", "fi-bcm-opplugin", new Object[0]), index));
                        }

                        ++index;
                    }
                } else {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("请至少填写一行投资抵销分录。", "InvTemplateSaveOp_4", "fi-bcm-opplugin", new Object[0]));
                }
            }

            // Returns true when another template in the same model already uses this bill number.
            // The id condition leaves out the entity itself, so saving an existing record again
            // does not match its own row.
            private boolean uniCheck(ExtendedDataEntity dataEntity, DynamicObject dyn, DynamicObject model) {
                String billno = dyn.getString(NUMBER);
                Object id = dyn.get("id");
                QFilter qf = new QFilter(NUMBER, "=", billno);
                qf.and("model", "=", model.get("id"));
                qf.and("id", "!=", id);
                boolean isExsist = QueryServiceHelper.exists("bcm_invelimtemplate", qf.toArray());
                if (isExsist) {
                    String numbermsg = ResManager.loadKDString("\"单据编号\"已存在，请修改。", "InvTemplateSaveOp_6", "fi-bcm-opplugin", new Object[0]);
                    // This is the only fatal error this validator raises; every other check uses
                    // addErrorMessage.
                    this.addFatalErrorMessage(dataEntity, numbermsg);
                    return true;
                } else {
                    return false;
                }
            }

            private void numberRule(ExtendedDataEntity dataEntity) {
                DynamicObject dy = dataEntity.getDataEntity();
                String number = dy.getString(NUMBER);
                // Here an empty bill number also fails, so a new template must carry a number, and
                // a non-empty one must also pass BCMNumberRule.checkNumber.
                if (StringUtils.isEmpty(number) || !BCMNumberRule.checkNumber(number)) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("编码不可包含半角数字、半角字母、半角小数点、半角横线和半角下划线以外的字符，不可以半角小数点、半角横线和半角下划线开头，小数点之间必须有其他字符，请修改后重试。", "InvTemplateSaveOp_9", "fi-bcm-opplugin", new Object[0]));
                }

            }
        });
    }
}
