/*
 * Validates a dimension member before save, for new and existing members alike. validate looks
 * only at the first data entity and decides whether it is new by checking whether its id already
 * exists in the validator's entity. It then runs doCheck for new members or updateCheck for
 * existing ones; subclasses override these and call super first. The user-defined
 * original-currency check always runs afterwards, and every message is joined into one error on
 * that first entity. getTreeModelType and getModelType map the entity key to the tree and member
 * entities that the queries use.
 */
package kd.fi.bcm.opplugin.dimension;

import com.google.common.collect.Lists;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.util.DimensionUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.spread.common.util.exception.MDQueryException;

public class DimensionMemberSaveValidator extends AbstractValidator {

	/**
	 * Set by validate before doCheck or updateCheck run, so subclasses can read it inside those
	 * methods.
	 */
	protected boolean isedit = false;

	private static final String IS_ORIGINAL_CURRENCY = "isoriginalcur";

	@Override
	public void validate() {

		StringBuilder msg = new StringBuilder();

		ExtendedDataEntity[] dataEntities = this.getDataEntities();

		DynamicObject dot = dataEntities[0].getDataEntity();
		String id = dot.get("id").toString();
		// An id that is not yet stored means a new member, which gets the full number and name
		// checks; a stored id gets only the update checks.
		this.isedit = QueryServiceHelper.exists(entityKey, id);

		if (!isedit) {
			String tip = doCheck();
			if (!StringUtils.isEmpty(tip)) {
				msg.append(tip);
			}
		} else {
			String tip = updateCheck();
			if (!StringUtils.isEmpty(tip)) {
				msg.append(tip);
			}
		}
		// Runs whatever the earlier result was, so a member can get both messages appended with no
		// separator.
		judgeRepeatCheck(msg, dot);

		if (msg.length() > 0) {
			addErrorMessage(dataEntities[0], msg.toString());
		}
	}

	/**
	 * Returns the message of the first failing rule, or an empty string. The rules run in this
	 * order: number format, non-empty number, non-empty name, case-insensitive duplicate number,
	 * then period alias uniqueness.
	 */
	protected String doCheck() {
		ExtendedDataEntity[] dataEntities = this.getDataEntities();
		DynamicObject dot = dataEntities[0].getDataEntity();
		DynamicObject model = (DynamicObject) dot.get("model");
		DynamicObject dimension = (DynamicObject) dot.get("dimension");
		long dimId = dimension.getLong("id");
		String newnumber = (String) dot.get("number");
		String newname = dot.get("name").toString();
		long modelId = model.getLong("id");

		String msg = DimensionUtils.checkNumber(newnumber);
		if (msg != null) {
			return msg;
		} else if (newnumber == null || StringUtils.isEmpty(newnumber.trim())) {
			return ResManager.loadKDString("编码不能为空。", "DimensionMemberSaveValidator_0", "fi-bcm-opplugin");
		} else if (newname == null || StringUtils.isEmpty(newname.trim())) {
			return ResManager.loadKDString("名称不能为空。", "DimensionMemberSaveValidator_1", "fi-bcm-opplugin");
		}

		if (checkNumberEgnoreCase(newnumber, dimId, modelId)) {
			return ResManager.loadKDString("“编码”已存在。", "DimensionMemberSaveValidator_8", "fi-bcm-opplugin");
		}

		// Only period members are checked for a unique simplename across the whole model; an empty
		// simplename skips the query and passes.
		if ("bcm_periodmembertree".equals(getTreeModelType())) {
			QFilter filter = new QFilter("model", "=", modelId);
			QFilter filter2 = new QFilter("simplename", "=", dot.get("simplename").toString());
			if (StringUtils.isEmpty(dot.get("simplename").toString())) {
				return "";
			}
			QFilter[] filters = new QFilter[] { filter, filter2 };
			DynamicObjectCollection dcs = QueryServiceHelper.query(this.getClass().getName(), getTreeModelType(),
					"id,simplename", filters, "");
			if (dcs != null && dcs.size() != 0) {
				return ResManager.loadKDString("期间别名已存在。", "DimensionMemberSaveValidator_4", "fi-bcm-opplugin");
			}
		}
		return "";
	}

