/*
 * Saves an entity dimension member and carries the change into the records and OLAP cube members
 * that depend on it. EntityMemberSaveValidator is added as a validator, a log is written before
 * the transaction, and inside the transaction beginOperationTransaction runs a fixed sequence:
 * extension part row, change-record dates and modifiers, descendant rows, currency and process
 * members, OLAP entity members, the company member, then intercompany members and tags. Only the
 * first data entity of each event is handled. The intercompany helpers keep each entity's rows
 * under the ICEntity node when inner and the ICOEntity node when outer, creating, sharing, moving
 * or deleting them as the two flags change.
 */
package kd.fi.bcm.opplugin.dimension;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.olap.dataSources.AggFactorMetadataItem;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.dimension.helper.MemberServiceHelper;
import kd.fi.bcm.business.dimension.helper.OlapPresetHelper;
import kd.fi.bcm.business.dimension.helper.SaveDimMemberHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.ICVersionServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.serviceHelper.SlowEvolvingServiceHelper;
import kd.fi.bcm.business.util.OlapUtils;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.cache.localcache.SyncCacheUtil;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.spread.common.util.DateTimeUtils;

public class EntityMemberSaveOp extends DimensionMemberSaveOp {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new EntityMemberSaveValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        // The superclass step runs first, then the log is written for the first data entity only,
        // so a batch of several members logs just one.
        super.beforeExecuteOperationTransaction(e);
        SaveDimMemberHelper.saveLog(e.getDataEntities()[0]);
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // Every later step works on this one row; other entities in the same operation are not
        // touched by this override.
        DynamicObject dyTree = e.getDataEntities()[0];
        long id = dyTree.getLong("id");
        long modelId = dyTree.getLong("model.id");
        String modelNum = dyTree.getString("model.number");
        String number = dyTree.getString("number");

        //是否新建
        DynamicObject oldObj = QueryServiceHelper.queryOne(getTreeModelType(), "isinnerorg,entitypart.isouterorg", new QFilter("id", "=", id).toArray());

        // oldObj, read just above before this method writes anything, is non-null only when a tree
        // row with this id is already stored; only that null test is used, and it tells
        // saveModifyInfo whether this is an edit or a new member. An empty display number falls
        // back to the member number.
        if (StringUtils.isEmpty(dyTree.getString("shownumber"))) {
            dyTree.set("shownumber", number);
        }
        //创建实体维度扩展维度成员
        createEntityPart(dyTree);
        //保存变更记录
        saveModifyInfo(dyTree, oldObj != null);
        // Runs after the change records are settled so that the expiry date and flags copied to
        // descendants are the ones being saved.
        updateChildrenNode(dyTree);
        boolean isInner = dyTree.getBoolean("isinnerorg");
        boolean isOuter = dyTree.getBoolean("isouterorg");
        int agg = dyTree.getInt("aggoprt");

        // The same parent number places both OLAP entity members below.
        String parentNumber = dyTree.getString("parent.number");
        //创建币种成员
        createCurrencyMember(dyTree);

        //实体成员
        OlapServiceHelper.createMember(modelNum, DimTypesEnum.ENTITY.getNumber(), number, agg, parentNumber);
        // The second entity member uses the number OlapPresetHelper derives from this row and its
        // parent, and is created without an aggregation argument.
        OlapServiceHelper.createMember(modelNum, DimTypesEnum.ENTITY.getNumber(), OlapPresetHelper.getDeriveNum(dyTree, parentNumber));

        //我的实体成员
        MemberServiceHelper.createMyCompanyMember(modelId, number, dyTree.getString("name"), dyTree.getString("simplename"),
                agg);
        //往来单位成员
        createInterCompanyMember(dyTree);

