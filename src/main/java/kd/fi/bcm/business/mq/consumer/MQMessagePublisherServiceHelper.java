package kd.fi.bcm.business.mq.consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.cache.CommonCache;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * 消息发布
 */
public class MQMessagePublisherServiceHelper {

	/**
	 * 通知各节点清除体系下该成员模型的成员缓存: the cached rows (MemberReader.getDimensionDynById) of every
	 * dimension of the model whose members that tree holds are dropped.
	 */
	public static void publishClearDimMemberCache(String modelNumber, String memberTreeEntity) {
		CommonCache cache = GlobalCacheServiceHelper.getCommonCache();
		// Matches dimensions by model number and member tree entity. A tree used by several
		// dimensions clears each of them.
		for (DynamicObject dim : QueryServiceHelper.query("bcm_dimension", "id",
				new QFilter("model.number", "=", modelNumber).and("membermodel", "=", memberTreeEntity).toArray())) {
			// The key must stay equal to the one MemberReader caches under, which is DIM_DYN_KEY
			// plus the dimension id.
			cache.invalidateByKey(MemberReader.DIM_DYN_KEY + dim.getLong("id"));
		}
	}
}
