/*
 * Annotation that marks types, methods, fields or other annotations as configurable, with an
 * optional free-text description.
 */
package kd.bos.gptas.config;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * 标记可配置项、方法、枚举选项等
 */
@Target({
        ElementType.TYPE,
        ElementType.METHOD,
        ElementType.FIELD,
        ElementType.ANNOTATION_TYPE
})
@Documented
public @interface ConfigurableItem {

    String desc() default "";
}
