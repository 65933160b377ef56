/*
 * Save operation for process-dimension members. It registers ProcessMemberSaveValidator, and
 * before the transaction it writes a log entry for each entity through
 * SaveDimMemberHelper.saveLog. After the transaction commits, any member numbered exactly "EIRpt"
 * or "ERAdj" triggers DimProcessEntity.aggEIRptAndEAdj for that member's model. Every other hook
 * defers to DimensionMemberSaveOp, and the two type getters give it the process entity names.
 */
package kd.fi.bcm.opplugin.dimension;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.fi.bcm.business.dimension.helper.SaveDimMemberHelper;
import kd.fi.bcm.business.upgrade.DimProcessEntity;

/**
 * 流程维的保存校验
 */
public class ProcessMemberSaveOp extends DimensionMemberSaveOp {
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // The registered validator only runs the inherited DimensionMemberSaveValidator checks.
        e.addValidator(new ProcessMemberSaveValidator());
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        DynamicObject[] dys = e.getDataEntities();
        for(DynamicObject dy : dys){
            SaveDimMemberHelper.saveLog(dy);
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        // Every entity is read, so a batch save triggers the aggregation check for each member.
        for (DynamicObject dot : e.getDataEntities()) {
            String number = dot.getString("number");
            // The match is exact and case-sensitive, so a member numbered "eirpt" does not trigger
            // the aggregation.
            if ("EIRpt".equals(number) || "ERAdj".equals(number)) {
            	// The dotted path reads the number of the model the member belongs to, which is
            	// the key the aggregation takes.
            	String modelNum = dot.getString("model.number");
            	DimProcessEntity.aggEIRptAndEAdj(modelNum);
            }
        }
    }

	@Override
	public String getModelType() {
		// The member and tree entity names are the only project-specific values this class hands
		// to the base operation.
		return "bcm_processmember";
	}

	@Override
	public String getTreeModelType() {
		return "bcm_processmembertree";
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
	}
}