	/**
	 * Scans every number in the same dimension and model. For example, a new "usd" returns true
	 * when "USD" already exists, and a dimension with no rows returns false.
	 */
	protected boolean checkNumberEgnoreCase(String newnumber, long dimId, long modelId) {

		QFilter qf = new QFilter("dimension", "=", dimId);
		QFilter modelqf = new QFilter("model", "=", modelId);
		QFilter[] qfs = new QFilter[] { qf, modelqf };
		DynamicObjectCollection dcs = QueryServiceHelper.query(getTreeModelType(), "number", qfs);
		if (dcs != null && dcs.size() != 0) {
			for (DynamicObject obj : dcs) {
				String number = obj.getString("number");
				if (newnumber.equalsIgnoreCase(number)) {
					return true;
				}
			}
		} else {
			return false;
		}
		return false;
	}

	/**
	 * Existing members skip the number checks. The name must not be blank, period aliases must
	 * stay unique, and certain storage-type changes are refused.
	 */
	protected String updateCheck() {
		ExtendedDataEntity[] dataEntities = this.getDataEntities();
		DynamicObject dot = dataEntities[0].getDataEntity();
		DynamicObject model = (DynamicObject) dot.get("model");
		String newname = dot.get("name").toString();
		String modelId = model.get("id").toString();
		DynamicObject dimension = (DynamicObject) dot.get("dimension");
		String dimId = dimension.get("id").toString();

		if (StringUtils.isEmpty(newname.trim())) {
			return ResManager.loadKDString("名称不能为空。", "DimensionMemberSaveValidator_1", "fi-bcm-opplugin");
		}
		if ("bcm_periodmembertree".equals(getTreeModelType())) {
			QFilter filter = new QFilter("model", "=", LongUtil.toLong(modelId));
			QFilter filter2 = new QFilter("simplename", "=", dot.get("simplename").toString());
			if (!StringUtils.isEmpty(dot.get("simplename").toString())) {
				// Unlike the new-member check, this excludes the member's own row and narrows the
				// search to its dimension, so keeping an unchanged alias passes.
				QFilter filter3 = new QFilter("id", "!=", dot.get("id"));
				QFilter filter4 = new QFilter("dimension", "=", LongUtil.toLong(dimId));
				QFilter[] filters = new QFilter[] { filter, filter2, filter3, filter4 };
				DynamicObjectCollection dcs = QueryServiceHelper.query(this.getClass().getName(), getTreeModelType(),
						"id,simplename", filters, "");
				if (dcs != null && dcs.size() > 0) {
					return ResManager.loadKDString("期间别名已存在。", "DimensionMemberSaveValidator_4", "fi-bcm-opplugin");
				}
			}
		}

		// Reloads the stored row from the entity named by the dimension's memberform, so the saved
		// storage type can be compared with the submitted one.
		DynamicObject dy = BusinessDataServiceHelper.loadSingle(dot.getLong("id"), dot.getString("dimension.memberform"),
				"storagetype");
		String storageType = dot.getString("storagetype");
		String oldStorageType = dy.getString("storagetype");
		String dotNumber = dot.getString("number");
		QFilter filter0 = new QFilter("model", "=", model.getLong("id"));
		QFilter filter1 = new QFilter("number", "=", dotNumber);
		QFilter filter2 = new QFilter("storagetype", "=", StorageTypeEnum.SHARE.getOIndex());
		QFilter filter3 = new QFilter("dimension", "=", LongUtil.toLong(dimId));
		QFilter[] qfs = new QFilter[] { filter0, filter1, filter2, filter3 };
		// When the storage type changes and the member's dimension in the model has a storagetype
		// "3" row with this number, switching to "4" is refused.
		if (!oldStorageType.equals(storageType) && QueryServiceHelper.exists(getTreeModelType(), qfs)) {
			if (StorageTypeEnum.UNSHARE.getOIndex().equals(dot.get("storagetype").toString())) {
				return ResManager.loadKDString("当前成员已经存在共享成员，存储类型不可以保存为不共享。", "DimensionMemberSaveValidator_6",
						"fi-bcm-opplugin");
			}
		}
		// Turning a member into a label is refused when the OLAP store already holds data for its
		// number in the model and dimension.
		if (!oldStorageType.equals(storageType) && StorageTypeEnum.LABEL.index.equals(storageType)) {
			try {
				if (!OlapServiceHelper.hasOlapData(dot.getString("model.number"),
						Lists.newArrayList(dot.getString("number")), dot.getString("dimension.number")))
					return "";
				return ResManager.loadKDString("当前成员已经存在数据，存储类型不可以保存为标签。", "DimensionMemberSaveValidator_7",
						"fi-bcm-opplugin");
			} catch (MDQueryException e) {
				// A metadata error containing the expression code becomes a business error asking
				// for the dynamic factor to be fixed. One containing the collection code lets the
				// save pass, and any other query error is rethrown.
				if (e.getMessage().contains("ExpressionMetadataContainer_200。"))
					throw new KDBizException(
							ResManager.loadKDString("当前成员动态因子错误，请修复因子或者改成存储类型。", "DimensionMemberSaveValidator_9", "fi-bcm-opplugin"));
				else if (e.getMessage().contains("MetadataCollection300"))
					return "";
				else
					throw e;
			} catch (Exception e) {
				throw e;
			}

		}
		return "";
	}

