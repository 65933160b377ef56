package kd.fi.bcm.business.integration.mapping;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 集成方案的映射上下文：来源系统（issrc）与目标系统（istarg）
 */
public class MappingContext {

	private final SystemSide source;
	private final SystemSide target;

	public MappingContext(DynamicObject scheme) {
		this.source = new SystemSide(scheme.getDynamicObject("issrc"));
		this.target = new SystemSide(scheme.getDynamicObject("istarg"));
	}

	public SystemSide getSource() {
		return source;
	}

	public SystemSide getTarget() {
		return target;
	}

	/**
	 * 映射的一侧（来源或目标系统）
	 */
	public static class SystemSide {

		private final DynamicObject system;

		public SystemSide(DynamicObject system) {
			this.system = system;
		}

		/**
		 * 为集成方案准备这一侧的实体数据
		 */
		public void preOutEntityData(DynamicObject scheme) {
			throw new UnsupportedOperationException("MappingContext.SystemSide.preOutEntityData: implemented with its job");
		}
	}
}
