/*
 * Handles the save operation for dimension member tree nodes, and keeps each member's share
 * copies, related records, OLAP member and shield rule in line with it. In
 * beginOperationTransaction each member gets its long number and status "C", and its parent's leaf
 * flag is refreshed. afterExecuteOperationTransaction acts only when the ThreadCache flag "isNew"
 * is true. It resyncs the share node structure, adds new entity members to the lock scope, and
 * refreshes stage settings for account and user-defined members. endOperationTransaction pushes
 * fields from each saved member to its share copies, creates or deletes copies when sharing is
 * switched, clears data sources, and saves custom property values. It then creates the OLAP
 * member, alters its storage type and saves the shield rule, in that order for each member.
 */
package kd.fi.bcm.opplugin.dimension;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.olap.metadata.MemberStorageTypes;
import kd.bos.org.model.StatusEnum;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.datalock.DataLockHelper;
import kd.fi.bcm.business.dimension.datalock.LockScopeServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.dimension.helper.DynamicComputingServiceHelper;
import kd.fi.bcm.business.dimension.struct.ShareNodeStructSyncHelper;
import kd.fi.bcm.business.olap.shield.ShieldRuleBulider;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.ICVersionServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.serviceHelper.QueryTreenodeHelper;
import kd.fi.bcm.business.util.DimMemberSortUtil;
import kd.fi.bcm.business.util.UpgradeUtil;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.cache.prop.DefinedPropertyUtil;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.dimension.OrgStoreStatusEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.LongUtil;

/**
 * Operation plug-in whose hooks share no instance state. Cross-hook data comes only from the
 * entities and from the ThreadCache keys "isNew" and "old_entity_name".
 */
