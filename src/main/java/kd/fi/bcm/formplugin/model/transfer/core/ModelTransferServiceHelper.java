package kd.fi.bcm.formplugin.model.transfer.core;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * 体系迁移服务
 */
public class ModelTransferServiceHelper {

	/**
	 * Entities that model transfer carries besides the dimensions, each keyed by its "model" field; their
	 * rows go with the model when it is deleted.
	 */
	public static final List<String> addEntitys = Collections.unmodifiableList(Arrays.asList(
			"bcm_checktmpl", "bcm_checkrecord", "bcm_adjsetting", "bcm_linkagemapping", "bcm_invelimtemplate",
			"bcm_invsheetttplentrys", "bcm_template_dimsetting", "bcm_dimension_ext", "bcm_structofextend",
			"bcm_dimchangerecord"));

	/**
	 * The list is the only member, so the private constructor stops anyone from creating an
	 * instance of this holder.
	 */
	private ModelTransferServiceHelper() {
	}
}
