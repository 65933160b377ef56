/*
 * Checks and saves a custom dimension of a consolidation model, then spreads the new dimension
 * into the model's other business data. A nested validator checks codes, names, extended attribute
 * codes and the one allowed staged dimension before the save. beginOperationTransaction decides
 * from the database whether the first entity is new or edited. For a new dimension it generates
 * one member id and writes it into check, intra-check, elimination and linkage data. It then
 * creates the root and "None" members. For an edit it renames the root member and refreshes OLAP
 * and caches. afterExecuteOperationTransaction reads the two flags set earlier, so it depends on
 * beginOperationTransaction running first on the same instance.
 */
package kd.fi.bcm.opplugin.dimension;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.mq.consumer.MQMessagePublisherServiceHelper;
import kd.fi.bcm.business.olap.dynamic.DynamicOlapHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.util.DimMemberSortUtil;
import kd.fi.bcm.common.CheckConstant;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.enums.AggOprtEnum;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.opplugin.AbstractBcmBaseOpServicePlugin;

public class CreateDimensionOp extends AbstractBcmBaseOpServicePlugin {

	/**
	 * Set in beginOperationTransaction to whether a bcm_dimension row with the first entity's id
	 * already exists. afterExecuteOperationTransaction reads it to decide whether to stamp the
	 * change time.
	 */
	private boolean isEdit = false;
	/**
	 * True for a new dimension, or when the stored isexcdycompute value differs from the incoming
	 * one. Only then does afterExecuteOperationTransaction set or unset the dynamic dimension in
	 * OLAP.
	 */
	private boolean isDynamicCacPropChanged = false;
	/**
	 * Digits passed to startsWithAny, so that a number or short number whose first character is a
	 * digit is rejected.
	 */
	private static final String[] num = new String[]{"1", "2", "3", "4", "5", "6", "7", "8","9","0"};
	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		e.addValidator(new DimensionSubmitValidator());
	}


	/**
	 * Checks each entity in order against a fixed sequence of rules. Every failure adds one
	 * message and returns from validate, so entities after the first failing one are not checked
	 * in this pass.
	 */
	static class DimensionSubmitValidator extends AbstractValidator {

		@Override
		public void validate() {
			for(ExtendedDataEntity dataEntity : getDataEntities()){
				DynamicObject dynamicObject = dataEntity.getDataEntity();
				// String.valueOf turns a null field into the text "null", which passes the
				// emptiness checks below and is then judged by the format rules.
				String newnumber= String.valueOf(dynamicObject.get("number"));
				String newname= String.valueOf(dynamicObject.get("name"));
				String shortnumber= String.valueOf(dynamicObject.get("shortnumber"));
				long mid=dynamicObject.getLong("model.id");
				Long dimId=dynamicObject.getLong("id");
				String membermodel=String.valueOf(dynamicObject.get("membermodel"));

				// Each value is trimmed before the emptiness test, so a value of only spaces
				// counts as empty. Number, name and short number are tested in that order, and
				// only the first missing one is reported.
				if(StringUtils.isEmpty(newnumber.trim())){
					addErrorMessage(dataEntity, ResManager.loadKDString("编码不能为空。","CreateDimensionOp_0","fi-bcm-opplugin", new Object[0]));
					return;
				}else if(StringUtils.isEmpty(newname.trim())){
					addErrorMessage(dataEntity,ResManager.loadKDString("名称不能为空。","CreateDimensionOp_1","fi-bcm-opplugin", new Object[0]));
					return;
				}else if (StringUtils.isEmpty(shortnumber.trim())) {
					addErrorMessage(dataEntity,ResManager.loadKDString("简码不能为空。","CreateDimensionOp_2","fi-bcm-opplugin", new Object[0]));
					return;
				}else if("xdm".equalsIgnoreCase(newnumber)){
					addErrorMessage(dataEntity,String.format(ResManager.loadKDString("自定义维度编码不允许创建为“%s”。","CreateDimensionOp_12","fi-bcm-opplugin", new Object[0]),newnumber));
					return;
				}
				if("xdm".equalsIgnoreCase(shortnumber)){
					addErrorMessage(dataEntity,String.format(ResManager.loadKDString("自定义维度简码不允许创建为“%s”。","CreateDimensionOp_13","fi-bcm-opplugin", new Object[0]),shortnumber));
					return;
				}

				//判断自定义维度编码与新增扩展维度的编码是否一致
				QFilter qFilter = new QFilter("model", "=", mid);
				// Extended members are only read when the model has bcm_dimension_ext rows. The
				// comparison with their numbers is case-sensitive.
				if(QueryServiceHelper.exists("bcm_dimension_ext",qFilter.toArray())){
					DynamicObjectCollection extMi = QueryServiceHelper.query("bcm_structofextend", "number", qFilter.toArray());
					boolean flag = extMi.stream().anyMatch(x -> newnumber.equals(x.getString("number")));
					if(flag){
						addErrorMessage(dataEntity,ResManager.loadKDString("自定义维度编码与拓展维成员编码重复，请重新输入。","CreateDimensionOp_14","fi-bcm-opplugin", new Object[0]));
						return;
					}

				}

				// Accepts one or more ASCII letters or digits only, so underscores, dots, hyphens
				// and non-ASCII characters all fail.
				String regEx="^(?!_)[a-zA-Z0-9]+$";
				Pattern pattern = Pattern.compile(regEx);
				Matcher matcher = pattern.matcher(newnumber);
				Matcher matcher2 = pattern.matcher(shortnumber);
				// Examples: "1Cust" fails the leading-digit test, and "Cu_st" fails the pattern.
				// Either code failing gives the same message.
				if (StringUtils.startsWithAny(newnumber, num)||StringUtils.startsWithAny(shortnumber, num)||!matcher.matches()||!matcher2.matches()) {
					addErrorMessage(dataEntity,ResManager.loadKDString("维度编码和简码只可包含半角数字和半角字母，不可以数字开头，请修改后重试。","CreateDimensionOp_3","fi-bcm-opplugin", new Object[0]));
					return;
				} else if (newnumber.contains(".") || shortnumber.contains(".")) {
					addErrorMessage(dataEntity,ResManager.loadKDString("维度编码和简码只可包含半角数字和半角字母，不可以数字开头，请修改后重试。","CreateDimensionOp_3","fi-bcm-opplugin", new Object[0]));
					return;
				} else {
					//校验自定义扩展属性编码的格式及是否重复
					DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity");
					StringBuilder sb = new StringBuilder();
					List<String> entryNumbers = new ArrayList<>(10);
					List<String> entryRepeatNums = new ArrayList<>(10);
					if (entryentity.size() > 0) {
						Pattern patternCus = Pattern.compile("^(?!_)[-a-zA-Z0-9_.]+$");
						for (DynamicObject entryDy : entryentity) {
							String entrynumber = entryDy.getString("entrynumber");
							Matcher matcherCus = patternCus.matcher(entrynumber);
							if (!matcherCus.matches() || entrynumber.contains("..") || entrynumber.startsWith(".") || entrynumber.startsWith("-")) {
								sb.append(entrynumber).append(",");
							}
							// Duplicate detection here is case-sensitive. Every repeat after the
							// first occurrence is recorded, so codes "a","a","a" report "a,a".
							if (entryNumbers.contains(entrynumber)) {
								//将重复的编码存起来
								entryRepeatNums.add(entrynumber);
								continue;
							}
							entryNumbers.add(entrynumber);
						}
					}
					if (sb.length() > 0) {
						String msg = sb.substring(0, sb.length() - 1);
						addErrorMessage(dataEntity,String.format(ResManager.loadKDString("自定义扩展属性【%s】的编码不可包含半角数字、半角字母、半角小数点、半角横线和半角下划线以外的字符，不可以半角小数点、半角横线和半角下划线开头，小数点之间必须有其他字符，请修改后重试。", "CreateDimensionOp_17", "fi-bcm-opplugin", new Object[0]),msg));
						return;
					}
					// Format errors win over duplicates. Only one of the two messages is shown for
					// an entity.
					if (entryRepeatNums.size() > 0) {
						addErrorMessage(dataEntity,String.format(ResManager.loadKDString( "自定义扩展属性编码【%s】重复", "CreateDimensionOp_18", "fi-bcm-opplugin", new Object[0]), String.join(",", entryRepeatNums)));
						return;
					}

					long dimid = dynamicObject.getLong("id");
					// A local that shadows the field. The existence of a stored dimension with
					// this id decides between the create and edit rule sets.
					boolean isEdit = QueryServiceHelper.exists("bcm_dimension", dimid);
					if (!isEdit) {
						//判断编码和简码在当前体系中不能重复
						if (checkNumAndShortNum(newnumber,mid)) {
							addErrorMessage(dataEntity,ResManager.loadKDString("当前体系已存在相同简码或编码，请重新输入。","CreateDimensionOp_4","fi-bcm-opplugin", new Object[0]));
							return;
						}
						if (checkName(newname,mid)) {
							addErrorMessage(dataEntity,ResManager.loadKDString("该“名称”在当前体系已存在。","CreateDimensionOp_5","fi-bcm-opplugin", new Object[0]));
							return;
						}
						if (checkNumAndShortNum(shortnumber,mid)) {
							addErrorMessage(dataEntity,ResManager.loadKDString("当前体系已存在相同简码或编码，请重新输入。","CreateDimensionOp_6","fi-bcm-opplugin", new Object[0]));
							return;
						}
						//判断新增的编码是否是预置维度的编码
						if(!DimTypesEnum.VERSION.getNumber().equalsIgnoreCase(newnumber)&&DimTypesEnum.include(newnumber)){
							addErrorMessage(dataEntity,ResManager.loadKDString("不能新增预置维度。","CreateDimensionOp_7","fi-bcm-opplugin", new Object[0]));
							return;
						}
					} else {
						// On edit, the name must be unique among the model's other dimensions, so
						// the row's own id is excluded from the search.
						Long id = dynamicObject.getLong("id");
						String selectFields = "name";
						QFilter fmodelid = new QFilter("name", "=", newname);
						QFilter fmodelid2 = new QFilter("model", "=", mid);
						QFilter fmodelid3 = new QFilter("id", "!=", id);
						QFilter[] filters = new QFilter[]{fmodelid, fmodelid2,fmodelid3};
						DynamicObjectCollection dcs=QueryServiceHelper.query("DimMetaUtil", "bcm_dimension",
								selectFields, filters, null);
						boolean result=false;
						if(dcs !=null && dcs.size()>0){
							result=true;
						}
						if (result) {
							addErrorMessage(dataEntity,ResManager.loadKDString("该“名称”在当前体系已存在。","CreateDimensionOp_5","fi-bcm-opplugin", new Object[0]));
							return;
						}
						// The name must also not be used by another member of this dimension, as
						// judged by checkNameInMember.
						if(checkNameInMember(newname, membermodel,dimId,newnumber)){
							addErrorMessage(dataEntity,ResManager.loadKDString("该\"名称\"在当前维度的成员中已存在。","CreateDimensionOp_8","fi-bcm-opplugin", new Object[0]));
							return;
						}
					}
					// 判断自定义扩展属性编码是否重复
					DynamicObjectCollection entryentitys = dynamicObject.getDynamicObjectCollection("entryentity");
					// Rows with a non-zero id are already stored. A new row (id 0) whose code
					// matches a stored one, ignoring case, is refused with its seq. For example, a
					// stored "Abc" blocks a new "abc".
					List<String> entryNums = entryentitys.stream().filter(x -> x.getLong("id") != 0).map(y -> y.getString("entrynumber").toLowerCase(Locale.ENGLISH)).collect(Collectors.toList());
					for (DynamicObject entry : entryentitys) {
						String entrynumber = entry.getString("entrynumber");
						if(entry.getLong("id") == 0 && entryNums.contains(entrynumber.toLowerCase(Locale.ENGLISH))){
							String seq = entry.getString("seq");
							addErrorMessage(dataEntity,String.format(ResManager.loadKDString("序号为【%1$s】自定义扩展属性编码【%2$s】已存在，请修改后再次保存","CreateDimensionOp_16","fi-bcm-opplugin",new Object[0]),seq,entrynumber));
								return;
						}
					}
					// 判断是否是分段维度
					QFilter filter = new QFilter("model", "=", mid);
					filter.and("isstage", "=", true);
					DynamicObject dimension = QueryServiceHelper.queryOne("bcm_dimension", "number", filter.toArray());
					if(dimension != null && !dimension.getString("number").equals(newnumber) && dynamicObject.getBoolean("isstage")){
						addErrorMessage(dataEntity,String.format(ResManager.loadKDString("维度【%1$s】已是分段维度，不能重复设置。","CreateDimensionOp_19","fi-bcm-opplugin",new Object[0]),dimension.getString("number")));
						return;
					}
				}
			}
		}

		@SuppressWarnings("deprecation")
		public boolean checkNameInMember(String name,String membermodel,Long dimId,String number) {
			boolean is=false;
			String selectFields1 = "id";
			QFilter fmodelid1 = new QFilter("dimension", "=", dimId);
			QFilter fmodelid2 = new QFilter("number", "=", number);
			QFilter[] filters1 = new QFilter[]{fmodelid1, fmodelid2};
			DynamicObject doc=QueryServiceHelper.queryOne( membermodel,selectFields1,
				filters1);
			// Finds the id of the member that carries the dimension's own number, so it can be
			// excluded from the name search below. If no such member exists, none is excluded.
			Long id=doc == null ? 0L : doc.getLong("id");

			selectFields1 = "id";
			QFilter fmodelid = new QFilter("name", "=", name);
			fmodelid2 = new QFilter("dimension", "=", dimId);
			// When no member matched the dimension number, the id is 0, so the filter excludes no
			// real row.
			QFilter	fmodelid3 = new QFilter("id", "!=", id);
			QFilter[] filters = new QFilter[]{fmodelid, fmodelid2,fmodelid3};

			DynamicObjectCollection dcs=QueryServiceHelper.query("DimMetaUtil", membermodel,
					selectFields1, filters, null);
			if(dcs !=null && dcs.size()>0){
				is=true;
			}
			return is;
		}

		public boolean checkName(String name,long modelid) {
			return checkInfoInModel("name","name", name, "bcm_dimension",modelid);
		}




		/**
		 * Shared exact-match lookup: true when any row of form in the model has field filter equal
		 * to filvalue. selectField only controls which column is read.
		 */
		public boolean checkInfoInModel(String selectField, String filter, String filvalue, String form,long modelid) {


			QFilter fmodelid = new QFilter(filter, "=", filvalue);
			QFilter fmodelid2 = new QFilter("model", "=", modelid);
			QFilter[] filters = new QFilter[]{fmodelid, fmodelid2};
			DynamicObjectCollection dcs = QueryServiceHelper.query("DimMetaUtil", form,
					selectField, filters, null);
			boolean result=false;
			if(dcs !=null && dcs.size()>0){
				result=true;
			}
			return result;
		}

		/**
		 * Compares the candidate code, ignoring case, with both number and shortnumber of every
		 * dimension of the model plus one extension row. For example, "cust" collides with an
		 * existing short number "CUST".
		 */
		public boolean checkNumAndShortNum(String newnumber,long modelid){
			QFilter qf = new QFilter("model", "=", modelid);
			QFilter[] qfs = {qf};

			DynamicObjectCollection dcs = QueryServiceHelper.query("bcm_dimension", "number,shortnumber", qfs);
			// queryOne yields a single extension row, so only that row's codes join the comparison
			// list.
			DynamicObject dcsExt = QueryServiceHelper.queryOne("bcm_dimension_ext", "number,shortnumber", qfs);
			if(dcsExt!=null){
				dcs.add(dcsExt);
			}
			if (dcs!=null && dcs.size() != 0) {
				for (DynamicObject obj : dcs) {
					String number = obj.getString("number");
					String shortnumber = obj.getString("shortnumber");
					if(newnumber.equalsIgnoreCase(number)||newnumber.equalsIgnoreCase(shortnumber)){
						return true;
					}
				}
			}
			return false;
		}
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		// Only the first data entity is handled here and in afterExecuteOperationTransaction.
		long dimId = e.getDataEntities()[0].getLong("id");
		String dimName= e.getDataEntities()[0].getString("name");
		DynamicObject existingBill = QueryServiceHelper.queryOne("bcm_dimension", "isexcdycompute", new QFilter("id", "=", dimId).toArray());
		isEdit = Objects.nonNull(existingBill);
		// Short-circuit evaluation means existingBill is only read when it is non-null, that is,
		// for an edit.
		isDynamicCacPropChanged = !isEdit
				|| existingBill.getBoolean("isexcdycompute") != e.getDataEntities()[0].getBoolean("isexcdycompute");
		// 新增维度 首先为各个业务补充各自逻辑
		long modelId = e.getDataEntities()[0].getDynamicObject("model").getLong("id");
		String modelNum = e.getDataEntities()[0].getDynamicObject("model").getString("number");
		String newnumber=e.getDataEntities()[0].getString("number");
		OrmLocaleValue newname = (OrmLocaleValue) e.getDataEntities()[0].get("name");
		String shortnumber=e.getDataEntities()[0].getString("shortnumber");
		String fieldmapped = e.getDataEntities()[0].getString("fieldmapped");
		String storetype = e.getDataEntities()[0].getString("storagetype");
		String membermodel = e.getDataEntities()[0].getString("membermodel");

		if(!isEdit){
			// This one id is written into every template, record and mapping below, and becomes
			// the id of the "None" tree row in preSetUserDefine. That way, all those references
			// point at the same member.
			long memberId = GlobalIdUtil.genGlobalLongId();
			DimensionServiceHelper.afterCreateDim(modelId, dimId, memberId, true);
			// (业务) 增加预设维度字段
			addDefineDimForCheck(modelId, e.getDataEntities()[0], memberId, fieldmapped);

			addDefineDimForIntraCheck(modelId, memberId, fieldmapped);

			addDefineDimForInvelim(modelId, memberId, fieldmapped);

			addDefineDimForInvSheetElim(modelId, memberId, fieldmapped);
			// (业务) 联动映射
			addLinkageMapping(modelId, memberId, fieldmapped, dimName, newname.getLocaleValue());
			// (公式) 增加不区分公式
			DimensionServiceHelper.addChkFormula(modelId,shortnumber,shortnumber+"None");
			DimensionServiceHelper.addInvFormula(modelId, shortnumber,shortnumber+"None");
			// (业务) 调整分录补充新维度
			AdjustmentServiceHelper.updateAdjust2AddDim(modelId,dimId,fieldmapped,memberId,membermodel);
			// 预置维度根成员和不区分成员
			preSetUserDefine(modelId, dimId,newname,newnumber,shortnumber,modelNum,storetype,memberId);
		}else {
			//将维度根成员的名称和storagetype更新为当前维度的值
			QFilter fmodelid = new QFilter("dimension", "=", QueryDimensionServiceHelper.getDimIdByNumber(newnumber,String.valueOf(modelId)));
			QFilter	fmodelid2 = new QFilter("level", "=", 1);
			QFilter[] filters = new QFilter[]{fmodelid, fmodelid2};
			DynamicObjectCollection dcs=QueryServiceHelper.query("DimMetaUtil", membermodel,
					"id", filters, null);
			String id="";
			if(dcs !=null && dcs.size()>0){
				id= String.valueOf(dcs.get(0).get("id"));
			}
			// The empty object is only built to obtain the member entity type needed by
			// loadSingle.
			DynamicObject emptyMember= BusinessDataServiceHelper.newDynamicObject(membermodel);
			DynamicObject rootMember=BusinessDataServiceHelper.loadSingle(id, emptyMember.getDynamicObjectType());
			rootMember.set("name",newname);
			rootMember.set("storagetype",storetype);
			rootMember.set("modifytime", TimeServiceHelper.now());
			rootMember.set("modifier", RequestContext.get().getUserId());
			SaveServiceHelper.save(new DynamicObject[] {rootMember});
			//更新Hyperolap
			OlapServiceHelper.alterMemberStorageType(modelNum,newnumber,newnumber,storetype);
			MQMessagePublisherServiceHelper.publishClearDimMemberCache(modelNum,membermodel);
			GlobalCacheServiceHelper.getCommonCache().invalidateByKey("getDimensionDynById-"+dimId);
		}
	}

	/**
	 * 动态计算属性变化时同步多维库的动态维度设置，新增维度时更新维度变更时间
	 *
	 * @param e
	 */
	@Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		// Relies on isEdit and isDynamicCacPropChanged having been set by
		// beginOperationTransaction for this same entity.
		DynamicObject dataEntity = e.getDataEntities()[0];
		long modelId = dataEntity.getDynamicObject("model").getLong("id");
		long dimId = dataEntity.getLong("id");
		if(isDynamicCacPropChanged){
			String modelNumber = e.getDataEntities()[0].getDynamicObject("model").getString("number");
			// The new isexcdycompute value chooses the direction: true registers the dimension as
			// dynamic in OLAP, false removes it.
			if(e.getDataEntities()[0].getBoolean("isexcdycompute")){
				DynamicOlapHelper.setDynamicDim(modelId,modelNumber, e.getDataEntities()[0].getString("number"));
			}else {
				DynamicOlapHelper.unSetDynamicDim(modelId, modelNumber, e.getDataEntities()[0].getString("number"));
			}
		}
		if(!isEdit) {
			// Only a newly created dimension stamps its change time.
			DimMemberSortUtil.upadteDimChangeTime(modelId, 0L, dimId, "changetime");
		}
    }


	/**
	 * 为抵销模板分录补充新维度的成员
	 */
	private void addDefineDimForInvelim(long modelId, long memberId, String fieldmapped) {
		QFilter fmodelid = new QFilter("model", "=", modelId);
		DynamicObjectCollection dycoll = QueryServiceHelper.query("bcm_invelimtemplate", "id",
				new QFilter[] { fmodelid });
		List<Long> invelimtmplIds = new ArrayList<>();
		for (DynamicObject dy : dycoll) {
			invelimtmplIds.add(dy.getLong("id"));
		}
		int index = Integer.parseInt(fieldmapped.substring(3));
		// With no templates in the model, nothing is loaded or saved.
		if (invelimtmplIds.size() > 0){
			DynamicObject[] result = BusinessDataServiceHelper.load(invelimtmplIds.toArray(),
					BusinessDataServiceHelper.newDynamicObject("bcm_invelimtemplate").getDynamicObjectType());
			String key="userdefine"+index;
			for (DynamicObject obj : result) {
				DynamicObjectCollection entryColl = obj.getDynamicObjectCollection("invelimtplentry");
				for (DynamicObject entry : entryColl) {
					// Every entry of every template in the model gets the new member in its
					// userdefine slot.
					entry.set(key,memberId);
				}
			}
			SaveServiceHelper.save(result);
		}
	}


	/**
	 * Same steps as addDefineDimForInvelim, applied to bcm_invsheetttplentrys rows and their
	 * invelimtplentry collection.
	 */
	private void addDefineDimForInvSheetElim(long modelId, long memberId, String fieldmapped) {
		QFilter fmodelid = new QFilter("model", "=", modelId);
		DynamicObjectCollection dycoll = QueryServiceHelper.query("bcm_invsheetttplentrys", "id",
				new QFilter[] { fmodelid });
		List<Long> invelimtmplIds = new ArrayList<>();
		for (DynamicObject dy : dycoll) {
			invelimtmplIds.add(dy.getLong("id"));
		}
		int index = Integer.parseInt(fieldmapped.substring(3));
		if (invelimtmplIds.size() > 0){
			DynamicObject[] result = BusinessDataServiceHelper.load(invelimtmplIds.toArray(),
					BusinessDataServiceHelper.newDynamicObject("bcm_invsheetttplentrys").getDynamicObjectType());
			String key="userdefine"+index;
			for (DynamicObject obj : result) {
				DynamicObjectCollection entryColl = obj.getDynamicObjectCollection("invelimtplentry");
				for (DynamicObject entry : entryColl) {
					entry.set(key,memberId);
				}
			}
			SaveServiceHelper.save(result);
		}
	}

	private void addDefineDimForCheck(long modelId, DynamicObject dim, long memberId, String fieldmapped) {
		// 读取检核模板并新增新维度 value为当前维成员
		QFilter fmodelid = new QFilter("model", "=", modelId);
		DynamicObjectCollection dycoll = QueryServiceHelper.query("bcm_checktmpl", "id", new QFilter[] {fmodelid});
		List<Long> checktmplIds = new ArrayList<>();
		for (DynamicObject dy : dycoll) {
			checktmplIds.add(dy.getLong("id"));
		}
		int index = Integer.parseInt(fieldmapped.substring(3));
		if (checktmplIds.size() > 0) {
			DynamicObject[] result = BusinessDataServiceHelper.load(checktmplIds.toArray(), BusinessDataServiceHelper.newDynamicObject("bcm_checktmpl").getDynamicObjectType());
			// The lists are addressed from zero, so slot 1 maps to the first preset field name.
			// The check and elimination scopes use their own lists.
			String key = CheckConstant.PRESET_DIMFIELDS.get(index - 1);
			String elimKey = CheckConstant.PRESET_ELIM_DIMFIELDS.get(index - 1);
			for (DynamicObject obj : result) {
				DynamicObjectCollection entryColl = obj.getDynamicObjectCollection("entryentity");
				// The scope row types are taken from the first entry, so a template without entries
				// is skipped.
				if (entryColl.isEmpty()) {
					continue;
				}
				DynamicObjectType type = entryColl.get(0).getDynamicObjectCollection("detailscope").getDynamicObjectType();
				DynamicObjectType elimType = entryColl.get(0).getDynamicObjectCollection("elimdetailscope").getDynamicObjectType();
				for (DynamicObject entry : entryColl) {
					// Each entry gets one new scope row in each collection, one for checking and
					// one for elimination.
					this.setDetailScopeByKey(memberId, false, key, dim, entry, type);
					this.setDetailScopeByKey(memberId, true, elimKey, dim, entry, elimType);
				}
			}
			SaveServiceHelper.save(result);
		}

		//更新检核记录
		DynamicObjectCollection recordColl = QueryServiceHelper.query("bcm_checkrecord", "id", new QFilter[] {fmodelid});
		List<Long> recordIds = new ArrayList<>();
		for (DynamicObject dd : recordColl) {
			recordIds.add(dd.getLong("id"));
		}

		QFilter recordFilters = new QFilter("id", "in", recordIds);
		DynamicObject[] recordObjs = BusinessDataServiceHelper.load("bcm_checkrecord",
				"id,entryentity,entryentity.entrydim1,entryentity.entrydim2,entryentity.entrydim3,entryentity.entrydim4,entryentity.entrydim5,entryentity.entrydim6", new QFilter[] {recordFilters});
		for (DynamicObject obj : recordObjs) {
			DynamicObjectCollection entryColl = obj.getDynamicObjectCollection("entryentity");
			for (DynamicObject entry : entryColl) {
				  entry.set("entrydim"+index,memberId);
			}
		}
		SaveServiceHelper.save(recordObjs);
	}

	private void addDefineDimForIntraCheck(long modelId, long memberId, String fieldmapped) {
		QFilter fmodelid = new QFilter("model", "=", modelId);
		DynamicObjectCollection dycoll = QueryServiceHelper.query("bcm_adjsetting", "id", new QFilter[] {fmodelid});
		List<Long> adjSettingIds = new ArrayList<>();
		for (DynamicObject dy : dycoll) {
			adjSettingIds.add(dy.getLong("id"));
		}
		int index = Integer.parseInt(fieldmapped.substring(3));
		if (adjSettingIds.size() > 0) {
			DynamicObject[] result = BusinessDataServiceHelper.load(adjSettingIds.toArray(), BusinessDataServiceHelper.newDynamicObject("bcm_adjsetting").getDynamicObjectType());
			String key = CheckConstant.PRESET_DIMFIELDS.get(index -1);
			for (DynamicObject obj : result) {
				DynamicObjectCollection entryColl = obj.getDynamicObjectCollection("entryentity");
				for (DynamicObject entry : entryColl) {
					// The class type names the member tree entity, and the value is memberId. The
					// new field therefore points at the "None" tree row created in
					// preSetUserDefine.
					entry.set(key+"classtype", "bcm_userdefinedmembertree");
					entry.set(key+"dyn", memberId);
				}
			}
			SaveServiceHelper.save(result);
		}
	}

    /**
     * Appends one scope row to the entry. With isElim the collection is elimdetailscope and every
     * field gets the "elim" prefix, for example elimdimension and elimsign.
     */
    private void setDetailScopeByKey(long memberId, boolean isElim, String key, DynamicObject dimension, DynamicObject entry, DynamicObjectType type) {
		String preKey = isElim?"elim":"";
		String dyCtrl = isElim?"elimdetailscope":"detailscope";
		DynamicObjectCollection coll = entry.getDynamicObjectCollection(dyCtrl);
		if(coll == null || coll.size() == 0) {
			coll = new DynamicObjectCollection();
		}
		DynamicObject dy = new DynamicObject(type);
		dy.set(preKey+"dimension", dimension);
		dy.set(preKey+"sign", key);
		dy.set(preKey+"memberid", memberId);
		// Each added row uses the scope value RangeEnum.VALUE_10.
		dy.set(preKey+"scope", RangeEnum.VALUE_10.getValue());
		coll.add(dy);
		entry.set(dyCtrl, coll);
	}


	private void addLinkageMapping(long modelId, long memberId, String fieldmapped, String dimName, String newname) {
		int index = Integer.parseInt(fieldmapped.substring(3));
		QFilter filter = new QFilter("model", "=", modelId);
		// Only the id, the slot field and dimshow are loaded, so the save writes just those
		// fields.
		DynamicObject[] linkagemappings = BusinessDataServiceHelper.load("bcm_linkagemapping", "id, entryentity.userdefined"+index+", entryentity.dimshow", new QFilter[] {filter});
		for(int i = 0; i < linkagemappings.length; i++) {
			DynamicObjectCollection dycol = linkagemappings[i].getDynamicObjectCollection("entryentity");
			dycol.forEach(dy -> {
				dy.set("userdefined"+index, memberId);
				String dimshow = dy.getString("dimshow");
				// Appends a bracketed note to the display text. For example, dimName "Cust" and
				// newname "Customer" add "【Cust！" followed by the CreateDimensionOp_15 text, then
				// "Customer】 ".
				dy.set("dimshow",dimshow.concat("【").concat(dimName)
						.concat("！").concat(ResManager.loadKDString( "不区分", "CreateDimensionOp_15","fi-bcm-opplugin", new Object[0])).concat(newname).concat("】 "));
			});
		}
		SaveServiceHelper.save(linkagemappings);
	}

	/**
	 * Writes four rows in order: root member, root tree node, "None" member, and "None" tree node
	 * under the root. It then creates the OLAP dimension schemes and the root member. The model
	 * and dimension objects carry only their ids and serve as references.
	 */
	private void preSetUserDefine(long modelId, long dimId, OrmLocaleValue name, String number, String shortNumber, String modelNum, String storetype, long memberId) {
		DynamicObject model = BusinessDataServiceHelper.newDynamicObject("bcm_model");
		DimensionServiceHelper.initDimensionDyObject(model);
		model.set("id", modelId);
		DynamicObject dimension = BusinessDataServiceHelper.newDynamicObject("bcm_dimension");
		DimensionServiceHelper.initDimensionDyObject(dimension);
		dimension.set("model", model);
		dimension.set("id", dimId);
		//  write bcm_userdefinedmember 父
		DynamicObject entity = BusinessDataServiceHelper.newDynamicObject("bcm_userdefinedmember");
		DimensionServiceHelper.initDimensionDyObjectWithOrg(entity);
		entity.set("number", number);
		entity.set("name", name);
		entity.set("model", model);
		entity.set("dimension", dimension);
		BusinessDataWriter.save(entity.getDynamicObjectType(), new Object[]{entity});
		//  write bcm_userdefinedmembertree 父
		DynamicObject entityTree = BusinessDataServiceHelper.newDynamicObject("bcm_userdefinedmembertree");
		DimensionServiceHelper.initDimensionDyObject(entityTree);
		entityTree.set("model", model);
		entityTree.set("dimension", dimension);
		entityTree.set("level", 1);
		entityTree.set("member", entity);
		entityTree.set("storagetype", storetype);
		entityTree.set("isleaf", false);
		entityTree.set("longnumber", number);
		entityTree.set("number", number);
		entityTree.set("name", name);
		entityTree.set("issysmember", 1);
		entityTree.set("dseq", 1);
		entityTree.set("datatype", DataTypeEnum.DEFAULT.index);
		BusinessDataWriter.save(entityTree.getDynamicObjectType(), new Object[]{entityTree});
		// write bcm_userdefinedmember 子
		DynamicObject none = BusinessDataServiceHelper.newDynamicObject("bcm_userdefinedmember");
		DimensionServiceHelper.initDimensionDyObjectWithOrg(none);
		none.set("number", shortNumber + "None");
		// The localized template gets the dimension name filled in for zh_CN, zh_TW and en_US.
		// Other languages keep the template text unchanged.
		LocaleString nameLs = ResManager.getLocaleString("不区分%s", "CreateDimensionOp_9","fi-bcm-opplugin");
		Iterator<String> iterator = nameLs.keySet().iterator();
		while (iterator.hasNext()){
			String next = iterator.next();
			if (Lang.zh_CN.toString().equalsIgnoreCase(next) || Lang.zh_TW.toString().equalsIgnoreCase(next) || Lang.en_US.toString().equalsIgnoreCase(next)){
				nameLs.put(next, String.format(nameLs.get(next),name.get(next)));
			}
		}
		none.set("name", nameLs);
		none.set("model", model);
		none.set("dimension", dimension);
		BusinessDataWriter.save(none.getDynamicObjectType(), new Object[]{none});
		//  write bcm_userdefinedmembertree 子
		DynamicObject noneTree = BusinessDataServiceHelper.newDynamicObject("bcm_userdefinedmembertree");
		DimensionServiceHelper.initDimensionDyObject(noneTree);
		noneTree.set("model", model);
		noneTree.set("dimension", dimension);
		noneTree.set("level", 2);
		noneTree.set("member", none);
		noneTree.set("parent", entityTree);
		// The "None" member is an unshared leaf at level 2 with additive aggregation, under the
		// root tree node built above.
		noneTree.set("storagetype", StorageTypeEnum.UNSHARE.index);
		noneTree.set("datatype", DataTypeEnum.DEFAULT.index);
		noneTree.set("aggoprt", AggOprtEnum.ADD.getSign());
		noneTree.set("isleaf", true);
		noneTree.set("longnumber", number + '!' +shortNumber + "None");
		noneTree.set("number", shortNumber + "None");
		noneTree.set("name", nameLs);
		noneTree.set("issysmember", 1);
		noneTree.set("dseq", 1);
		// Fixing the id to memberId makes the references written earlier by
		// beginOperationTransaction resolve to this row.
		noneTree.set("id",memberId);
		BusinessDataWriter.save(noneTree.getDynamicObjectType(), new Object[]{noneTree});
		// The OLAP side is created only after all four member rows are written.
		OlapServiceHelper.createDimensionSchemes(modelNum, number,shortNumber);
		OlapServiceHelper.createMember(modelNum, number,number);
	}

}
