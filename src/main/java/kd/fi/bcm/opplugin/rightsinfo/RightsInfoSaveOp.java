/*
 * Attaches RightsInfoSaveValidator to this operation's validation step.
 */
package kd.fi.bcm.opplugin.rightsinfo;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;

public class RightsInfoSaveOp extends AbstractOperationServicePlugIn {
	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		e.addValidator(new RightsInfoSaveValidator());
	}
}
