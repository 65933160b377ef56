/*
 * Holds the two sides of an integration scheme's mapping: the source system from issrc and the
 * target from istarg, each tagged as source or not. A side writes its system's dimension entries
 * into the scheme's base entity list, one row per dimension, marked with that side.
 */
package kd.fi.bcm.business.integration.mapping;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 集成方案的映射上下文：来源系统（issrc）与目标系统（istarg）
 */
public class MappingContext {

	private final SystemSide source;
	private final SystemSide target;

	public MappingContext(DynamicObject scheme) {
		this.source = new SystemSide(scheme.getDynamicObject("issrc"), true);
		this.target = new SystemSide(scheme.getDynamicObject("istarg"), false);
	}

	public SystemSide getSource() {
		return source;
	}

	public SystemSide getTarget() {
		return target;
	}

	/**
	 * 映射的一侧：一个系统（或扩展模型）及其维度（dimentry）
	 */
	public static class SystemSide {

		private final DynamicObject system;
		/**
		 * Stored on each base entity row as issource; MappingService pairs target rows with source
		 * rows of the same number by this flag.
		 */
		private final boolean isSource;

		public SystemSide(DynamicObject system, boolean isSource) {
			this.system = system;
			this.isSource = isSource;
		}

		/**
		 * Lists this side's dimensions in the scheme's base entity list (bcm_isbaseentlist), one row each.
		 */
		public void preOutEntityData(DynamicObject scheme) {
			List<DynamicObject> rows = new ArrayList<>();
			for (DynamicObject dim : system.getDynamicObjectCollection("dimentry")) {
				DynamicObject row = BusinessDataServiceHelper.newDynamicObject(MappingService.BASE_ENTITY_LIST);
				row.set("scheme", scheme.getPkValue());
				row.set("issource", isSource);
				row.set("number", dim.getString("number"));
				row.set("name", dim.getString("name"));
				row.set("baseentity", dim.getString("baseentity"));
				rows.add(row);
			}
			// All rows are saved in one call; a system with no dimension entries saves an empty
			// array.
			SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
		}
	}
}
