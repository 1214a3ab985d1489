/*
 * Builds an entity's SplitConfig from the current request's tenant properties, and is created
 * through KMConfigService.create. A new config is made on every call, with the defaults from
 * SplitConfig kept unless a property overrides them.
 */
package kd.bos.gptas.common;

import kd.bos.context.RequestContext;
import kd.bos.gptas.api.KMConfigService;
import kd.bos.gptas.api.km.split.SplitConfig;
import kd.bos.gptas.api.vector.EmbeddingModel;
import kd.bos.gptas.utils.SystemPropertyUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 知识库配置服务：拆分配置取自租户的系统参数
 * <p>ai.km.vector.enable 为 false 时不做向量化；ai.km.embedding.model 为向量模型的枚举名</p>
 */
public class KMConfigServiceImpl implements KMConfigService {

    public static final String KEY_VECTOR_ENABLE = "ai.km.vector.enable";
    public static final String KEY_EMBEDDING_MODEL = "ai.km.embedding.model";

    @Override
    public SplitConfig getSplitConfig(String entityId) {
        // Needs a RequestContext bound to the thread. The tests set these properties as system
        // properties named tenantId + "_" + key.
        String tenantId = RequestContext.get().getTenantId();
        SplitConfig splitConfig = new SplitConfig(entityId);
        // The comparison is case-sensitive against "false", so null, blank or "FALSE" all leave
        // vectorization on.
        splitConfig.setEnableVector(!Boolean.FALSE.toString().equals(SystemPropertyUtils.getProptyByTenant(KEY_VECTOR_ENABLE, tenantId)));
        String model = SystemPropertyUtils.getProptyByTenant(KEY_EMBEDDING_MODEL, tenantId);
        if (StringUtils.isNotBlank(model)) {
            // valueOf throws IllegalArgumentException for a name that matches no constant, such as
            // a lower-case "baidu_embedding_v1".
            splitConfig.setEmbeddingModel(EmbeddingModel.valueOf(model));
        }
        return splitConfig;
    }
}
