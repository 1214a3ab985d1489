/*
 * Reads system properties with an optional tenant-specific override, where the tenant key is the
 * tenant id, an underscore and the key. getInteger converts such a value to an Integer and falls
 * back to a default.
 */
package kd.bos.gptas.utils;

import kd.bos.context.RequestContext;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkInternal;

/**
 * AI 配置读取配置相关工具类
 */
public class SystemPropertyUtils {

    /**
     * 获取系统参数(如果为空则获取需要默认值)
     *
     * @param tenantId     租户id
     * @param key          参数键
     * @param defaultValue 默认值
     * @return 目标参数值
     */
    @SdkInternal
    public static Integer getInteger(String tenantId ,String key, Integer defaultValue) {

        // For tenant t1 and key k, t1_k or else k is read; a value such as 42 gives 42, while an
        // empty or non-numeric one gives defaultValue.
        Integer returnValue = defaultValue;
        String keyValue = getProptyByTenant(key , tenantId);
        if (StringUtils.isNotEmpty(keyValue) && StringUtils.isNumericString(keyValue)) {
            returnValue = Integer.parseInt(keyValue);
        }
        return returnValue;
    }

    /**
     * 获取系统参数，如果租户有设置则优先取租户的值，没有则取全局的值
     * @param key 参数键
     * @param tenantId 租户id
     * @return 目标参数值
     */
    @SdkInternal
    public static String getProptyByTenant(String key,String tenantId){

        String pValue;
        //租户id不为空时，先从租户参数里面拿值，没有租户再拿全局值
        if(StringUtils.isNotEmpty(tenantId)){
            // The tenant value wins when it is non-empty; otherwise the global key is read.
            pValue = System.getProperty(tenantId +"_"+key);
            if(StringUtils.isEmpty(pValue)){
                pValue = System.getProperty(key);
            }
        }else {
            pValue = System.getProperty(key);
        }

        return pValue;
    }

    /**
     * Same lookup as getProptyByTenant, but the tenant id comes from the current RequestContext,
     * which must be set.
     */
    @SdkInternal
    public static String getPropertyByTenant(String key) {
        RequestContext requestContext = RequestContext.get();
        String pValue = System.getProperty(requestContext.getTenantId() + "_" + key);
        if (StringUtils.isEmpty(pValue)) {
            pValue = System.getProperty(key);
        }
        return pValue;
    }
}
