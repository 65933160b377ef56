package kd.fi.bcm.opplugin.integration;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;

/**
 * @description 数据集成操作插件
 */
public class DataIntegrationOp extends AbstractOperationServicePlugIn {

}
