/*
 * Saves one task configuration node in two phases. Before the transaction, it builds a new
 * bcm_taskconfig object (or loads the existing one) from the first submitted entity. It copies
 * tree, schedule and reminder fields and prepares report-template and predecessor-task entry
 * objects. Inside the transaction, it saves the node, marks its parent as non-leaf, replaces the
 * old entries with the new ones and refreshes task status. Instance fields carry state between the
 * phases, so onAddValidators, beforeExecuteOperationTransaction and beginOperationTransaction must
 * run in that order.
 */
package kd.fi.bcm.opplugin.task;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.serviceHelper.MyTaskStatusHelper;
import kd.fi.bcm.business.task.TaskUtil;
import kd.fi.bcm.common.enums.TaskTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;

/**
 * 
*  新增和编辑保存逻辑处理类
 */
public class TaskConfigSaveOp extends AbstractOperationServicePlugIn{
	
	/**
	 * Created in onAddValidators, so both later phases rely on that hook having run first.
	 */
	protected WatchLogger log;
	
	/**
	 * Node being saved: a fresh bcm_taskconfig for the two add save types, or the loaded row for
	 * edit. It is built before the transaction and persisted inside it.
	 */
	private DynamicObject dy;
	
	/**
	 * New bcm_taskforpre entries, one per submitted predecessor row. They receive the node id and
	 * order only after the node is saved.
	 */
	private Object[] preTasks;
	
	//任务表单模板对象
	private Object[] taskTemplates;
	
	private Object[] objPreTaskIds;	// 编辑保存时原有的前置任务分录id
	
