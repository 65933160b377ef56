/*
 * Saves account dimension members through the shared dimension member save flow, pointed at the
 * account entity and its tree entity. Before the transaction, each member is logged and its offset
 * flag is copied onto a separately saved account-part record. Adding a "UserdefinedRate" member
 * also creates the matching beginning-of-year member. Change-record defaults are then filled for
 * the first member only. Inside the transaction, add and edit actions sync the member's precision
 * into the account scale table by inserting, updating or deleting a row.
 */
package kd.fi.bcm.opplugin.dimension;

import java.util.Date;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.dimension.helper.SaveDimMemberHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.QFBuilder;

/**科目成员保存的操作插件*/
public class AccountMemberSaveOp extends DimensionMemberSaveOp {

	/**
	 * Number prefix of the beginning-of-year members that newFYAccount clones and creates.
	 */
	private static final String BOYUserdefinedRate = "BOYUserdefinedRate";
	private static final String UserdefinedRate = "UserdefinedRate";
	/**
	 * ACCOUNTMEMBER, SCALE and MODEL are field names in bcm_accountscale: the account number
	 * column, the scale column and the model reference. ACCOUNTSCALE is the member's own precision
	 * field.
	 */
	private static final String ACCOUNTMEMBER = "accountnumber";
	private static final String SCALE = "scale";
	private static final String ACCOUNTSCALE = "accountscale";
	private static final String MODEL = "model";

