package kd.fi.bcm.business.mq.consumer;

/**
 * 消息发布
 */
public class MQMessagePublisherServiceHelper {

	/**
	 * 通知各节点清除体系下该成员模型的成员缓存
	 */
	public static void publishClearDimMemberCache(String modelNumber, String memberTreeEntity) {
		throw new UnsupportedOperationException(
				"MQMessagePublisherServiceHelper.publishClearDimMemberCache: implemented with its job");
	}
}
