/*
 * Immutable, serializable context of model, scenario, fiscal year, period and entity, each a
 * SimpleItem, created through newOne. The id getters and getModelNum return null when their item
 * is null, so callers can read an incomplete context. Reading an item's number directly needs that
 * item to be set.
 */
package kd.fi.bcm.business.model;

import java.io.Serializable;

/**
 * 固定维度上下文：体系、情景、财年、期间、组织
 */
public class FixedItem implements Serializable {

	private static final long serialVersionUID = 1L;

	private final SimpleItem model;

	private final SimpleItem scenario;

	private final SimpleItem fy;

	private final SimpleItem period;

	private final SimpleItem entity;

	private FixedItem(SimpleItem model, SimpleItem scenario, SimpleItem fy, SimpleItem period, SimpleItem entity) {
		this.model = model;
		this.scenario = scenario;
		this.fy = fy;
		this.period = period;
		this.entity = entity;
	}

	public static FixedItem newOne(SimpleItem model, SimpleItem scenario, SimpleItem fy, SimpleItem period,
			SimpleItem entity) {
		return new FixedItem(model, scenario, fy, period, entity);
	}

	public SimpleItem getModel() {
		return model;
	}

	public SimpleItem getScenario() {
		return scenario;
	}

	public SimpleItem getFy() {
		return fy;
	}

	public SimpleItem getPeriod() {
		return period;
	}

	public SimpleItem getEntity() {
		return entity;
	}

	public Long getModelId() {
		return idOf(model);
	}

	public String getModelNum() {
		return model == null ? null : model.getNumber();
	}

	public Long getScenarioId() {
		return idOf(scenario);
	}

	public Long getFyId() {
		return idOf(fy);
	}

	public Long getPeriodId() {
		return idOf(period);
	}

	public Long getEntityId() {
		return idOf(entity);
	}

	/**
	 * Shared null guard for the id getters; an item whose id is null also gives null.
	 */
	private static Long idOf(SimpleItem item) {
		return item == null ? null : item.getId();
	}
}
