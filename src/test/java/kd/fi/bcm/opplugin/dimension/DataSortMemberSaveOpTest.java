package kd.fi.bcm.opplugin.dimension;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;

class DataSortMemberSaveOpTest {

	@Test
	void savesDataSortsAndReportsARuleOnceThoughTwoValidatorsCheckIt() {
		MemberTree t = new MemberTree("DsTestModel", "DataSort", "bcm_datasortmembertree");
		assertTrue(t.save(t.member("TDS1", "Actual", t.root), t.member("TDS2", "Budget", t.root)).isSuccess());
		assertEquals(1, MemberTree.logs("TDS2"));
		OperationResult repeated = t.save(t.member("TDS1", "Actual", t.root));
		assertEquals(1, repeated.getAllErrorInfo().size());
		assertEquals("“编码”已存在。", t.error(repeated));
	}
}
