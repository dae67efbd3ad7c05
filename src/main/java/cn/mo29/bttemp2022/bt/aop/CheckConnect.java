/*
 * Marks methods with a runtime-visible annotation that has no elements, so reflection can detect
 * it.
 */
package cn.mo29.bttemp2022.bt.aop;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface CheckConnect {
}
