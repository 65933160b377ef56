// Stand-in of the kd.bos platform API: the validator every delete operation carries; refuses rows still referenced.
package kd.bos.service.operation.validate;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.basedataref.BaseDataCheckRefrence;
import kd.bos.basedataref.BaseDataCheckRefrenceResult;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.validate.AbstractValidator;

/**
 * Refuses to delete an entity that a stored row of another entity still references. References held by the
 * entities listed in the option "ignorerefentityids" (comma-separated entity keys) do not count. Entities that
 * earlier validators already refused are not checked again.
 */
public class BaseDataDeleteValidator extends AbstractValidator {

	@Override
	public void validate() {
		Map<Object, ExtendedDataEntity> byPk = new LinkedHashMap<>();
		for (ExtendedDataEntity dataEntity : dataEntities) {
			if (!validateContext.getValidateResults().getErrorDataIndexs().contains(dataEntity.getDataEntityIndex())) {
				byPk.put(dataEntity.getBillPkId(), dataEntity);
			}
		}
		if (byPk.isEmpty()) {
			return;
		}
		BaseDataCheckRefrence checker = new BaseDataCheckRefrence();
		String ignored = getOption().getVariableValue("ignorerefentityids");
		if (ignored != null) {
			checker.setIgnoreRefEntityIds(Arrays.stream(ignored.split(",")).map(String::trim)
					.filter(key -> !key.isEmpty()).collect(Collectors.toSet()));
		}
		BasedataEntityType type = (BasedataEntityType) EntityMetadataCache.getDataEntityType(entityKey);
		checker.checkRef(type, byPk.keySet().toArray()).forEach((pk, result) -> {
			if (result.isRefence()) {
				addErrorMessage(byPk.get(pk), referenceMessage(result.getRefenceKey()));
			}
		});
	}

	/** "“<referencing entity>”的字段“<referencing field>”引用了此数据，不能被删除。" */
	private static String referenceMessage(BaseDataCheckRefrenceResult.RefenceKey key) {
		MainEntityType refType = EntityMetadataCache.getDataEntityType(key.getRefEntityKey());
		String fieldName = key.getRefCol();
		for (IDataEntityProperty property : refType.getAllFields().values()) {
			boolean column = property.getParent() != null
					&& key.getRefTable().equalsIgnoreCase(property.getParent().getAlias())
					&& key.getRefCol().equalsIgnoreCase(property.getAlias());
			boolean items = property instanceof MulBasedataProp
					&& key.getRefTable().equalsIgnoreCase(((MulBasedataProp) property).getItemType().getAlias())
					&& "fbasedataid".equalsIgnoreCase(key.getRefCol());
			if (column || items) {
				fieldName = property.getDisplayName().toString();
				break;
			}
		}
		return String.format(ResManager.loadKDString("“%1$s”的字段“%2$s”引用了此数据，不能被删除。",
				"BaseDataDeleteValidator_0", "bos-entity"), refType.getDisplayName().toString(), fieldName);
	}
}