	/**
	 * Existing bcm_tasktem entry ids, filled only on edit and deleted before the new template
	 * entries are saved.
	 */
	private Object[] objTaskTemIds;
	
	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		e.addValidator(new TaskConfigSaveValidator());
		log = BcmLogFactory.getWatchLogInstance(this.getClass());
	}
	
	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		log.startWatch();
		// Only the first submitted entity is processed.
		DynamicObject dynamicObject = e.getDataEntities()[0];
		String saveType=dynamicObject.getString("savetype");
		int taskType=dynamicObject.getInt("tasktype");
		if("baritemaddsub".equals(saveType) || "baritemaddlevel".equals(saveType)){
			dy = BusinessDataServiceHelper.newDynamicObject("bcm_taskconfig");
			assembleTaskTabObject(dy,dynamicObject);
			// Only newly created nodes get the new-dimension initialisation; an edited node keeps
			// what it has.
			TaskUtil.initNewDimensionDyObject(dy);
			if(taskType == TaskTypeEnum.REPORT.getValue()
					|| taskType == 5){
				assembleTaskConfigObject(dy,dynamicObject);
			}
		}else if("edit".equals(saveType)){
			// On edit the target row id arrives as a string in tablefkid and is parsed to long, so
			// a non-numeric value throws here.
			long id = Long.parseLong(dynamicObject.getString("tablefkid"));
			dy = BusinessDataServiceHelper.loadSingle(id, "bcm_taskconfig");
			assembleTaskTabObject(dy,dynamicObject);
			if(taskType == TaskTypeEnum.REPORT.getValue()
					|| taskType == 5){
				assembleTaskConfigObject(dy,dynamicObject);
				// Capturing the old entry ids lets the transaction delete them and write the
				// submitted set, so entries are replaced rather than appended.
				objPreTaskIds = TaskUtil.getTaskForPreEntryId(id);
				objTaskTemIds = TaskUtil.getTaskTemEntryId(id);
			}
		}
		log.info("beforeExecuteOperationTransaction耗时---------------------------------");
	}
	
	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		log.info("beginOperationTransaction耗时---------------------------------");
		Object[] objs = new Object[1];
		objs[0] = dy;
		// The returned array is used because its object carries the id, which a new node only gets
		// once saved.
		objs= SaveServiceHelper.save(dy.getDataEntityType(),objs);
		//更新父节点的isleaf标记
		DynamicObject dynamicObject = e.getDataEntities()[0];
		// Marks the parent of the incoming entity as having children (isleaf 0), including on edit, so the parent
		// id must resolve to an existing bcm_taskconfig row or loadSingle gives nothing to set.
		DynamicObject parent=BusinessDataServiceHelper.loadSingle(dynamicObject.getLong("parent.id"),"bcm_taskconfig","isleaf");
		parent.set("isleaf", 0);
		SaveServiceHelper.save(new DynamicObject[] { parent });
		long id = ((DynamicObject)objs[0]).getLong("id");

		// Entries can be linked only now, since they need the node id from the save above.
		assembleArrayId(id,preTasks);
		assembleArrayId(id,taskTemplates);
			
		//删除当前关联的任务模板对象
		if(objTaskTemIds != null && objTaskTemIds.length > 0){
			DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("bcm_tasktem"), objTaskTemIds);
		}
		if(taskTemplates != null && taskTemplates.length > 0){
			SaveServiceHelper.save(((DynamicObject)taskTemplates [0]).getDataEntityType(),taskTemplates);
		}
		//删除当前关联的前置任务对象
		if(objPreTaskIds != null && objPreTaskIds.length > 0){
			DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("bcm_taskforpre"), objPreTaskIds);
		}
		if(preTasks != null && preTasks.length > 0){
			SaveServiceHelper.save(((DynamicObject)preTasks[0]).getDataEntityType(),preTasks);
		}
		log.info("beginOperationTransaction耗时end---------------------------------");
		// Runs after every entry is written, so the status refresh sees the final node.
		MyTaskStatusHelper.refreshTaskStatusRecord(new DynamicObject[] { dy });
		List<Object> list = new ArrayList<>();
		list.add(id);
		// Reports the saved node id as the operation's only successful key.
		operationResult.setSuccessPkIds(list);
		log.info("任务状态耗时end---------------------------------");
	}
	
	/**
	 * 
	 *@description: 组装TaskConfig实体对象
	 */
	private void assembleTaskTabObject(DynamicObject dy,DynamicObject dynamicObject){
		String number=dynamicObject.getString("number");
		String name=dynamicObject.getString("name");
		int tasktype=dynamicObject.getInt("tasktype");
		String description=dynamicObject.getString("description");
		long taskcatalogId=dynamicObject.getLong("taskcatalog");
		// The model arrives as a string and is parsed to long, so it must be numeric.
		long modelId=Long.parseLong(dynamicObject.getString("model"));
		int level=dynamicObject.getInt("level");
		int kseq=dynamicObject.getInt("kseq");
		int isleaf = dynamicObject.getInt("isleaf");
		long parentId = dynamicObject.getLong("parent.id");
		String longNumber= dynamicObject.getString("longnumber");
		dy.set("number", number);
		dy.set("name", name);
		dy.set("tasktype", tasktype);
		dy.set("discription", description);
		dy.set("taskcatalog", taskcatalogId);
		dy.set("model", modelId);
		dy.set("level", level);
		dy.set("kseq", kseq);
		dy.set("isleaf",isleaf);
		dy.set("parent", parentId);
		String saveType=dynamicObject.getString("savetype");
		// Only new nodes get a long number: the submitted longnumber joined to the number with a
		// dot. For example, "T01" and "T0101" give "T01.T0101". Edits keep the stored value.
		if(!"edit".equals(saveType))
			dy.set("longnumber",longNumber+"."+number);
		// Works on the field dy rather than the parameter; they are the same object because each
		// caller passes the field.
		DimensionServiceHelper.assemModifyField(this.dy);
	}
	
	/**
	 * 
	 *@description: 组装 TaskConfig其他实体对象
	 */
	private void assembleTaskConfigObject(DynamicObject dy,DynamicObject dynamicObject){
		// Schedule values are copied unchanged; the reminder fields below derive from them.
		Date startTime=dynamicObject.getDate("starttime");	
		Date endTime=dynamicObject.getDate("endtime");
		int planUseTime=dynamicObject.getInt("planusetime");
		dy.set("starttime", startTime);
		dy.set("endtime", endTime);
		dy.set("planusetime", planUseTime);
		
		DynamicObjectCollection dcs=dynamicObject.getDynamicObjectCollection("reporttemplates");
		assembleObjectArray(dcs,"bcm_tasktem");
		dcs=dynamicObject.getDynamicObjectCollection("pretasks");
		assembleObjectArray(dcs,"bcm_taskforpre");
		assemWarningField(dy, dynamicObject);
		
	}
	
	private void assembleObjectArray(DynamicObjectCollection dcs,String entityName){
		String fieldName = "";
		// A null or empty collection leaves the matching array untouched, so no entries of that
		// kind are built here.
		if(dcs!= null && dcs.size() > 0){
			if("bcm_taskforpre".equals(entityName))
	    	{
	    		fieldName="taskforpre";
	    		preTasks= new Object[dcs.size()];
	    	}else{
	    		fieldName="template";
	    		taskTemplates= new Object[dcs.size()];
	    	}
			int i = 0;
			for (DynamicObject dy : dcs) {
				DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(entityName);
				// Reads the element at index 1 of each row as a referenced object and stores its
				// id in taskforpre or template.
				dynamicObject.set(fieldName, ((DynamicObject)dy.get(1)).getLong("id"));
				if("taskforpre".equals(fieldName))
		    	{
		    		fieldName="taskforpre";
		    		preTasks[i] = dynamicObject;
		    	}else{
		    		fieldName="template";
		    		taskTemplates[i] = dynamicObject;
		    	}
				i++;
			}
		}
	}
	private void assembleArrayId(long id,Object[] objs){
		if(objs!= null && objs.length > 0){
			// The kseq value follows the submitted row order from 0 to n-1; for example, three
			// predecessors get 0, 1 and 2.
			for (int i = 0; i <objs.length; i++) {
				((DynamicObject)objs[i]).set("taskconfig", id);
				((DynamicObject)objs[i]).set("kseq", i);
			}
		}
	}
	/*
	 * 提醒字段
	 */
	private void assemWarningField(DynamicObject dy,DynamicObject dynamicObject){
		int value;
		//警告起始时间
		value=dynamicObject.getInt("radiogroupfield");
		assembleWarningBeginTime(dy, value,dynamicObject);
		//警告频率
		value=dynamicObject.getInt("radiogroupfield1");
		assembleWarningFrequency(dy,value,dynamicObject);
		//超期频率
		value=dynamicObject.getInt("radiogroupfield11");
		assembleOutFrequency(dy,value,dynamicObject);
	}
	
	private void assembleWarningBeginTime(DynamicObject dy,int value,DynamicObject dynamicObject){
		// Type 1 clears the begin time, type 2 derives it from the end time, and type 3 takes the
		// chosen date; other values leave both fields as they were.
		switch (value) {
		case 1:
			dy.set("warningbegintime", null);
			dy.set("warningbegintype", 1);
			break;
		case 2:
			//按截止日期往前推算提醒开始时间
			Date date = dynamicObject.getDate("endtime");
			Date newdate=new Date(date.getTime());
			int leftTime=dynamicObject.getInt("integerfield");
			// Steps back integerfield minus one whole days from the end time, using a long factor
			// so the millisecond product cannot overflow int. For example, an end time on day 10
			// with integerfield 3 gives day 8, and integerfield 1 gives the end time itself.
			newdate.setTime(date.getTime() - (leftTime-1)*24L*60*60*1000);
			dy.set("warningbegintime", newdate);
			dy.set("warningbegintype", 2);
			break;
		case 3:
			dy.set("warningbegintime", dynamicObject.getDate("datefield"));
			dy.set("warningbegintype", 3);
			break;
		default:
			break;
		}
	}
	
	private void assembleWarningFrequency(DynamicObject dy, int value, DynamicObject dynamicObject) {
		// Maps radio choices 1 to 4 onto stored values 2, 4, 6 and 8; any other choice keeps the
		// current value.
		switch (value) {
		case 1:
			dy.set("warningfrequency", 2);
			break;
		case 2:
			dy.set("warningfrequency", 4);
			break;
		case 3:
			dy.set("warningfrequency", 6);
			break;
		case 4:
			dy.set("warningfrequency", 8);
			break;
		default:
			break;
		}
	}

	private void assembleOutFrequency(DynamicObject dy, int value, DynamicObject dynamicObject){
		// Uses the same 1-to-4 onto 2-to-8 mapping as the warning frequency, written to
		// outfrequency instead.
		switch (value) {
		case 1:
			dy.set("outfrequency", 2);
			break;
		case 2:
			dy.set("outfrequency", 4);
			break;
		case 3:
			dy.set("outfrequency", 6);
			break;
		case 4:
			dy.set("outfrequency", 8);
			break;
		default:
			break;
		}
	}
}