	/**
	 * Loaded from resources on each call; newFYAccount appends seq to this name.
	 */
	private static String getUserdefinedRateName(){
		return ResManager.loadKDString("年初自定义汇率", "AccountMemberSaveOp_0",
				"fi-bcm-opplugin");
	}


	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		// Does not call super, so this validator is the only one added here.
		e.addValidator(new AccountMemberSaveValidator());
	}

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
	}

	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		super.beforeExecuteOperationTransaction(e);
		DynamicObject[] dys = e.getDataEntities();
		for(DynamicObject dy:dys){
			SaveDimMemberHelper.saveLog(dy);
			// When the member already references a part, it is reloaded by id, so the flag is set
			// on the stored record; otherwise a new part is created.
			DynamicObject part = dy.getDynamicObject("accountpart");
			if (part == null) {
				part = BusinessDataServiceHelper.newDynamicObject("bcm_structofaccountp");
			} else {
				part = BusinessDataServiceHelper.loadSingle(part.getLong("id"),part.getDynamicObjectType());
			}
			part.set("isaccountoffset", dy.getBoolean("isaccountoffset"));
			// The id is read from the object the save returns, which also covers a part that was
			// only just created.
			part = (DynamicObject) SaveServiceHelper.save(part.getDataEntityType(), new DynamicObject[] { part })[0];
			dy.set("accountpart",part.get("id"));
			String number = dy.getString("number");
			String actionName = dy.getString("addtext");
			// Adding a level or child whose number is "UserdefinedRate" with an optional numeric
			// suffix also creates a matching beginning-of-year member. The suffix gives seq:
			// "UserdefinedRate3" gives 3, no suffix gives 2.
			if (number.matches(UserdefinedRate + "\\d*") && ("baritemaddlevel".equals(actionName) || "baritemaddsub".equals(actionName))) {
				String replace = number.replace(UserdefinedRate, "");
				int seq = 2;
				if (StringUtils.isNotEmpty(replace))
					seq = Integer.parseInt(replace);
				newFYAccount(seq,dy);
				// The member being added moves one place later in order, matching the shift
				// newFYAccount gives to saved siblings after the source member.
				dy.set("dseq",dy.getInt("dseq") + 1);
			}
		}
		// Change records are filled only for the first member of the batch.
		saveModifyInfo(dys[0]);
	}

	/**
	 * Clones the previous beginning-of-year member as a template. Example: seq 3 copies
	 * BOYUserdefinedRate2 into BOYUserdefinedRate3, and seq 1 copies the unnumbered
	 * BOYUserdefinedRate. If the source is not found in the member's model, nothing is created.
	 */
	private void newFYAccount(Integer seq, DynamicObject account){
		String number = BOYUserdefinedRate + seq;
		DynamicObject model = account.getDynamicObject("model");
		String _number = seq==1?BOYUserdefinedRate:BOYUserdefinedRate+(seq-1);
		QFilter filter = QFilter.of("model = ? and number = ?", model.getLong("id"),_number);
		// This query fetches only the id; the full member is loaded next so it can be cloned.
		DynamicObject sourceAccount = BusinessDataServiceHelper.loadSingle("bcm_accountmembertree", "id", filter.toArray());
		if(sourceAccount!=null){
			DynamicObject loadSingle = BusinessDataServiceHelper.loadSingle(sourceAccount.get("id"), "bcm_accountmembertree");
			CloneUtils cloneUtils = new CloneUtils(true,true);
			// The clone keeps the source's other values. Everything that must differ is
			// overwritten below: number, name, ids, audit fields, system flag, order and path.
			DynamicObject newdy = (DynamicObject) cloneUtils.clone(loadSingle.getDataEntityType(),loadSingle);
			newdy.set("number",number);

			String name = getUserdefinedRateName()+seq;
			newdy.set("name", name);
			newdy.set("id", GlobalIdUtil.genGlobalLongId());
			newdy.set("creator",RequestContext.get().getUserId());
			newdy.set("createtime",new Date());
			newdy.set("modifier",RequestContext.get().getUserId());
			newdy.set("modifytime",new Date());
			newdy.set("issysmember",Boolean.FALSE);
			// The new member sits right after its source under the same parent. Longnumber and
			// fullname extend the parent's values with "!" and "." separators; for example, parent
			// longnumber "P" gives "P!BOYUserdefinedRate3".
			newdy.set("dseq",loadSingle.getInt("dseq")+1);
			newdy.set("longnumber",loadSingle.getDynamicObject("parent").getString("longnumber")+"!"+number);
			newdy.set("fullname",loadSingle.getDynamicObject("parent").getString("fullname")+"."+name);
			newdy.set("simplename",name);
			newdy.set("parent_id",loadSingle.getDynamicObject("parent").getPkValue());
			SysDimensionEnum dimension = SysDimensionEnum.Account;
			String memberModel = dimension.getMemberMemberModel();
			// A fresh record of the account member model is created next to the tree node, copying
			// its model, dimension, number and names, and is attached as the node's member.
			DynamicObject memberDyn = BusinessDataServiceHelper.newDynamicObject(memberModel);
			memberDyn.set("id", GlobalIdUtil.genGlobalLongId());
			memberDyn.set("model", newdy.get("model"));
			memberDyn.set("dimension", newdy.get("dimension"));
			memberDyn.set("number", newdy.get("number"));
			memberDyn.set("name", newdy.get("name"));
			memberDyn.set("simplename",newdy.get("simplename"));
			newdy.set("member", memberDyn);

			// Siblings under the same parent that come after the source each move one place later
			// to free the slot. With source dseq 4, siblings at 5 and 6 become 6 and 7, and the
			// new member takes 5.
			QFilter qf1 = new QFilter("dseq", ">", loadSingle.getInt("dseq"));
			QFilter _filter = new QFilter("parent", "=", loadSingle.getDynamicObject("parent").getPkValue());
			QFilter[] filters = {qf1, _filter};
			DynamicObject[] dcs = BusinessDataServiceHelper.load("bcm_accountmembertree", "id,dseq", filters,"dseq desc");
			if (dcs.length > 0) {
				Stream.of(dcs).forEach(v -> {
					v.set("dseq", v.getInt("dseq") + 1);
				});
			}
			// This runs in its own new transaction. Any exception marks it for rollback and is
			// rethrown, so the outer save fails too.
			try (TXHandle th = TX.requiresNew()) {
				try {
					if (dcs.length > 0) {
						SaveServiceHelper.save(dcs);
					}
					SaveServiceHelper.save(new DynamicObject[]{newdy});
					SaveServiceHelper.save(new DynamicObject[]{memberDyn});
					// Also creates the member in the OLAP model under the parent's number, inside
					// the same new transaction.
					OlapServiceHelper.createMember(model.getString("number"), newdy.getDynamicObject("dimension").getString("number"),number, 5,loadSingle.getDynamicObject("parent").getString("number"));
				} catch (Exception ex) {
					th.markRollback();
					throw ex;
				}
			}
		}
	}

	/**
	 * Stamps the current user and time on the member's change records. The modifier is built from
	 * the request context's user id and name rather than loaded.
	 */
	private void saveModifyInfo(DynamicObject entityData) {
		DynamicObject model = entityData.getDynamicObject("model");
		long modelid = model.getLong("id");
		DynamicObject modifier = BusinessDataServiceHelper.newDynamicObject("bos_user");
		modifier.set("id", RequestContext.get().getUserId());
		modifier.set("name", RequestContext.get().getUserName());
		Date nowDate = TimeServiceHelper.now();

		DynamicObjectCollection bizChangerds = entityData.getDynamicObjectCollection("bizchangerds");

		// An empty change list gets one default row that takes effect now.
		if(bizChangerds.size() < 1){
			DynamicObject defaultBiz = bizChangerds.addNew();
			defaultBiz.set("bizeffdate", nowDate);
			defaultBiz.set("bizmodifier", modifier);
			defaultBiz.set("bizmodifytime", nowDate);
			defaultBiz.set("modelid", modelid);
		}

		// Rows without a modifier are filled in; rows that already have one keep it.
		for (int i = bizChangerds.size()-1; i >= 0 ; i--) {
			DynamicObject bizData = bizChangerds.get(i);
			if(StringUtils.isEmpty(bizData.getString("bizmodifier"))){
				bizData.set("bizmodifier", modifier);
				bizData.set("bizmodifytime", nowDate);
				bizData.set("modelid", modelid);
			}
		}

	}

	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		super.afterExecuteOperationTransaction(e);
	}

	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		super.endOperationTransaction(e);
	}

	@Override
	public String getModelType() {
		return "bcm_accountmember";
	}

	@Override
	public String getTreeModelType() {
		return "bcm_accountmembertree";
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
		DynamicObject[] dataEntities = e.getDataEntities();
		for (DynamicObject data : dataEntities) {
			String actionName = data.getString("addtext");
			// Only add-level, add-child and edit actions touch the scale table; other actions
			// leave it alone.
			if ("baritemaddlevel".equals(actionName) || "baritemaddsub".equals(actionName)||"edit".equals(actionName)) {
				this.saveCurrencyScale(data);
			}
		}
	}

	/**
	 * 按科目的精度设置新增、更新或删除科目精度记录
	 */
	private void saveCurrencyScale(DynamicObject account) {
		String selectFields = ACCOUNTMEMBER+","+SCALE;
		QFBuilder qfBuilder = new QFBuilder();
		// The existing scale row is matched by model id and account number.
		qfBuilder.add(new QFilter(MODEL,"=",account.getLong(MODEL + ".id")));
		qfBuilder.add(new QFilter(ACCOUNTMEMBER,"=",account.getString("number")));
		DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("bcm_accountscale",selectFields,qfBuilder.toArray());
		// Four cases: no row and a scale set inserts a row; a row and a scale set updates it; a
		// row and no scale deletes it; no row and no scale does nothing. "Set" means the precision
		// field reads as a non-null string.
		if (dynamicObject == null && account.getString(ACCOUNTSCALE)!=null){
			DynamicObject newDynamicObject = BusinessDataServiceHelper.newDynamicObject("bcm_accountscale");
			newDynamicObject.set(MODEL,account.getLong(MODEL + ".id"));
			newDynamicObject.set(ACCOUNTMEMBER,account.getString("number"));
			newDynamicObject.set(SCALE,account.getInt(ACCOUNTSCALE));
			SaveServiceHelper.save(new DynamicObject[]{newDynamicObject});
		}else if(dynamicObject != null && account.getString(ACCOUNTSCALE)!=null){
			dynamicObject.set(SCALE,account.getInt(ACCOUNTSCALE));
			SaveServiceHelper.update(dynamicObject);
		}else if(dynamicObject != null && account.getString(ACCOUNTSCALE)==null){
			QFBuilder deletefilter = new QFBuilder();
			deletefilter.add(new QFilter(MODEL,"=",account.getLong(MODEL + ".id")));
			// Deletes by model and by the stored account number, which equals the member's number
			// because the lookup matched on it.
			deletefilter.add(new QFilter(ACCOUNTMEMBER,"=",dynamicObject.getString(ACCOUNTMEMBER)));
			DeleteServiceHelper.delete("bcm_accountscale",deletefilter.toArray());
		}
	}

}