        // With both flags set, createInterCompanyMember has already made the storage and share
        // rows; here the member also gets both the internal and external tags, and the
        // inner-entity slow-evolving table gets an entry with no extra data.
        if (isInner && isOuter) {
            //添加标签值（实体包含内部和外部成员）
            SlowEvolvingServiceHelper.tagMembers(modelNum, PresetConstant.INTERNALCOMPANY_DIM, "internal", Lists.newArrayList(number));
            SlowEvolvingServiceHelper.tagMembers(modelNum, PresetConstant.INTERNALCOMPANY_DIM, "external", Lists.newArrayList(number));
            //更新内部实体缓慢变化表，新增成员
            ICVersionServiceHelper.updateMemberSlowEvolving(MemberReader.findModelIdByNum(modelNum), number, null);
        }
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
    }

    /**
     * 保存实体成员扩展表
     *
     * @param dyTree
     */
    private void createEntityPart(DynamicObject dyTree) {
        //保存实体维度扩展维度成员
        DynamicObject entitypart = dyTree.getDynamicObject("entitypart");
        // A row with no part gets a new bcm_entitymemberpart object whose id is taken from the
        // global id generator before anything is saved.
        if (entitypart == null) {
            entitypart = BusinessDataServiceHelper.newDynamicObject("bcm_entitymemberpart");
            entitypart.set("id", DBServiceHelper.genGlobalLongId());
        } else {
            // An existing part is reloaded in full by its id instead of using the reference held
            // on the tree row.
            entitypart = BusinessDataServiceHelper.loadSingle(entitypart.getLong("id"), "bcm_entitymemberpart");
        }
        entitypart.set("isouterorg", dyTree.getBoolean("isouterorg"));
        entitypart.set("accounttype", dyTree.get("accounttype"));
        // Only the part id is stored on the tree row; the part itself is written here with
        // BusinessDataWriter, separately from the tree row.
        dyTree.set("entitypart", entitypart.getLong("id"));
        BusinessDataWriter.save(entitypart.getDataEntityType(), new DynamicObject[] {entitypart});
    }

    /**
     * 保存变更记录
     *
     * @param entityData
     */
    @SuppressWarnings("unchecked")
    private void saveModifyInfo(DynamicObject entityData, boolean isModify) {
        //名称变更记录,从后面开始遍历，方便更新有效截止日期
        Date nowDate = TimeServiceHelper.now();
        // Walking from the newest record back lets each record close the one before it. For
        // records R1 and R2 where R2 takes effect on day D, R2's expiry is cleared and R1's expiry
        // becomes the day before D.
        DynamicObjectCollection namechangerds = entityData.getDynamicObjectCollection("namechangerds");
        for (int i = namechangerds.size() - 1; i >= 0; i--) {
            DynamicObject nameData = namechangerds.get(i);
            // The newest record is open-ended, whatever expiry it carried before.
            if (i == namechangerds.size() - 1) {
                nameData.set("nameexpdate", null);
            }
            // A record with no effective date leaves the previous record's expiry unchanged.
            if (i > 0) {
                Date nameeffdate = nameData.getDate("nameeffdate");
                if (nameeffdate != null) {
                    namechangerds.get(i - 1).set("nameexpdate", DateTimeUtils.getDayBefore(nameeffdate));
                }
            }
            // Modifier and time are set only on records that have none, so records already stamped
            // keep their first author and time; all get the same nowDate.
            if (StringUtils.isEmpty(nameData.getString("namemodifier"))) {
                nameData.set("namemodifier", RequestContext.get().getCurrUserId());
                nameData.set("namemodifytime", nowDate);
            }
        }
        //币种变更记录
        DynamicObjectCollection currencychangerds = entityData.getDynamicObjectCollection("currencychangerds");
        // For an edit, the header name, simple name and currency are overwritten by the newest
        // name and currency records, so those records decide the saved values; empty collections
        // leave the header as it is.
        if (isModify) {
            if (namechangerds.size() > 0) {
                DynamicObject dynamicObject = namechangerds.get(namechangerds.size() - 1);
                entityData.set("name", dynamicObject.get("namerds"));
                entityData.set("simplename", dynamicObject.get("simplenamerds"));
            }
            if (currencychangerds.size() > 0) {
                DynamicObject dynamicObject = currencychangerds.get(currencychangerds.size() - 1);
                entityData.set("currency", dynamicObject.get("currencyrds"));
            }
        } else {
            // For a new member the flow runs the other way: the first name record takes the header
            // name and simple name. At least one name record is required here, since get(0) on an
            // empty collection throws.
            DynamicObjectCollection nameRecords = entityData.getDynamicObjectCollection("namechangerds");
            DynamicObject newNameRd = nameRecords.get(0);
            newNameRd.set("namerds", entityData.getString("name"));
            newNameRd.set("simplenamerds", entityData.getString("simplename"));
        }
        //业务变更记录
        DynamicObjectCollection bizChangerds = entityData.getDynamicObjectCollection("bizchangerds");
        // Business records use the same backward chaining as names, the day before each bizeffdate
        // closing the earlier record.
        for (int i = bizChangerds.size() - 1; i >= 0; i--) {
            DynamicObject bizData = bizChangerds.get(i);
            if (i == bizChangerds.size() - 1) {
                bizData.set("bizexpdate", null);
            }
            if (i > 0) {
                bizChangerds.get(i - 1).set("bizexpdate", DateTimeUtils.getDayBefore(bizData.getDate("bizeffdate")));
            }
            // Unlike names, business records are re-stamped whenever their entity state reports a
            // change, so the last editor wins.
            if (bizData.getDataEntityState().isChanged()) {
                bizData.set("bizmodifier", RequestContext.get().getCurrUserId());
                bizData.set("bizmodifytime", nowDate);
            }
        }
        // Currency records get no date chaining, only a modifier and time where missing.
        for (int i = currencychangerds.size() - 1; i >= 0; i--) {
            DynamicObject currencyData = currencychangerds.get(i);
            if (StringUtils.isEmpty(currencyData.getString("currencymodifier"))) {
                currencyData.set("currencymodifier", RequestContext.get().getCurrUserId());
                currencyData.set("currencymodifytime", nowDate);
            }
        }
    }

    @Override
    public String getModelType() {
        return "bcm_entitymember";
    }

    @Override
    public String getTreeModelType() {
        return "bcm_entitymembertree";
    }

    /**
     * 往来单位维度相关操作/往来单位维度成员更新
     *
     * @param dyTree
     */
    private void createInterCompanyMember(DynamicObject dyTree) {
        boolean isInner = dyTree.getBoolean("isinnerorg");
        boolean isOuter = dyTree.getBoolean("isouterorg");
        // Three cases: both flags create a storage row under ICEntity plus a share row; one flag
        // ensures a single row under the matching group; no flag deletes the intercompany rows,
        // which can throw if OLAP data exists.
        if (isInner && isOuter) {
            //两者都选中-创建两个成员
            createICMember(dyTree, true, false);
            //创建共享成员
            createShareICMember(dyTree);
        } else if (isInner || isOuter) {
            //一个勾选，看一下有没有对应的往来单位成员，没有的话在哪个下面创建一个往来单位成员
            //如果有的话看下是否在同一个组节点下，不是的话将往来单位成员移动到对应的组节点下
            QFilter filter = new QFilter("model", "=", dyTree.getLong("model.id"));
            filter.and(new QFilter("number", "=", dyTree.get("number")));
            // queryOne returns one row for this number, so with a single flag only that row's
            // parent is checked.
            DynamicObject icMember = QueryServiceHelper.queryOne("bcm_icmembertree", "parent.number", filter.toArray());
            if (icMember == null) {
                //创建一个新的成员
                createICMember(dyTree, isInner, false);
            } else {
                // A row already under the matching group is left alone; a row under any other
                // parent is moved, for example an outer-only entity whose row sits under ICEntity
                // goes to ICOEntity.
                String pnumber = icMember.getString("parent.number");
                //更换组
                if (!(isInner ? "ICEntity" : "ICOEntity").equals(pnumber)) {
                    changeICMember(dyTree, isInner);
                }
            }
        } else {
            //都不勾选，删除往来单位成员
            deleteICMember(dyTree);
        }
    }

    /**
     * 如果两个都勾选了，获取是否需要共享成员
     *
     * @param dyTree
     */
    private void createShareICMember(DynamicObject dyTree) {
        long modelId = dyTree.getLong("model.id");
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and(new QFilter("number", "=", dyTree.getString("number")));
        // Collects the parent numbers of every intercompany row that has this entity's number,
        // telling which groups already hold it.
        Set<String> numbers = QueryServiceHelper
                .query("bcm_icmembertree", "parent.number", filter.toArray()).stream()
                .map(m -> m.getString("parent.number")).collect(Collectors.toSet());
        // The share row goes to the group that lacks one: a row only under ICEntity gets a share
        // under ICOEntity (isInner false), and the reverse. When both groups or neither hold a
        // row, nothing is created.
        if (numbers.contains("ICEntity") && !numbers.contains("ICOEntity")) {
            //往来单位内部
            createICMember(dyTree, false, true);
        } else if (numbers.contains("ICOEntity") && !numbers.contains("ICEntity")) {
            //往来单位外部
            createICMember(dyTree, true, true);
        }
    }

    /**
     * 创建币种对应的成员
     * @param dyTree
     */
    private void createCurrencyMember(DynamicObject dyTree) {
        DynamicObjectCollection record = dyTree.getDynamicObjectCollection("currencychangerds");
        // Nothing is created when the entity has no currency records.
        if (record.isEmpty()) {
            return;
        }
        // Only the newest currency record decides which currency member must exist.
        DynamicObject currencyEntity = record.get(record.size() - 1);
        DynamicObject currency = ORM.create().newDynamicObject("bcm_currencymember");
        String modelId = dyTree.getString("model.id");
        DimensionServiceHelper.initDimensionDyObjectWithOrg(currency);
        initModelAndDimension(currency, DimTypesEnum.CURRENCY.getNumber(), modelId);
        DynamicObject currencyrds = currencyEntity.getDynamicObject("currencyrds");
        String currencyNumber = currencyrds.getString("number");
        QFilter filter1 = new QFilter("number", "=", currencyNumber);
        QFilter filter2 = new QFilter("model", "=", LongUtil.toLong(modelId));
        QFilter[] filters = {filter1, filter2};
        // Members are created only when no currency tree row with this number exists in the model,
        // so repeated saves do not duplicate them.
        if (!QueryServiceHelper.exists("bcm_currencymembertree", filters)) {
            currency.set("number", currencyNumber);
            currency.set("name", currencyrds.get("name"));
            Object[] currencys = new Object[] {currency};
            // The member is saved first so the tree row can refer to the saved object returned in
            // currencys.
            currencys = BusinessDataWriter.save(currency.getDynamicObjectType(), currencys);
            DynamicObject currencyTree = ORM.create().newDynamicObject("bcm_currencymembertree");
            DimensionServiceHelper.initDimensionDyObject(currencyTree);
            initModelAndDimension(currencyTree, DimTypesEnum.CURRENCY.getNumber(), modelId);
            currencyTree.set("member", currency);
            currencyTree.set("number", currency.get("number"));
            currencyTree.set("name", currency.get("name"));
            currencyTree.set("storagetype", 4);
            currencyTree.set("aggoprt", 5);
            currencyTree.set("isleaf", 1);
            // Level 2 matches the two segments of the longnumber built below, Currency!number.
            currencyTree.set("level", 2);
            // The parent is the node numbered Currency in this model's currency tree, found
            // through DimensionUtil.
            String parentTreeid = DimensionUtil.getParentid(currencyTree.getString("model.id"), "bcm_currencymembertree", "Currency",
                    this.getClass().getName());
            currencyTree.set("longnumber", "Currency!" + currencyTree.getString("number"));
            currencyTree.set("parent", parentTreeid);
            // The new row is placed after its siblings using getDSeq.
            currencyTree.set("dseq", getDSeq(Long.parseLong(parentTreeid), "bcm_currencymembertree"));
            currencyTree.set("member", currencys[0]);
            currencyTree.set("issysmember", 9);
            BusinessDataWriter
                    .save(currencyTree.getDynamicObjectType(), new Object[] {currencyTree});
            // After the database rows, the same number is created in the OLAP currency dimension
            // under Currency with the tree row's aggregation value.
            OlapServiceHelper.createMember(dyTree.getString("model.number"), DimTypesEnum.CURRENCY.getNumber(), currencyNumber,
                    currencyTree.getInt("aggoprt"), "Currency");
            //创建流程成员
            createProcessMember(currencyTree, dyTree.getString("model.number"));
        }
    }

    /**
     * 创建流程成员
     * @param memberTree
     */
    private void createProcessMember(DynamicObject memberTree, String modelName) {
        // Mirrors createCurrencyMember for the process dimension, using the currency tree row's
        // number and name.
        DynamicObject process = ORM.create().newDynamicObject("bcm_processmember");
        String modelId = memberTree.getString("model.id");
        DimensionServiceHelper.initDimensionDyObjectWithOrg(process);
        initModelAndDimension(process, DimTypesEnum.PROCESS.getNumber(), modelId);
        QFilter filter1 = new QFilter("number", "=", memberTree.get("number"));
        QFilter filter2 = new QFilter("model", "=", LongUtil.toLong(modelId));
        QFilter[] filters = {filter1, filter2};
        // Skipped when a process tree row with this number already exists in the model.
        if (!QueryServiceHelper.exists("bcm_processmembertree", filters)) {
            process.set("number", memberTree.get("number"));
            process.set("name", memberTree.get("name"));
            Object[] processs = new Object[] {process};
            processs = BusinessDataWriter.save(process.getDynamicObjectType(), processs);
            DynamicObject processTree = ORM.create().newDynamicObject("bcm_processmembertree");
            DimensionServiceHelper.initDimensionDyObject(processTree);
            initModelAndDimension(processTree, DimTypesEnum.PROCESS.getNumber(), modelId);
            processTree.set("member", process);
            processTree.set("number", memberTree.get("number"));
            processTree.set("name", memberTree.get("name"));
            processTree.set("storagetype", 4);
            processTree.set("aggoprt", 5);
            processTree.set("isleaf", 1);
            // Level 3 matches the three segments of Process!TCF!number, the row sitting under the
            // TCF node.
            processTree.set("level", 3);
            String parentTreeid = DimensionUtil.getParentid(modelId, "bcm_processmembertree", "TCF",
                    this.getClass().getName());
            processTree.set("longnumber", "Process!TCF!" + processTree.getString("number"));
            processTree.set("parent", parentTreeid);
            processTree.set("dseq", getDSeq(Long.parseLong(parentTreeid), "bcm_processmembertree"));
            processTree.set("member", processs[0]);
            processTree.set("issysmember", 9);
            // Also marks the passed currency tree object with the same system flag value.
            memberTree.set("issysmember", 9);
            BusinessDataWriter
                    .save(processTree.getDynamicObjectType(), new Object[] {processTree});
            // The OLAP process member goes under TCF with the tree row's aggregation value.
            OlapServiceHelper.createMember(modelName, DimTypesEnum.PROCESS.getNumber(), memberTree.getString("number"),
                    processTree.getInt("aggoprt"), "TCF");
        }
    }

    /**
     * 初始化dynamicObject中model和dimension的值
     * @param dy
     * @param number
     */
    private void initModelAndDimension(DynamicObject dy, String number, String modelId) {
        // Builds model and dimension references that carry only ids; neither object is loaded from
        // the database.
        DynamicObject modelOb = BusinessDataServiceHelper.newDynamicObject("bcm_model");
        DynamicObject dimensionOb = BusinessDataServiceHelper.newDynamicObject("bcm_dimension");
        modelOb.set("id", modelId);
        String selectFields = "id";
        QFilter filter1 = new QFilter("number", "=", number);
        QFilter filter2 = new QFilter("model.id", "=", LongUtil.toLong(modelId));
        QFilter[] filters = {filter1, filter2};
        DynamicObjectCollection dcs = QueryServiceHelper
                .query("bcm_dimension", selectFields, filters);
        // The dimension id is set only when exactly one dimension with this number exists in the
        // model; with zero or several matches the dimension object keeps no id.
        if (dcs != null && dcs.size() == 1) {
            String dimensionId = dcs.get(0).getString("id");
            dimensionOb.set("id", dimensionId);
        }
        dy.set("model", modelOb);
        dy.set("dimension", dimensionOb);
    }

    /**
     * 更新子节点独立组织、失效日期、清空组织
     *
     * @param dyTree
     */
    private void updateChildrenNode(DynamicObject dyTree) {
        QFilter filter = new QFilter("model", "=", dyTree.getLong("model.id"));
        // The longnumber prefix followed by ! selects every descendant at any depth: for A!B it
        // matches A!B!C and A!B!C!D but not A!BC or A!B itself.
        filter.and(new QFilter("longnumber", "like", dyTree.getString("longnumber") + "!%"));
        // An independent non-leaf node clears the independent flag on all its descendants, so no
        // descendant stays independent below it.
        if (dyTree.getBoolean("isindependentorg") &&
                !dyTree.getBoolean("isleaf")) {
            //将所有子节点的独立组织设为否
            DynamicObject[] allChildren = BusinessDataServiceHelper
                    .load("bcm_entitymembertree", "id,isindependentorg", filter.toArray());
            for (DynamicObject child : allChildren) {
                child.set("isindependentorg", false);
            }
            SaveServiceHelper.save(allChildren);
        }
        // A set expiry date, together with the clear-organisation flag, is pushed to all
        // descendants; with no expiry date descendants keep their own values.
        if (dyTree.get("expdate") != null) {
            //将失效日期更新到子节点
            DynamicObject[] allChildren = BusinessDataServiceHelper
                    .load("bcm_entitymembertree", "id,expdate,isclearorg", filter.toArray());
            for (DynamicObject child : allChildren) {
                child.set("expdate", dyTree.get("expdate"));
                child.set("isclearorg", dyTree.get("isclearorg"));
            }
            SaveServiceHelper.save(allChildren);
        }
    }

    /**
     * 创建往来单位实体成员
     *
     * @param dyTree
     * @param isInner
     * @param isShare
     * @return
     */
    private boolean createICMember(DynamicObject dyTree, boolean isInner, boolean isShare) {
        long modelId = dyTree.getLong("model.id");
        String number = dyTree.getString("number");
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and(new QFilter("number", "=", number));
        //找到主数据
        Long dimId = MemberReader.getDimensionIdByNum(modelId, DimTypesEnum.INTERCOMPANY.getNumber());
        // Lists all existing intercompany rows with this number; the first one is the source for a
        // share row.
        DynamicObjectCollection existsDocs = QueryServiceHelper.query("bcm_icmembertree", "id,parent.number", filter.toArray());
        // A storage row is created only when none exists, returning false otherwise; share rows
        // are always created and rely on the caller having found an existing row, since
        // existsDocs.get(0) is read below.
        if (!isShare && existsDocs.size() > 0) {
            return false;
        }
        DynamicObject memberTree = ORM.create().newDynamicObject("bcm_icmembertree");
        DimensionServiceHelper.initDimensionDyObject(memberTree);
        memberTree.set("member", 0);
        memberTree.set("number", number);
        memberTree.set("simplename", dyTree.get("simplename"));
        memberTree.set("name", dyTree.get("name"));
        memberTree.set("storagetype",
                isShare ? StorageTypeEnum.SHARE.getOIndex() : StorageTypeEnum.STORAGE.getOIndex());
        // A share row points to the first existing row through copyfrom; a storage row uses 0.
        memberTree.set("copyfrom", isShare ? existsDocs.get(0).getLong("id") : 0L);
        memberTree.set("aggoprt", dyTree.get("aggoprt"));
        memberTree.set("model", modelId);
        memberTree.set("dimension", dimId);
        memberTree.set("issysmember", 0);
        memberTree.set("isleaf", 1);
        memberTree.set("level", 4);

        if (isShare) {

            DynamicObject storageMember = BusinessDataServiceHelper
                    .loadSingle(existsDocs.get(0).getLong("id"), "bcm_icmembertree");

            //存储主数据版本有禁用属性：内部也禁用
            DynamicObjectCollection storageRecords = new DynamicObjectCollection();
            // A share row gets one forbidden record whose type depends on isInner and which takes
            // effect from the model's begin date.
            DynamicObjectCollection records = memberTree.getDynamicObjectCollection("forbiddenrecords");
            DynamicObject item = records.addNew();
            item.set("forbiddentype", isInner ? "0" : "1");
            item.set("forbiddenmodifier", RequestContext.get().getCurrUserId());
            item.set("forbiddenmodifytime", new Date());
            item.set("forbiddeneffdate", EntityVersioningUtil.getModelBeginDate(modelId));
            // A deep clone of that record replaces the storage row's forbidden records, so the
            // storage row ends with only this one record and is saved before the share row.
            storageRecords.add((DynamicObject) OrmUtils.clone(item, true, true));
            storageMember.set("forbiddenrecords", storageRecords);
            SaveServiceHelper.save(new DynamicObject[] {storageMember});

        }
        //设置父节点
        QFBuilder filterParent = new QFBuilder("model", "=", modelId);
        // The parent is the group node ICEntity for inner or ICOEntity for outer in this model;
        // queryOne expects that node to exist, since parent.getLong is called on its result.
        filterParent.add("number", "=", isInner ? "ICEntity" : "ICOEntity");
        DynamicObject parent = QueryServiceHelper.queryOne("bcm_icmembertree", "id, isleaf,longnumber", filterParent.toArray());
        long parentId = parent.getLong("id");
        memberTree.set("parent", parentId);
        // The longnumber is the parent's longnumber plus ! and the member number, and the row is
        // placed after its siblings via getDSeq.
        memberTree.set("longnumber", parent.getString("longnumber") + '!' + number);
        memberTree.set("dseq", getDSeq(parentId, "bcm_icmembertree"));
        SaveServiceHelper.save(memberTree.getDynamicObjectType(), new DynamicObject[] {memberTree});
        // A group that was a leaf is reloaded and saved with isleaf 0 now that it has a child.
        if (parent.getBoolean("isleaf")) {
            DynamicObject parentObj = BusinessDataServiceHelper
                    .loadSingle("bcm_icmembertree", "isleaf", new QFBuilder("id", "=", parentId).toArray());
            parentObj.set("isleaf", 0);
            SaveServiceHelper.save(parentObj.getDynamicObjectType(), new DynamicObject[] {parentObj});
        }
        // Only storage rows get an OLAP intercompany member; a share row adds database rows only.
        if (!isShare) {
            OlapServiceHelper.createMember(dyTree.getString("model.number"),
                    DimTypesEnum.INTERCOMPANY.getNumber(), number, dyTree.getInt("aggoprt"),
                    isInner ? "ICEntity" : "ICOEntity");
        }
        return true;
    }

    /**
     * 删除往来单位实体成员
     *
     * @param dyTree
     */
    private void deleteICMember(DynamicObject dyTree) {
        // Reads the model from the model reference rather than from model.id and model.number
        // paths.
        DynamicObject model = (DynamicObject) dyTree.get("model");
        String modelNum = model.getString("number");
        long modelId = model.getLong("id");
        long dimId = MemberReader.getDimensionIdByNum(modelId, DimTypesEnum.INTERCOMPANY.getNumber());
        String number = dyTree.getString("number");

        QFilter filter = new QFilter("model", "=", modelId);
        filter.and("dimension", "=", dimId);
        filter.and("number", "=", number);
        DynamicObject[] memberTree = BusinessDataServiceHelper
                .load("bcm_icmembertree", "id,member", filter.toArray());
        // No intercompany rows for this number means there is nothing to delete.
        if (memberTree == null || memberTree.length == 0) {
            return;
        }

        // The OLAP data check runs unless the model's isSkipOlapCheck parameter is true; finding
        // data throws KDBizException, which aborts the whole save.
        boolean needCheck = !ConfigServiceHelper.getBoolParam(modelId, "isSkipOlapCheck");
        // 检查OLAP是否有数据
        if (needCheck && OlapServiceHelper.hasOlapData(modelNum, Lists.newArrayList(number), DimTypesEnum.INTERCOMPANY.getNumber())) {
            throw new KDBizException(ResManager.loadKDString("往来组织已经存在报表数据(余额)，不能取消往来组织属性。", "EntityMemberSaveOp_0", "fi-bcm-opplugin", new Object[0]));
        }

        // Collects the member ids before the tree rows are deleted, since they are needed to
        // delete the bcm_intercompanymember rows afterwards.
        List<Long> memberIds = new ArrayList<>(memberTree.length);
        for (int i = 0; i < memberTree.length; i++) {
            memberIds.add(memberTree[i].getLong("member.id"));
        }
        if (memberTree.length > 0) {
            // With incremental caching on for the intercompany tree, the ids of the rows being
            // deleted are passed to the member cache first.
            if (SyncCacheUtil.isIncrementCache("bcm_icmembertree")) {
                SyncCacheUtil.saveMemberCache(modelId, dimId,
                        Arrays.stream(memberTree).map(m -> m.getLong("id")).collect(Collectors.toSet()));
            }
            // Deletion order is tree rows, then member rows by the collected ids, then the OLAP
            // member for this number.
            BusinessDataWriter.delete(memberTree[0].getDynamicObjectType(), memberTree);
            BusinessDataWriter.delete("bcm_intercompanymember",
                    new QFilter[] {new QFilter("id", "in", memberIds.toArray())});
            OlapServiceHelper.dropDimensionMember(modelNum, DimTypesEnum.INTERCOMPANY.getNumber(), number);
        }
    }

    /**
     * 更换父节点
     *
     * @param dyTree
     * @param isInner
     */
    private void changeICMember(DynamicObject dyTree, boolean isInner) {
        Long modelId = dyTree.getDynamicObject("model").getLong("id");
        String modelNum = dyTree.getDynamicObject("model").getString("number");
        String number = dyTree.getString("number");
        QFilter filter = new QFilter("model", "=", modelId);
        QFilter filter1 = new QFilter("number", "=", number);
        //获取需要移动到的节点信息
        QFilter filter2 = new QFilter("number", "=", isInner ? "ICEntity" : "ICOEntity");
        // Looks up the target group node, ICEntity for inner or ICOEntity for outer, and the
        // entity's own intercompany row.
        DynamicObject parent = QueryServiceHelper.queryOne("bcm_icmembertree", "id,longnumber",
                new QFilter[] {filter, filter2});
        DynamicObject dot = BusinessDataServiceHelper.loadSingle("bcm_icmembertree", "number,aggoprt,longnumber,parent", new QFilter[] {filter, filter1});
        dot.set("parent", parent.getLong("id"));
        // Only the moved row gets a new parent and longnumber; its dseq is kept.
        dot.set("longnumber", parent.getString("longnumber") + '!' + number);
        BusinessDataWriter.save(dot.getDataEntityType(), new DynamicObject[] {dot});
        // The model parameter CM060 chooses between two cube updates: with it on, the IC total tag
        // is removed and an internal or external tag added; with it off, the member's aggregation
        // factor is dropped from the other group and created under the target group.
        if (ConfigServiceHelper.getBoolParam(modelId, "CM060")) {
            //去除合计项标签
            SlowEvolvingServiceHelper.untagMembers(modelNum, PresetConstant.INTERNALCOMPANY_DIM, PresetConstant.TAG_IC_TOTAL, Lists.newArrayList(number));
            //添加内部/外部标签值
            SlowEvolvingServiceHelper.tagMembers(modelNum, PresetConstant.INTERNALCOMPANY_DIM, isInner ? "internal" : "external", Lists.newArrayList(number));
        } else {
            //olap设置到除合计之外的节点
            List<AggFactorMetadataItem> factorList = new ArrayList<>(16);
            // The factor carries the row's number and aggregation value, and one list is used for
            // both the drop and the create.
            factorList.add(OlapUtils.createAggFactorMetadataItem(dot.getString("number"), dot.getInt("aggoprt")));
            OlapServiceHelper.dropAggFactor(modelNum, DimTypesEnum.INTERCOMPANY.getNumber(), isInner ? "ICOEntity" : "ICEntity", factorList);
            OlapServiceHelper.createAggFactor(modelNum, DimTypesEnum.INTERCOMPANY.getNumber(), isInner ? "ICEntity" : "ICOEntity", factorList);
        }
    }

    /**
     * 获取指定父支下成员排序码
     */
    public int getDSeq(long id, String entity) {
        // Returns the next sort code under a parent: the siblings' dseq values are read in
        // ascending order and the last one plus one is returned, so siblings with 1, 2 and 5 give
        // 6 and a parent with no children gives 1.
        QFilter filter = new QFilter("parent", "=", id);
        QFilter[] filters = {filter};
        // The class name is passed as the query's first argument and the sibling rows come back
        // sorted by dseq.
        DynamicObjectCollection dcs = QueryServiceHelper.query(this.getClass().getName(), entity, "dseq", filters, "dseq");
        if (dcs != null) {
            if (dcs.size() == 0) {
                return 1;
            } else {
                return dcs.get(dcs.size() - 1).getInt("dseq") + 1;
            }
        }
        return 1;
    }
}
