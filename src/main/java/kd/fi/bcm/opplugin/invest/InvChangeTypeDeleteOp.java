/*
 * Checks and carries out the deletion of equity change types. Before deletion, a
 * BaseDataDeleteValidator subclass maps the change types still free of errors to their related
 * bcm_invrelatype records through InvRelationTypeHelper.queryRelationType. It checks those records
 * for references and reports each reference against the change type it maps back to, naming the
 * referencing form and field. Once the transaction begins, beginOperationTransaction hands the
 * numbers of all deleted entities, with the id of the first one, to
 * InvRelationTypeHelper.deleteRelationType.
 */
package kd.fi.bcm.opplugin.invest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.basedataref.BaseDataCheckRefrence;
import kd.bos.basedataref.BaseDataCheckRefrenceResult;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.service.operation.validate.BaseDataDeleteValidator;
import kd.fi.bcm.business.invest.helper.InvRelationTypeHelper;

public class InvChangeTypeDeleteOp extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        // Numbers are collected from every entity, while the id passed below comes from the first
        // entity only.
        List<String> numbers = Arrays.stream(dataEntities).map(dataEntity -> dataEntity.getString("number")).collect(Collectors.toList());
        if (!numbers.isEmpty()) {
            long changeTypeId = dataEntities[0].getLong("id");
            InvRelationTypeHelper.deleteRelationType(changeTypeId, numbers);
        }
    }
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        List<AbstractValidator> validators = e.getValidators();
        validators.add(new BaseDataDeleteValidator() {

            // Replaces the inherited check: references are sought on the related relation-type
            // records rather than on the change types themselves.
            public void validate() {
                Map<Object, ExtendedDataEntity> objMap = this.getCheckDataEntities();
                // Keys of the result are relation-type ids, given to checkRef below; values are
                // change type ids, used to find the entity that receives the error message.
                Map<Object, Object> conId2changeType = InvRelationTypeHelper.queryRelationType(objMap.keySet());
                BaseDataCheckRefrence checker = new BaseDataCheckRefrence();
                checker.setDraftValidReference(false);
                checker.setBdCreateTime(null);
                Object[] ids = conId2changeType.keySet().toArray(new Object[0]);
                List<String> fieldKeys = new ArrayList<>();
                fieldKeys.add("name");
                fieldKeys.add("number");
                // The type is built with only the name and number fields and cast to
                // BasedataEntityType, the type checkRef takes.
                DynamicObjectType subDataEntityType = EntityMetadataCache.getSubDataEntityType("bcm_invrelatype",fieldKeys);
                Map<Object, BaseDataCheckRefrenceResult> checkResult = checker.checkRef((BasedataEntityType) subDataEntityType,ids);
                checkResult.forEach((k, referenceResult) -> {
                    if (referenceResult != null && referenceResult.isRefence()) {
                        String msg = buildRefMessage(referenceResult);
                       // The message goes to the change type entity found by mapping the
                       // referenced relation-type id k back through conId2changeType.
                       addErrorMessage(objMap.get(conId2changeType.getOrDefault(k,0L)), msg);
                   }
                });
            }
            // Builds the map from primary key value to entity that validate starts from. An entity
            // whose index already appears among the error indexes of the validation results is
            // left out, so a change type that failed an earlier validator is not checked again. An
            // entity is also left out when the key's value comparator returns true for its id.
            // Without data entities or a primary key property the map is empty, so validate checks
            // nothing.
            private Map<Object, ExtendedDataEntity> getCheckDataEntities() {
                if (this.dataEntities != null && this.dataEntities.length != 0) {
                    PKFieldProp pkProp = (PKFieldProp)this.getValidateContext().getSubEntityType().getPrimaryKey();
                    if (pkProp == null) {
                        return new HashMap(0);
                    } else {
                        Map<Object, ExtendedDataEntity> dataEntityMap = new HashMap(this.dataEntities.length);
                        ExtendedDataEntity[] entities = this.dataEntities;
                        int count = entities.length;
                        for(int i = 0; i < count; ++i) {
                            ExtendedDataEntity dataObj = entities[i];
                            if (!this.validateContext.getValidateResults().getErrorDataIndexs().contains(dataObj.getDataEntityIndex())) {
                                Object idValue = dataObj.getBillPkId();
                                if (!pkProp.getValueComparator().compareValue(idValue)) {
                                    dataEntityMap.put(idValue, dataObj);
                                }
                            }
                        }
                        return dataEntityMap;
                    }
                } else {
                    return new HashMap(0);
                }
            }

            // Builds the error text from the reference key: the display name of the referencing
            // entity and, when one of its fields matches the referencing table and column, that
            // field's display name. The first field matching either rule below wins; if none
            // matches, the raw column name is shown.
            private String buildRefMessage(BaseDataCheckRefrenceResult referenceResult) {
                MainEntityType refMainType = EntityMetadataCache.getDataEntityType(referenceResult.getRefenceKey().getRefEntityKey());
                String billName = refMainType.getDisplayName().toString();
                String tableName = referenceResult.getRefenceKey().getRefTable();
                String fieldName = referenceResult.getRefenceKey().getRefCol();
                Iterator<IDataEntityProperty> fieldIterator = refMainType.getAllFields().values().iterator();

                while(fieldIterator.hasNext()) {
                    IDataEntityProperty property = fieldIterator.next();
                    if (this.equalsFieldName(property, tableName, fieldName)) {
                        fieldName = property.getDisplayName().toString();
                        break;
                    }

                    if (this.equalsMulBaseDataFieldName(property, tableName, fieldName)) {
                        fieldName = property.getDisplayName().toString();
                        break;
                    }
                }

                return String.format(ResManager.loadKDString("“%1$s”的字段“%2$s”引用了此数据，不能被删除。", "InvChangeTypeDeleteOp_1", "fi-bcm-opplugin"), billName, fieldName);
            }

            // Matches an ordinary field: its alias must equal the column ignoring case, and the
            // table must equal its parent's alias, suffixed with "_" and the table group when one
            // is set. For example, parent alias t_x with table group a matches table t_x_a; with
            // no group it matches t_x.
            private boolean equalsFieldName(IDataEntityProperty property, String tableName, String fieldName) {
                if (property instanceof IFieldHandle && property.getParent() != null && property.getParent().getAlias() != null) {
                    if (!StringUtils.equalsIgnoreCase(property.getAlias(), fieldName)) {
                        return false;
                    } else {
                        String propTableName = property.getParent().getAlias();
                        if (StringUtils.isNotBlank(property.getTableGroup())) {
                            propTableName = propTableName + "_" + property.getTableGroup();
                        }

                        return StringUtils.equalsIgnoreCase(propTableName, tableName);
                    }
                } else {
                    return false;
                }
            }

            // Matches a multi-select base data field, whose references sit in its item table: the
            // column must be fbasedataid and the table must equal the item type's alias, ignoring
            // case.
            private boolean equalsMulBaseDataFieldName(IDataEntityProperty property, String tableName, String fieldName) {
                if (!(property instanceof MulBasedataProp)) {
                    return false;
                } else {
                    MulBasedataProp mulBasedataProp = (MulBasedataProp)property;
                    if (mulBasedataProp.getItemType() != null && mulBasedataProp.getItemType().getAlias() != null) {
                        return StringUtils.equalsIgnoreCase(fieldName, "fbasedataid") && StringUtils.equalsIgnoreCase(tableName, mulBasedataProp.getItemType().getAlias());
                    } else {
                        return false;
                    }
                }
            }
        });
    }
}
