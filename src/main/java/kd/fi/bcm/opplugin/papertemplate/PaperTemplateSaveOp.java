/*
 * Validates template records before they are saved: each record must have a number, a name and a
 * template catalog, the number must pass BCMNumberRule, and the number must not already be used by
 * a stored record in the same model, under the same top two catalog levels and in a different
 * group. Per-record checks run for every record first, then repeatCheck goes over the whole batch.
 * Errors are only collected with addErrorMessage, so one record can get several messages and a
 * failed check does not stop later ones.
 */
package kd.fi.bcm.opplugin.papertemplate;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.util.BCMNumberRule;
import kd.fi.bcm.common.util.QFBuilder;

public class PaperTemplateSaveOp extends AbstractOperationServicePlugIn {

    private static final String MODEL = "model";
    private static final String NUMBER = "number";
    private static final String TEMPLATE_CATALOG = "templatecatalog";
    private static final String GROUP = "group";
    private static final String LONG_NUMBER = "longnumber";
    private static final String NAME = "name";
    private static final String CUR_APP = "fi-bcm-opplugin";

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new AbstractValidator() {

            @Override
            public void validate() {
                ExtendedDataEntity[] dataEntities = getDataEntities();
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    // An empty number is reported by isNullCheck and skipped by numberRule, so it
                    // gives only one number message.
                    isNullCheck(dataEntity);
                    numberRule(dataEntity);
                }


                // Runs after the loop, so each record still reaches the duplicate lookup even if
                // it already failed a check above, unless its catalog is null.
                repeatCheck(dataEntities);
            }

            private void numberRule(ExtendedDataEntity dataEntity) {
                DynamicObject dy = dataEntity.getDataEntity();
                String number = dy.getString(NUMBER);
                if (StringUtils.isNotEmpty(number)) {
                    if (!BCMNumberRule.checkNumber(number)) {
                        addErrorMessage(dataEntity, ResManager.loadKDString("模板编码不可包含半角数字、半角字母、半角小数点、半角横线和半角下划线以外的字符，不可以半角小数点、半角横线和半角下划线开头，小数点之间必须有其他字符，请修改后重试。",
                                "TemplateBaseInfoConfirmValidator_00", CUR_APP));
                    }
                }
            }

            private void isNullCheck(ExtendedDataEntity dataEntity) {
                DynamicObject dy = dataEntity.getDataEntity();
                if (StringUtils.isEmpty(dy.getString(NUMBER))) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("模板编码不能为空。", "TemplateBaseInfoConfirmValidator_0", CUR_APP));
                }

                if (StringUtils.isEmpty(dy.getString(NAME))) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("模板名称不能为空。", "TemplateBaseInfoConfirmValidator_1", CUR_APP));
                }

                if (Objects.isNull(dy.getDynamicObject(TEMPLATE_CATALOG))) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("模板分类不能为空。", "InvSheetTemplateSaveOp_1", CUR_APP));
                }
            }

            private void repeatCheck(ExtendedDataEntity[] dataEntities) {
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject dy = dataEntity.getDataEntity();
                    Object modelId = dy.getDynamicObject(MODEL).getPkValue();
                    String number = dy.getString(NUMBER);
                    DynamicObject catalog = dy.getDynamicObject(TEMPLATE_CATALOG);
                    // a missing catalog has already been reported by isNullCheck
                    if (catalog == null) {
                        continue;
                    }

                    String longNumber = catalog.getString(LONG_NUMBER);
                    // The catalog long number is split on literal dots: "A.B.C" gives three parts
                    // and the prefix "A.B", while a one-level value such as "A" fails the length
                    // check below.
                    String[] split = longNumber.split("\\.");
                    if (split.length < 2) {
                        addErrorMessage(dataEntity, ResManager.loadKDString("模板分类不合法。", "InvSheetTemplateSaveOp_0", CUR_APP));
                        continue;
                    }

                    long group = dy.getLong(GROUP);
                    // Matches stored records with the same model and number whose catalog long
                    // number starts with the first two levels, so "A.B%" also covers "A.B.C".
                    // Records with this record's group value are excluded, so only a different
                    // group counts as a duplicate.
                    QFBuilder qfBuilder = new QFBuilder(MODEL, "=", modelId)
                            .and(NUMBER, "=", number)
                            .and("templatecatalog.longnumber", "like", split[0] + "." + split[1] + "%")
                            .and(GROUP, "!=", group);
                    // The query uses this record's own entity type name, so only stored records of
                    // that type are searched.
                    if (QueryServiceHelper.exists(dy.getDataEntityType().getName(), qfBuilder.toArray())) {
                        addErrorMessage(dataEntity, ResManager.loadKDString("模板编码已存在。", "TemplateBaseInfoConfirmValidator_2", CUR_APP));
                    }
                }
            }
        });
    }
}
