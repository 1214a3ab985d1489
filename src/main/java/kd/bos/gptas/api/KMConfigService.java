/*
 * Declares how a knowledge entity's split settings are looked up; create returns the
 * implementation that reads tenant properties.
 */
package kd.bos.gptas.api;

import kd.bos.gptas.api.km.split.SplitConfig;
import kd.bos.gptas.common.KMConfigServiceImpl;

/**
 * 知识库配置服务
 */
public interface KMConfigService {

    static KMConfigService create() {
        return new KMConfigServiceImpl();
    }

    SplitConfig getSplitConfig(String entityId);
}
