package kd.fi.bcm.business.integration.mapping;

import java.util.Locale;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 扩展模型的集成方案：预置维度与映射数据，目标一侧为扩展模型（extendsmodel）的维度
 */
public class ExtendDim4ISSchemeService {

	private final DynamicObject scheme;

	public ExtendDim4ISSchemeService(DynamicObject scheme) {
		this.scheme = scheme;
	}

	/**
	 * Stores the extension table name upper-cased (the form the save checks it by), lists the source system's and
	 * the extension model's dimensions as the scheme's base entities and inserts the preset dimension mapping.
	 */
	public void insertDimPerData() {
		// Locale.ENGLISH keeps the upper-casing independent of the server locale, so the letter i
		// always becomes I.
		scheme.set("extendstable", scheme.getString("extendstable").toUpperCase(Locale.ENGLISH));
		// A scheme without a source system lists only the extension model's dimensions.
		if (scheme.getDynamicObject("issrc") != null) {
			new MappingContext.SystemSide(scheme.getDynamicObject("issrc"), true).preOutEntityData(scheme);
		}
		new MappingContext.SystemSide(scheme.getDynamicObject("extendsmodel"), false).preOutEntityData(scheme);
		// Must run last, because it reads the base entity rows written just above. Replace mode
		// drops any earlier mapping first.
		new MappingService(scheme, true).insertDimPreData();
	}
}
