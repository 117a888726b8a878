package com.syratec.jmx.dynamic.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation to mark the method parameters names and descriptions for MBean operations annotated with @MBeanOperation
 * annotation.
 * 
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface MBeanParameter {

	/**
	 * Parameter name.
	 * 
	 * @return parameter name.
	 */
	public String name() default "";

	/**
	 * Parameter description.
	 * 
	 * @return parameter description.
	 */
	public String description() default "";
}
