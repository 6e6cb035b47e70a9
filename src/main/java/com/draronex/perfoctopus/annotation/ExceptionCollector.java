/*
 * Marks a method whose thrown exceptions the aspect reports; runtime retention lets the aspect
 * read remarks by reflection.
 */
package com.draronex.perfoctopus.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

//异常收集注解类，使用此注解的方法抛出异常后，会被收集上报。
@Target(value = {ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface ExceptionCollector {
    String remarks();//异常说明
}