	/**
	 * The intercompany tree key maps to itself, the eb account tree key maps to the ordinary
	 * account tree, and any other key is used unchanged.
	 */
	protected String getTreeModelType() {
		if ("bcm_icmembertree".equals(entityKey)) {
			return "bcm_icmembertree";
		} else if ("bcm_eb_accountmembertree".equals(entityKey)) {
			return "bcm_accountmembertree";
		}
		return entityKey;
	}

	protected String getModelType() {
		if ("bcm_icmembertree".equals(entityKey)) {
			return "bcm_intercompanymember";
		} else if ("bcm_eb_accountmembertree".equals(entityKey)) {
			return "bcm_accountmember";
		}
		// Drops the last four characters of the key, so "bcm_currencymembertree" gives
		// "bcm_currencymember"; this relies on keys ending in "tree".
		return entityKey.substring(0, entityKey.length() - 4);
	}

	/**
	 * Returns the member field of the first tree row with this id, or an empty string when none
	 * matches.
	 */
	public String getMemberId(String id) {
		QFilter filter = new QFilter("id", "=", id);
		QFilter[] filters = new QFilter[] { filter };
		DynamicObjectCollection dcs = QueryServiceHelper.query(this.getClass().getName(), getTreeModelType(), "member",
				filters, "");
		if (dcs != null && !dcs.isEmpty()) {
			return dcs.get(0).getString("member");
		}
		return "";
	}

	/**
	 * Only for user-defined members. When original currency is ticked, the save is refused if another
	 * member in the model already has it set.
	 */
	private void judgeRepeatCheck(StringBuilder msg, DynamicObject dot) {
		String name = dot.getDynamicObjectType().getName();
		if ("bcm_userdefinedmembertree".equals(name)) {
			// The flag is unboxed directly, so the field must hold a non-null Boolean.
			boolean flag = (Boolean) dot.get(IS_ORIGINAL_CURRENCY);
			Long modelId = (Long) ((DynamicObject) dot.get("model")).get("id");
			if (flag) {
				QFilter qFilter1 = new QFilter("model", "=", modelId);
				// The filter excludes the member's own id, so re-saving the member that already
				// holds original currency passes.
				QFilter qFilter2 = new QFilter(IS_ORIGINAL_CURRENCY, "=", "1");
				QFilter qFilter3 = new QFilter("id", "!=", dot.get("id"));
				DynamicObject dynamicObject = QueryServiceHelper.queryOne("bcm_userdefinedmembertree", "id",
						new QFilter[] { qFilter1, qFilter2, qFilter3 });
				if (dynamicObject != null) {
					msg.append(ResManager.loadKDString("已有其他维度成员选择原币，不允许再选择。",
							"DimensionMemberSaveValidator_10", "fi-bcm-opplugin"));
				}
			}
		}
	}
}
