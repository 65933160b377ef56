/*
 * Copies newly added permission rows of a saved guide menu down to all of its descendant menus
 * within the operation's transaction. It first diffs each saved menu's guidepermentry rows against
 * the stored copy by user id. Each new row is then added to every descendant whose entry has no
 * row for that user, and the changed descendants are saved. Descendants come from all
 * bcm_guidemenu records of the first entity's model, indexed by parent id and walked recursively
 * by findAllChild. When the "fromoutside" option variable is set, every row counts as new and only
 * the menu named by "childId" is a target.
 */
package kd.fi.bcm.opplugin.guidemenu;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Multimap;
import com.google.common.collect.Table;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.util.GlobalIdUtil;

public class GuideMenuPermSaveOp extends AbstractOperationServicePlugIn {

    /**
     * 权限继承下级
     * 如果手动去授权某节点且该节点有子节点，
     * 判断授权的用户在于其子节点的权限关系
     * 如果没有自动将存在的权限关系赋予该子节点
     * 该子节点有其子节点的话，向下同样依次处理。
     * @param e
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // The stored copies are loaded by id before this save commits, so they hold the pre-save
        // rows to diff against; dataEntities[0] supplies the entity type, so at least one entity
        // is required.
        DynamicObject[] dataEntities = e.getDataEntities();
        DynamicObject[] originEntities = BusinessDataServiceHelper
                .load(Stream.of(dataEntities).map(v -> v.getLong("id")).toArray(),
                        dataEntities[0].getDataEntityType());
        // Collectors.toMap throws IllegalStateException if two loaded records share an id.
        Map<Long, DynamicObject> originEntitiesMap = Stream.of(originEntities)
                .collect(Collectors.toMap(v -> v.getLong("id"), v -> v));

        //保存后比保存前分录数多了哪些数据行
        Multimap<Long, DynamicObject> entryMoreThanBefore = ArrayListMultimap.create();
        for (DynamicObject entity : dataEntities) {
            DynamicObjectCollection guidePermEntry = entity.getDynamicObjectCollection("guidepermentry");
            DynamicObject originEntity = originEntitiesMap.get(entity.getLong("id"));
            DynamicObjectCollection oriGuidePermEntry = originEntity.getDynamicObjectCollection("guidepermentry");
            for (DynamicObject guideRow : guidePermEntry) {
                boolean exist = false;
                // For outside calls the comparison is skipped, so exist stays false and every row
                // of the saved entry is treated as new.
                if (!isFromOutInvoke()) {
                    for (DynamicObject oriGuideRow : oriGuidePermEntry) {
                        // Rows match by user id only, so a row whose etype changed for a user
                        // already present is not treated as new.
                        if (guideRow.getLong("eusers.id") == oriGuideRow.getLong("eusers.id")) {
                            exist = true;
                            break;
                        }
                    }
                }
                if (!exist)
                    entryMoreThanBefore.put(entity.getLong("id"), guideRow);
            }
        }
        // Nothing new means no child lookup and no save.
        if (entryMoreThanBefore.isEmpty())
            return;
        Set<Long> allChildId = new HashSet<>();
        Multimap<Long, Long> childs = ArrayListMultimap.create();
        if (isFromOutInvoke()) {
            // Long.valueOf throws NumberFormatException when the variable is not a number; the
            // child is filed under the first entity's id only.
            Long childId = Long.valueOf(operateOption.getVariableValue("childId"));
            allChildId.add(childId);
            childs.put(dataEntities[0].getLong("id"), childId);
        } else {
            //从数据库中查询所有子节点
            DynamicObject guideMenuDyn = QueryServiceHelper.queryOne("bcm_guidemenu", "model", QFilter.of("id = ?", dataEntities[0].getLong("id")).toArray());
            // All menus of the first entity's model are loaded, so every entity in the batch is
            // expected to share that model.
            Map<Object, DynamicObject> menuDynCollection = BusinessDataServiceHelper.loadFromCache(MetadataServiceHelper.getDataEntityType("bcm_guidemenu"), QFilter.of("model = ?", guideMenuDyn.getLong("model")).toArray());
            Table<Long, Long, DynamicObject> menuTable = HashBasedTable.create();
            if (menuDynCollection != null && menuDynCollection.size() > 0) {
                // Row key is the parent id and column key the menu id, so menuTable.row(p) gives
                // p's direct children; for menus 1→2→3, row(1)={2} and row(2)={3}.
                menuDynCollection.forEach((k, v) -> menuTable.put(v.getLong("parent.id"), v.getLong("id"), v));
            }
            for (DynamicObject entity : dataEntities) {
                // The entity's own id is passed as root so descendants at every depth are filed
                // under that top menu.
                findAllChild(entity,  childs, allChildId, menuTable, entity.getLong("id"));
            }
        }
        DynamicObject[] allChildPerm = BusinessDataServiceHelper.load(allChildId.toArray(), dataEntities[0].getDataEntityType());
        Map<Long, DynamicObject> allChildPermMap = Stream.of(allChildPerm).collect(Collectors.toMap(k -> k.getLong("id"), v -> v));
        Map<Long,DynamicObject> dyns = new HashMap<>();
        // Guava's keys() yields a menu id once per new row, so the same children are revisited;
        // rows added on an earlier pass then match by user and are not added twice.
        for (Long entryId : entryMoreThanBefore.keys()) {
            Collection<DynamicObject> moreColl = entryMoreThanBefore.get(entryId);
            Collection<Long> childIdsTemp = childs.get(entryId);
            for (Long childIdTemp : childIdsTemp) {
                DynamicObject childPermDyn = allChildPermMap.get(childIdTemp);
                DynamicObjectCollection permEntryCollTemp = childPermDyn.getDynamicObjectCollection("guidepermentry");
                //判断多出的数据行在子权限集合中是否存在，不存在则赋予权限
                for (DynamicObject more : moreColl) {
                    boolean exist = false;
                    // seqMax only reaches the entry's highest seq when no row matches, which is
                    // the only case that uses it; with seqs 1, 2, 5 the new row gets 6, and with
                    // an empty entry it gets 1.
                    int seqMax = 0;
                    for (DynamicObject permEntry : permEntryCollTemp) {
                        if (more.getLong("eusers.id") == permEntry.getLong("eusers.id")) {
                            exist = true;
                            break;
                        }
                        if (permEntry.getInt("seq") > seqMax)
                            seqMax = permEntry.getInt("seq");
                    }
                    if (!exist) {
                        // The new row copies etype and eusers from the source row and gets a fresh
                        // global id.
                        DynamicObject addNew = permEntryCollTemp.addNew();
                        addNew.set("etype", more.get("etype"));
                        addNew.set("eusers", more.get("eusers"));
                        seqMax++;
                        addNew.set("seq", seqMax);
                        addNew.set("id", GlobalIdUtil.genGlobalLongId());
                    }
                }
                // Each visited child goes into dyns even if no row was added, so it is saved
                // anyway; keying by id saves it once.
                dyns.put(childIdTemp, childPermDyn);
            }
        }
        //保存
        if (dyns.size() > 0) {
            SaveServiceHelper.save(dyns.values().toArray(new DynamicObject[0]));
        }
    }

    /**
     * 是否从外部发起调用的权限关系保存操作
     */
    public boolean isFromOutInvoke() {
        // Only the variable's presence is checked; its value is never read.
        return operateOption.containsVariable("fromoutside");
    }

    /**
     * 寻路所有子节点
     */
    private void findAllChild(DynamicObject entity, Multimap<Long, Long> childs,
                              Set<Long> allChildId, Table<Long, Long, DynamicObject> menuTable, Long root) {
        // The row map is child id to menu; a leaf gives an empty map, which ends the recursion.
        Map<Long, DynamicObject> row = menuTable.row(entity.getLong("id"));
        allChildId.addAll(row.keySet());
        // Children are filed under root, not the current node, so the caller's map lists all
        // descendants of each top menu.
        childs.putAll(root,row.keySet());
        for (DynamicObject temp : row.values()) {
            findAllChild(temp, childs, allChildId, menuTable, root);
        }
    }

}