public class DimensionMemberSaveOp extends AbstractOperationServicePlugIn {
    /**
     * Static watch logger. startWatch and infoEnd bracket each share structure resync in
     * afterExecuteOperationTransaction.
     */
    private static WatchLogger log = BcmLogFactory.getWatchLogInstance(DimensionMemberSaveOp.class);

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Adds DimensionMemberSaveValidator to this operation's validators.
        e.addValidator(new DimensionMemberSaveValidator());
    }


    /**
     * Form ids whose share copies receive assostoremem in endOperationTransaction.
     * bcm_icmembertree is listed but excluded by the condition there. bcm_changetypemembertree is
     * not listed but is admitted there for balance direction only. Arrays.asList gives a
     * fixed-size list, so add or remove throws.
     */
    public static final List<String> memberModels = Arrays.asList("bcm_accountmembertree",
                                                                  "bcm_icmembertree",
                                                                  "bcm_userdefinedmembertree",
                                                                  "bcm_processmembertree",
                                                                  "bcm_audittrialmembertree",
                                                                  "bcm_mycompanymembertree",
                                                                  "bcm_rulemembertree");

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // Runs the base behaviour first, then fills the derived fields on every entity being
        // saved.
        super.beginOperationTransaction(e);
        for (DynamicObject dyTree : e.getDataEntities()) {
            // longnumber 由父节点长编码与当前编码拼接而成
            dyTree.set("longnumber", dyTree.get("parent.longnumber") + String.valueOf('!') + dyTree.get("number"));
            // Every saved member gets status "C", whatever status it had before.
            dyTree.set("status", "C");
            long modelId = dyTree.getLong("model.id");
            // Refreshes the parent's leaf flag, using the form returned by getTreeModelType, the
            // member's model id and its parent id.
            DimensionServiceHelper.updateParentIsLeaf(getTreeModelType(), modelId, dyTree.getLong("parent.id"));
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        // A missing "isNew" entry counts as false, so saves of existing members return here
        // without any sync work.
        boolean isNew = ThreadCache.get("isNew") == null ? false : (boolean) ThreadCache.get("isNew");
        if (!isNew) {
            return;
        }
        for (DynamicObject dyTree : e.getDataEntities()) {
            // Model and dimension are read as objects here, not through "model.id" paths; a member
            // without them would fail at getLong.
            long modelId = dyTree.getDynamicObject("model").getLong("id");
            long dimId = dyTree.getDynamicObject("dimension").getLong("id");
            log.startWatch();
            // Resyncs the share structure for this single member, within its model and dimension.
            ShareNodeStructSyncHelper.optimizeResyncShareNodeStructure(Collections.singletonList(dyTree), modelId,dimId);
            // 新增组织成员加入锁定范围
            String entityName = dyTree.getDataEntityType().getName();
            // Maps a parent number to the set of its child numbers. The map is rebuilt on each
            // pass, so it holds at most one entry.
            Map<String, Set<String>> orgMap = new HashMap<>(16);
            if ("bcm_entitymembertree".equals(entityName)) {
                // For example, new entity member "E01" under "E00" yields {"E00": {"E01"}}, which
                // is then handed to the lock scope helper.
                orgMap.computeIfAbsent(dyTree.getString("parent.number"), o -> new HashSet<>(16)).add(dyTree.getString("number"));
                LockScopeServiceHelper.addOrgToLockScope(modelId, orgMap);
            }
            // 科目、自定义维度成员新增时，需更新锁定度配置
            if ("bcm_accountmembertree".equals(entityName)
                || "bcm_userdefinedmembertree".equals(entityName)) {
                // Runs once per new account or user-defined member, so a batch of N such members
                // resyncs the model's stage settings N times.
                DataLockHelper.synchroStageSetting(modelId);
            }
            // Closes the watch started before the resync, so the logged time also covers the
            // lock-scope and stage-setting steps.
            log.infoEnd("Sync share node structure.");
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        // Each member runs through the same sequence: share copies, same-number entity members,
        // share on/off, data sources, storage links, custom values, change time, OLAP, shield
        // rule.
        for (DynamicObject memberObj : e.getDataEntities()) {// 当前节点
            String parentNum = memberObj.getString("parent.number");// 父节点
            long modelId = memberObj.getLong("model.id");
            String modelNum = memberObj.getString("model.number");
            long dimId = memberObj.getLong("dimension.id");
            // The dimension number picks which dimension-specific fields are copied below, such as
            // "Entity", "Account" or "Period".
            String dimNum = MemberReader.getDimensionNumById(dimId);
            DynamicObject dimObj = MemberReader.getDimensionDynById(dimId);
            String storageType = memberObj.getString("storagetype");
            // The entity type's toString is used as the form name for every query and load in this
            // method.
            String entityName = memberObj.getDataEntityType().toString();
            String sourceId = memberObj.getString("id");// 当前节点的Id;即成员Id
            String number = memberObj.getString("number");// 当前节点的number;即成员number
            // All nodes of this form within the dimension and model are loaded once, so the copy
            // lookup below needs no further queries.
            Map<String, Map<String, String>> treesMap = QueryTreenodeHelper.getallnodeAndCopy(entityName,
                    String.valueOf(dimId),
                    String.valueOf(modelId));
            // Collects the source's copies into a fresh set. The source id itself is then removed,
            // so only share nodes are updated in the loop.
            Set<String> setchild = QueryTreenodeHelper.queryChildNodeCopy(sourceId, treesMap, new HashSet<String>());// 共享
            setchild.remove(sourceId);
            // The metadata serves two purposes: it loads each copy in full, and it tells whether
            // the form has an "enumitem" property.
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(memberObj.getDynamicObjectType().getName());
            for (String shareId : setchild) {
                DynamicObject shareObj = BusinessDataReader.loadSingle(shareId, dataEntityType);
                // The copy's name is kept before any change, because the entity branch compares it
                // with the cached old entity name.
                String oldShareName = shareObj.getString("name");
                // Aggregation is copied only when the copy sits under a parent with the same
                // number. A copy under another parent keeps its own aggregation operator.
                boolean isSameParent = shareObj.get("parent.number") != null && shareObj.get("parent.number").equals(parentNum);
                if (isSameParent) {
                    shareObj.set("aggoprt", memberObj.get("aggoprt"));
                }
                // Entity names are not copied here; the entity branch below copies them only under
                // its name-record condition.
                if (!"Entity".equals(dimNum)) {
                    shareObj.set("name", memberObj.get("name"));
                }
                shareObj.set("description", memberObj.get("description"));
                // Copies are forced to share storage type, whatever storage type the source member
                // has.
                shareObj.set("storagetype", StorageTypeEnum.SHARE.getOIndex());
                // The dimension's user-defined property names are also field names on the member,
                // and each is copied by name.
                List<String> properties = DefinedPropertyUtil.getDefinedProperty(dimId);
                for (String property : properties) {
                    shareObj.set(property, memberObj.get(property));
                }
                // 同步成员的枚举属性
                if(dataEntityType.getProperties().containsKey("enumitem")) {
                    shareObj.set("enumitem", memberObj.get("enumitem"));
                }
                // 系统内置则不同步以下属性值
                if(!dimObj.getBoolean("issysdimension")){
                    shareObj.set("datatype", memberObj.get("datatype"));
                    shareObj.set("value", memberObj.get("value"));
                }
                // 实体维度成员与共享业务同步业务
                if ("Entity".equals(dimNum)) {
                    // 货币
                    shareObj.set("currency", memberObj.get("currency"));
                    shareObj.set("ctrlorg", memberObj.get("ctrlorg"));
                    shareObj.set("isinnerorg", memberObj.get("isinnerorg"));
                    shareObj.set("orgcode", memberObj.get("orgcode"));
                    shareObj.set("creditcode", memberObj.get("creditcode"));
                    shareObj.set("isindependentorg", memberObj.get("isindependentorg"));
                    shareObj.set("shownumber", memberObj.get("shownumber"));
                    shareObj.set("belongscheme", memberObj.get("belongscheme"));
                    // Currency change rows are cloned one by one into a new collection, so the
                    // copy holds its own entries rather than the source's.
                    DynamicObjectCollection currencychangerds = new DynamicObjectCollection();
                    DynamicObjectCollection curCols = memberObj.getDynamicObjectCollection("currencychangerds");
                    for (DynamicObject curCol : curCols) {
                        currencychangerds.add((DynamicObject) OrmUtils.clone(curCol, true, true));
                    }
                    shareObj.set("currencychangerds", currencychangerds);
                    // 名称变更记录
                    DynamicObjectCollection nameChangeRds = memberObj.getDynamicObjectCollection("namechangerds");
                    // Names and name records are copied only when the source is not a share member
                    // and either no old name is cached or the copy still carries that old name.
                    // For example, old "Alpha" with the copy named "Alpha" updates the copy, while
                    // a copy named "Beta" is left alone.
                    if (!StorageTypeEnum.SHARE.getOIndex().equals(storageType) && (ThreadCache.get("old_entity_name") == null || oldShareName.equals(ThreadCache.get("old_entity_name")))) {
                        shareObj.set("name", memberObj.get("name"));
                        shareObj.set("simplename", memberObj.get("simplename"));
                        shareObj.set("modifytime", TimeServiceHelper.now());
                        DynamicObjectCollection nameRecords = new DynamicObjectCollection();
                        for (DynamicObject record : nameChangeRds) {
                            nameRecords.add((DynamicObject) OrmUtils.clone(record, true, true));
                        }
                        shareObj.set("namechangerds", nameRecords);
                    }
                    // 主表、子表数据分离
                    DynamicObject entityPart = shareObj.getDynamicObject("entitypart");
                    if (entityPart == null) {
                        // 子表不存在就先创建,并关联上
                        entityPart = BusinessDataServiceHelper.newDynamicObject("bcm_entitymemberpart");
                        entityPart.set("id",DBServiceHelper.genGlobalLongId());
                        BusinessDataWriter.save(entityPart.getDataEntityType(), new DynamicObject[] { entityPart } );
                        shareObj.set("entitypart",entityPart.getLong("id"));
                    }
                    entityPart.set("isouterorg", memberObj.getBoolean("isouterorg"));
                    entityPart.set("accounttype", memberObj.get("accounttype"));
                    // update writes the part row in place, whether it already existed or was just
                    // inserted.
                    BusinessDataWriter.update(entityPart.getDataEntityType(), new DynamicObject[] { entityPart });

                }
                // 科目维度成员与共享业务同步业务
                if ("Account".equals(dimNum)) {
                    shareObj.set("isaccountoffset", memberObj.get("isaccountoffset"));
                    shareObj.set("islosscarry", memberObj.get("islosscarry"));
                    shareObj.set("iscaltype", memberObj.get("iscaltype"));
                    shareObj.set("datatype", memberObj.get("datatype"));
                    shareObj.set("simplename", memberObj.get("simplename"));
                    shareObj.set("accountuse", memberObj.get("accountuse"));
                    shareObj.set("accounttype", memberObj.get("accounttype"));
                    shareObj.set("drcrdirect", memberObj.get("drcrdirect"));
                    shareObj.set("isparticipmerge", memberObj.get("isparticipmerge"));
                    shareObj.set("isrelateorg", memberObj.get("isrelateorg"));
                    // Account copies take value even in system dimensions, unlike the guarded copy
                    // above.
                    shareObj.set("value", memberObj.get("value"));
                    shareObj.set("exchange", memberObj.get("exchange"));
                    shareObj.set("entryrate", memberObj.get("entryrate"));
                    shareObj.set("accountpart", memberObj.get("accountpart"));
                    // 同步维度映射成员列表字段
                    this.updateDmMap(memberObj, sourceId, shareId, shareObj);
                }
                // 期间维度成员与共享业务同步业务
                if ("Period".equals(dimNum)) {
                    shareObj.set("simplename", memberObj.get("simplename"));
                    shareObj.set("effmonth", memberObj.get("effmonth"));
                    shareObj.set("effday", memberObj.get("effday"));
                    shareObj.set("expmonth", memberObj.get("expmonth"));
                    shareObj.set("expday", memberObj.get("expday"));
                }
                // 审核纬度成员与共享业务同步业务
                if ("AuditTrail".equals(dimNum)) {
                    shareObj.set("datasource", memberObj.get("datasource"));
                }
                // 变动类型维度成员与共享业务同步业务
                if ("ChangeType".equals(dimNum)) {
                    shareObj.set("isyearendchargeagaint", memberObj.get("isyearendchargeagaint"));
                    shareObj.set("datatype", memberObj.get("datatype"));
                    shareObj.set("changeway", memberObj.get("changeway"));
                    shareObj.set("isexchange", memberObj.get("isexchange"));
                    shareObj.set("ismerge", memberObj.get("ismerge"));
                }
                // 情景维度成员与共享业务同步业务
                if ("Scenario".equals(dimNum)) {
                    shareObj.set("dchangetype", memberObj.getString("dchangetype"));
                    shareObj.set("enablehisrec", memberObj.getString("enablehisrec"));
                }
                // 多GAAP、数据分类及自定义维度成员同步业务
                if ("MultiGAAP".equals(dimNum) || "DataSort".equals(dimNum) || "bcm_userdefinedmembertree".equals(dataEntityType.getName())) {
                    shareObj.set("ismerge", memberObj.get("ismerge"));
                }
                // 编辑维度明细中的通用字段
                editDimensionDyObject(shareObj);
                SaveServiceHelper.save(new DynamicObject[] { shareObj });
            }
        
            // 同父节点下同编码的已审核组织成员同步业务变更记录
            if("bcm_entitymembertree".equals(entityName)) {
            	// Looks for other audited entity members in the same model with the same number
            	// but a different id.
            	QFilter filter = new QFilter("model", "=", modelId);
    			filter.and(new QFilter("number", "=", number));
    			filter.and(new QFilter("status", "=", OrgStoreStatusEnum.AUDIT.getValue()));
    			filter.and(new QFilter("id", "!=", memberObj.getLong("id")));
    			DynamicObjectCollection sameNumberMembers = QueryServiceHelper.query(entityName, "id,parent.number", new QFilter[] { filter });
    			if (sameNumberMembers != null && sameNumberMembers.size() > 0) {
    				for (DynamicObject dy : sameNumberMembers) {
    					String pNumber = dy.getString("parent.number");
    					// Parents are matched by number, not id. Only matching rows are loaded in
    					// full and receive a cloned copy of the source's business change records.
    					if (pNumber != null && pNumber.equals(parentNum)) {
    						DynamicObject dyTree = BusinessDataReader.loadSingle(dy.getLong("id"), dataEntityType);
    						DynamicObjectCollection bizChangeRds = memberObj.getDynamicObjectCollection("bizchangerds");
    						DynamicObjectCollection bizRecords = new DynamicObjectCollection();
    						for (DynamicObject biz : bizChangeRds) {
    							bizRecords.add((DynamicObject) OrmUtils.clone(biz, true, true));
    						}
    						dyTree.set("bizchangerds", bizRecords);
    						SaveServiceHelper.save(new DynamicObject[] { dyTree });
    					}
    				}
    			} 
            }
        
            // isshare is the current checkbox value. startshare holds the earlier state as the
            // text "true" or "false", and the pair tells whether sharing was just switched on or
            // off.
            boolean check = memberObj.getBoolean("isshare");
            // 开启共享时生成共享成员
            if (check && ("false".equals(memberObj.get("startshare")))) {
                // 判断是否存在非共享的同编码成员
                QFilter modelFilter = new QFilter("model", "=", modelId);
                QFilter numberFilter = new QFilter("number", "=", number);
                QFilter notShareFilter = new QFilter("storagetype", "!=", StorageTypeEnum.SHARE.getOIndex());
                QFilter[] qfs = { modelFilter, numberFilter, notShareFilter };
                // Finds a non-share member with the same number in the model. The first row's id
                // becomes parselectid, which stays null when no such member exists.
                DynamicObjectCollection dcs = QueryServiceHelper.query(this.getClass().getName(), entityName, "id", qfs, null);
                String parselectid = null;
                if (dcs.size() != 0) {
                	parselectid = dcs.get(0).getString("id"); 
                }
                String objid = memberObj.getString("parent.id");
                // QueryTreenodeHelper.saveEntity receives the found member id, the parent id, the
                // form, the share flag, the dimension, the model and the source id.
                QueryTreenodeHelper.saveEntity(parselectid,
                        objid, entityName,
                        check, String.valueOf(dimId), String.valueOf(modelId), sourceId);
                // The source is reloaded after saveEntity, then marked shared. It is marked
                // non-leaf only if some row names it as parent.
                DynamicObject db = BusinessDataServiceHelper.loadSingle(sourceId, entityName);
                db.set("share", "1");
                // 是否存在子节点
                QFilter childFilter = new QFilter("parent", "=", sourceId);
                boolean existchild = QueryServiceHelper.exists(entityName, new QFilter[] { childFilter });
                if (existchild) {
                    db.set("isleaf", "0");
                }
                SaveServiceHelper.save(db.getDataEntityType(), new Object[] { db });
            }
            // 取消共享时删除共享成员
            if (!check && ("true".equals(memberObj.get("startshare")))) {
                // Switching sharing off deletes the source's child node list in one call, then
                // reloads the source to reset "share" to "0".
                List<String> childIds = QueryTreenodeUtil.queryChildNodeList(sourceId, entityName, String.valueOf(dimId),
                        String.valueOf(modelId),new ArrayList<>());
                DeleteServiceHelper.delete(BusinessDataServiceHelper.newDynamicObject(entityName).getDataEntityType(),
                        childIds.toArray());
                DynamicObject sourceMember = BusinessDataServiceHelper.loadSingle(sourceId, entityName);
                sourceMember.set("share", "0");
                SaveServiceHelper.save(BusinessDataServiceHelper.newDynamicObject(entityName).getDataEntityType(), new Object[] { sourceMember });
                // The source is loaded a third time to set isleaf "1", so this save works on the
                // row as the earlier save left it.
                DynamicObject db = BusinessDataServiceHelper.loadSingle(sourceId, entityName);
                db.set("isleaf", "1");
                SaveServiceHelper.save(db.getDataEntityType(), new Object[] { db });
            }
            // 流程和审计轨迹维度清除父级及其共享成员的数据源
            if ("Process".equals(dimNum) || "AuditTrail".equals(dimNum)) {
            	// Process and audit trail members clear the data source of their parent and of
            	// every member copied from that parent. A null or blank parent id skips this step,
            	// which also keeps Long.parseLong away from blank text.
            	String parent = memberObj.getString("parent.id");
            	if (parent != null && !parent.trim().equals("")) {
            	 QFilter filter = new QFilter("id", "=",Long.parseLong(parent));
      			 filter = filter.or(new QFilter("copyfrom", "=", Long.parseLong(parent)));
      			 DynamicObject[] dync=BusinessDataServiceHelper.load(entityName, "datasource", new QFilter[] { filter });
      			 for(DynamicObject dyn:dync)
      				 {
      				      String str=dyn.getString("datasource");
      				     	if( StringUtils.isNotEmpty(str)) {
      				     		 dyn.set("datasource", "");
      				     	}
      				 }
      			 // All loaded rows are passed to save, including those whose data source was
      			 // already empty.
      			 SaveServiceHelper.save(dync);
            	}
      			 }
            // 将关联存储成员及余额方向同步给共享成员
            String formId = dimObj.getString("membermodel");
            // Intercompany member trees are left out; the change-type tree comes in for its balance
            // direction only.
            if((memberModels.contains(formId) || "bcm_changetypemembertree".equals(formId)) && !"bcm_icmembertree".equals(formId)){
            	// For example, bcm_accountmembertree copies get assostoremem only,
            	// bcm_userdefinedmembertree copies get both fields, and bcm_changetypemembertree
            	// copies get baldirection only.
            	long id = memberObj.getLong("id");
            	QFilter filter = new QFilter("model", "=", modelId);
            	filter.and(new QFilter("dimension", "=", dimId));
    			filter.and(new QFilter("copyfrom", "=", id));
            	// Ids of members copied from this one, limited to the same model and dimension.
            	Set<Long> ids = QueryServiceHelper.query(formId, "id", filter.toArray()).stream()
            			.map(m->m.getLong("id"))
            			.collect(Collectors.toSet());
            	// Copies are loaded with the source's own type, even though the ids came from
            	// formId.
            	DynamicObject[] members = BusinessDataServiceHelper.load(ids.toArray(), memberObj.getDynamicObjectType());
    			if (members.length > 0) {
    				if (memberModels.contains(formId)) {
    					// The associated storage member is written as an id, or 0L when the source
    					// has none.
    					for (DynamicObject member : members) {
    						member.set("assostoremem",
    								memberObj.get("assostoremem") == null ? 0L
    										: ((DynamicObject) memberObj.get("assostoremem")).getLong("id"));
    					}
    				}
    				// Change-type and user-defined members have their balance direction synced.
    				if ("bcm_changetypemembertree".equals(formId) || "bcm_userdefinedmembertree".equals(formId)) {
    					for (DynamicObject member : members) {
    						member.set("baldirection", memberObj.getString("baldirection"));
    					}
    				}
    				// All copies are saved together in one call after both kinds of update.
    				SaveServiceHelper.save(members);
    			}            
            }

            // 组织成员保存自定义属性值
            if ("Entity".equals(dimNum)) {
                // Custom property values are kept in separate rows for the entity member and each
                // of its share copies.
                saveCustomProValues(memberObj);
            }
            // Only entity members pass their consolidation scheme id; every other dimension passes
            // 0. The value goes through toString, so a missing scheme would fail here.
            Long cslschemeId = 0L;
            if ("Entity".equals(dimNum)) {
                cslschemeId = Long.parseLong(memberObj.get("cslscheme.id").toString());
            }
            // Records the dimension's change time for the model, scheme and dimension on every
            // save.
            DimMemberSortUtil.upadteDimChangeTime(modelId, cslschemeId, dimId,"changetime");
            // 创建olap成员
            if (!"bcm_entitymembertree".equals(entityName))
                createOlapMember(memberObj);
            // Dynamic members lock the model's dynamic computing upgrade unless config parameter
            // CM006 is true. Entity members skip the OLAP member creation just above.
            if (StorageTypeEnum.DYNAMIC.getOIndex().equals(storageType)
                    && !ConfigServiceHelper.getBoolParam(modelId, "CM006")) {
                // 锁定动态运算场景
                DynamicComputingServiceHelper.lockUpgradeModel(modelId);
            }
            // 同步olap成员的存储类型
            if (StorageTypeEnum.DYNAMIC.getOIndex().equals(storageType)) {
                // Dynamic members become DynamicCalc in OLAP. Share members and intercompany trees
                // are left as they are, and all other members become Stored.
                OlapServiceHelper.alterMemberStorageType(modelNum, dimNum, number, MemberStorageTypes.DynamicCalc);
            } else if (!StorageTypeEnum.SHARE.getOIndex().equals(storageType)
                    && !"bcm_icmembertree".equals(entityName)) {
                OlapServiceHelper.alterMemberStorageType(modelNum, dimNum, number, MemberStorageTypes.Stored);
            }
            // 保存屏蔽规则
            saveShieldRule(memberObj);
        }
    }

    /**
     * 保存组织成员及其共享成员的自定义属性值
     * @param dot
     */
    private void saveCustomProValues(DynamicObject dot) {
        // 待保存
        List<DynamicObject> waitAddDys = new ArrayList<>(10);
        // 待修改
        List<DynamicObject> waitUpdateDys = new ArrayList<>(10);
        // 当前用户id
        long currUserId = RequestContext.get().getCurrUserId();
        // 当前时间
        Date date = new Date();
        // 当前模型
        long modelId = dot.getLong("model.id");
        // 当前维度
        long dimId = dot.getLong("dimension.id");
        // The source id is listed first, so its custom values are always read and written.
        long id = dot.getLong("id");
        // 当前成员id及其共享成员ids
        List<Long> allIds = new ArrayList<>(10);
        allIds.add(id);
        // Matches the source row by id, plus every row copied from it.
        QFilter qfShare = new QFilter("copyfrom", "=", id);
        qfShare.or("id", "=", id);
        DynamicObjectCollection allDys = QueryServiceHelper.query(dot.getDynamicObjectType().getName(), "id, copyfrom", qfShare.toArray());
        // Rows with a non-zero copyfrom are the share copies, so the source row is left out here
        // and its id is not added twice.
        List<DynamicObject> shareDys = allDys.stream().filter(x -> 0L != x.getLong("copyfrom")).collect(Collectors.toList());
        Set<Long> shareIds = shareDys.stream().map(x -> x.getLong("id")).collect(Collectors.toSet());
        allIds.addAll(shareIds);
        // 已存在的自定义属性值
        QFilter qFilter = new QFilter("model", "=", modelId);
        qFilter.and("dimension", "=", dimId);
        qFilter.and("member", "in", allIds);
        DynamicObject[] cusValues = BusinessDataServiceHelper.load("bcm_dimcustompro_value", "id, member, custompro, value, modifier, modifytime",
                qFilter.toArray());
        // Existing values are keyed "memberId_customproId", so member 101 with property 7 gives
        // "101_7". Duplicate keys keep the first row.
        Map<String, DynamicObject> id2CusValues = Arrays.stream(cusValues)
                .collect(Collectors.toMap(x -> x.getLong("member.id") + "_" + x.getLong("custompro"), y -> y, (v1, v2) -> v1));
        // 维度上定义的自定义属性
        QFilter qf = new QFilter("id", "=", dimId);
        // Each row is one custom property entry of the dimension. Its entrynumber is also the name
        // of the member field that holds the value.
        DynamicObjectCollection entryDys = QueryServiceHelper.query("bcm_dimension",
                "entryentity.id, entryentity.entrynumber", qf.toArray());
        // With no entries defined on the dimension, nothing is created or updated.
        if (entryDys.size() > 0) {
            // Every member is checked against every property; a source with 2 copies and 3
            // properties makes 9 checks. Values always come from the source member dot.
            for (DynamicObject memDy : allDys) {
                long memId = memDy.getLong("id");
                for (DynamicObject entryDy : entryDys) {
                    String entryNum = entryDy.getString("entryentity.entrynumber");
                    Long entryId = entryDy.getLong("entryentity.id");
                    if (id2CusValues.get(memId + "_" + entryId) == null) {
                        // A new value row is created only when the field name and the source's
                        // value are both non-empty.
                        if (StringUtils.isNotEmpty(entryNum)
                                && StringUtils.isNotEmpty(dot.getString(entryNum))) {
                            DynamicObject dy = BusinessDataServiceHelper.newDynamicObject("bcm_dimcustompro_value");
                            dy.set("model", modelId);
                            dy.set("dimension", dimId);
                            dy.set("member", memId);
                            dy.set("dimtype", dot.getDynamicObjectType().getName());
                            dy.set("custompro", entryId);
                            dy.set("value", dot.getString(entryNum));
                            dy.set("creator", currUserId);
                            dy.set("modifier", currUserId);
                            dy.set("createtime", date);
                            dy.set("modifytime", date);
                            dy.set("status", StatusEnum.Checked.toString());
                            dy.set("enable", "1");
                            waitAddDys.add(dy);
                        }
                        // Pending inserts are flushed at 1000 rows. The check runs on every pass,
                        // including passes where no row was added.
                        if (waitAddDys.size() == 1000) {
                            SaveServiceHelper.save(waitAddDys.toArray(new DynamicObject[0]));
                            waitAddDys.clear();
                        }
                    } else {
                        // An existing row is overwritten with the source's value even when that
                        // value is empty.
                        DynamicObject cusValueDy = id2CusValues.get(memId + "_" + entryId);
                        cusValueDy.set("value", dot.getString(entryNum));
                        cusValueDy.set("modifier", currUserId);
                        cusValueDy.set("modifytime", date);
                        waitUpdateDys.add(cusValueDy);
                        if (waitUpdateDys.size() == 1000) {
                            SaveServiceHelper.save(waitUpdateDys.toArray(new DynamicObject[0]));
                            waitUpdateDys.clear();
                        }
                    }
                }
            }
            // Any remaining partial batches are saved after the loop.
            if (waitAddDys.size() > 0) {
                SaveServiceHelper.save(waitAddDys.toArray(new DynamicObject[0]));
            }
            if (waitUpdateDys.size() > 0) {
                SaveServiceHelper.save(waitUpdateDys.toArray(new DynamicObject[0]));
            }
        }
    }

    /**
     * @Description 创建Olap成员
     **/
    private void createOlapMember(DynamicObject obj) {
        String modelNum = obj.getString("model.number");
        String dimNum = obj.getString("dimension.number");
        String number = obj.getString("number");
        String parentNumber = obj.getString("parent.number");
        // The OLAP member is created under the parent number, with the aggregation operator read
        // as an int.
        int aggOprt = obj.getInt("aggoprt");
        OlapServiceHelper.createMember(modelNum, dimNum, number, aggOprt, parentNumber);
        // 内部往来版本下存在禁用记录时更新成员的缓慢变化信息
        if (ICVersionServiceHelper.isICVersion(obj.getLong("model.id"),
                dimNum) && obj.getDynamicObjectCollection("forbiddenrecords").size() > 0) {
            // Slow-changing info is updated only in an intercompany version that has forbidden
            // records. The model id is resolved again from the model number.
            ICVersionServiceHelper.updateMemberSlowEvolving(MemberReader.findModelIdByNum(modelNum), number,obj);
        }
    }

    /**
     * Merges the source's dm_entry rows into the copy, matched by dm_dim id. Matched rows get
     * dm_valstr and dm_val, unmatched rows are cloned and appended, and rows only on the copy are
     * kept. For example, source dims {1,2} and copy dims {2,3} give the copy 2 updated, 3 kept and
     * 1 added. Nothing happens when the ids are equal or the source has no rows.
     */
    private void updateDmMap(DynamicObject dot, String selectid, String sharedid, DynamicObject shareObj) {
        if (!selectid.equals(sharedid)) {// 都不相等
            DynamicObjectCollection dotDmEntry = dot.getDynamicObjectCollection("dm_entry");
            if (!CollectionUtils.isEmpty(dotDmEntry)) {
                DynamicObjectCollection dmEntry = shareObj.getDynamicObjectCollection("dm_entry");
                Map<Long, DynamicObject> dmMap = new HashMap<>();
                for (DynamicObject dm : dmEntry) {
                    // If the copy has two rows for one dimension, the later row wins in the map.
                    dmMap.put((Long) dm.getDynamicObject("dm_dim").get("id"), dm);
                }
                for (DynamicObject dotDm : dotDmEntry) {
                    if (dmMap.get(dotDm.getDynamicObject("dm_dim").get("id")) != null) {
                        DynamicObject tempDyn = dmMap.get(dotDm.getDynamicObject("dm_dim").get("id"));
                        tempDyn.set("dm_valstr", dotDm.get("dm_valstr"));
                        tempDyn.set("dm_val", dotDm.get("dm_val"));
                    } else {
                        dmEntry.add((DynamicObject) OrmUtils.clone(dotDm, true, true));
                    }
                }
            }
        }
    }

    /**
     * Storage and unshared members are linked to the rule found for their shield dimension. Label
     * and dynamic members are linked to rule 0. Other storage types, such as share, are not
     * touched.
     */
    private void saveShieldRule(DynamicObject dot) {
        String storagetype = dot.getString("storagetype");
        // 如果维度成员是存储类型则需要创建屏蔽规则
        String modelId = dot.getString("model.id");
        String entityType = dot.getDataEntityType().toString();
        ShieldRuleBulider srb = new ShieldRuleBulider(modelId);

        if (StorageTypeEnum.STORAGE.index.equals(storagetype) || StorageTypeEnum.UNSHARE.index.equals(storagetype)) {
            long srid = srb.getShieldRule(dot.getString("dimension.id"), dot.getString("shielddim"));
            if ("bcm_fymembertree".equalsIgnoreCase(entityType)) {
                // On the fiscal-year tree, the rule is saved only when existPeriodInfo returns
                // false for the member number.
                boolean notEditAble = UpgradeUtil.existPeriodInfo(LongUtil.toLong(modelId), dot.getString("number"));
                if (!notEditAble) {
                    srb.save(dot.getLong("dimension.id"), dot.getLong("id"), srid);
                }
            } else {
                srb.save(dot.getLong("dimension.id"), dot.getLong("id"), srid);
            }
        }
        // 标签和动态计算成员不关联屏蔽规则
        if (StorageTypeEnum.LABEL.index.equals(storagetype)
                || StorageTypeEnum.DYNAMIC.index.equals(storagetype)) {
            srb.save(dot.getLong("dimension.id"), dot.getLong("id"), 0L);
        }
    }

    /**
     * 在外部插件中创建维度明细数据包时使用，补齐所有权与所属组织字段值
     */
    public static void initDimensionDyObjectWithOrg(DynamicObject dy) {
        // Same status "C" as beginOperationTransaction sets, with the member enabled.
        dy.set("status", "C");
        dy.set("enable", "1");
        RequestContext tx = RequestContext.get();
        // The current local time becomes a Date through the system default zone. Create and modify
        // time get the same instant.
        LocalDateTime localDateTime = LocalDateTime.now();
        // 使用系统默认时区
        ZoneId zone = ZoneId.systemDefault();
        // LocalDateTime -> Instant,通过时区偏移量
        Instant instant = localDateTime.atZone(zone).toInstant();
        // Instant --> Date
        Date createTime = Date.from(instant);
        dy.set("createtime",createTime);
        dy.set("modifytime", createTime);
        // The user is set as a bos_user object carrying only its id, taken from getUserId of the
        // request context.
        DynamicObject user = ORM.create().newDynamicObject("bos_user");
        user.set("id", tx.getUserId());
        dy.set("creator", user);
        dy.set("modifier", user);
        // The organisation reference likewise carries only the request's org id.
        DynamicObject org = ORM.create().newDynamicObject("bos_org");
        org.set("id", tx.getOrgId());
        dy.set("org", org);
    }

    /**
     * 获取树事件模型类型 比如会计科目表 bcm_accountmembertree 维度定義 bcm_dimension
     */
    public String getModelType() {
        return "";
    }

    /**
     * 获取树模型类型
     */
    public String getTreeModelType() {
        // The value returned here is what beginOperationTransaction passes to updateParentIsLeaf;
        // a subclass can override it.
        return "";
    }

    /**
     * Called on each share copy before it is saved. It enables the copy and stamps the current
     * time and the current user id as modifier. Being protected, a subclass can extend it.
     */
    protected void editDimensionDyObject(DynamicObject dy) {
        dy.set("enable","1");
        dy.set("modifytime",new Date());
        dy.set("modifier",RequestContext.get().getCurrUserId());
    }
}
