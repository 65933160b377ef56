/*
 * Builds the operation log entry for saving a dimension member. Whether the member's primary key
 * already has a stored row in its entity decides between add and edit. The log text is a localized
 * description of number, name, operation and success status, written under the member's model and
 * entity.
 */
package kd.fi.bcm.business.dimension.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;

/**
 * 维度成员保存的公共处理
 */
public class SaveDimMemberHelper {

	/**
	 * Writes the operation log of saving the member: add when its id is not stored yet, otherwise edit.
	 */
	public static void saveLog(DynamicObject member) {
		String entity = member.getDataEntityType().getName();
		Object id = member.getPkValue();
		// A null id, or an id with no stored row, counts as add; an id that already exists counts
		// as edit.
		boolean isEdit = id != null && QueryServiceHelper.exists(entity, id);
		String opName = isEdit ? OpItemEnum.EDIT.getName() : OpItemEnum.ADD.getName();
		String format = ResManager.loadKDString("编码%1$s，名称%2$s，%3$s%4$s", "SaveDimMemberHelper_0", "fi-bcm-business");
		String opDescription = String.format(format, member.getString("number"), member.getString("name"), opName,
				ResultStatusEnum.SUCCESS.getName());
		OperationLogUtil.writeOperationLog(opName, opDescription, member.getLong("model.id"), entity);
	}
}
