package kd.fi.bcm.business.invest.model;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 股权方案
 */
public class InvShareCase {

	private final DynamicObject dynamicObject;

	private InvShareCase(DynamicObject dynamicObject) {
		this.dynamicObject = dynamicObject;
	}

	/**
	 * Holds the given row itself without a copy, so changes made through getDynamicObject show
	 * through.
	 */
	public static InvShareCase genEntityBy(DynamicObject dynamicObject) {
		return new InvShareCase(dynamicObject);
	}

	public static List<InvShareCase> genEntityBy(DynamicObjectCollection rows) {
		// Keeps the row order. An empty collection gives an empty list.
		List<InvShareCase> cases = new ArrayList<>(rows.size());
		for (DynamicObject row : rows) {
			cases.add(genEntityBy(row));
		}
		return cases;
	}

	public Long getId() {
		return dynamicObject.getLong("id");
	}

	/**
	 * The model id, whether the row holds the model as a referenced object (a loaded case) or as its id (a
	 * queried row).
	 */
	public long getModelId() {
		Object model = dynamicObject.get("model");
		if (model instanceof DynamicObject) {
			return ((DynamicObject) model).getLong("id");
		}
		// For a queried row the field holds the id itself.
		return dynamicObject.getLong("model");
	}

	public DynamicObject getDynamicObject() {
		return dynamicObject;
	}
}
