package kd.fi.bcm.business.util;

import java.util.Collections;

import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;

/**
 * 升级相关判断
 */
public class UpgradeUtil {

	/**
	 * True when the model's cube already holds period data of the year number.
	 */
	public static boolean existPeriodInfo(Long modelId, String fyNumber) {
		// An unknown model id gives a null number, and the answer is false without reading the
		// cube.
		String modelNumber = MemberReader.findModelNumberById(modelId);
		return modelNumber != null && OlapServiceHelper.hasOlapData(modelNumber, Collections.singletonList(fyNumber),
				DimTypesEnum.YEAR.getNumber());
	}
}
