/*
 * Stand-in for the annotation of the vip.jcfd framework's operation-log module, which is not part
 * of this project. Nothing here reads it.
 */
package vip.jcfd.log.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 操作日志
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Log {

    /**
     * 操作描述
     */
    String value();
}
