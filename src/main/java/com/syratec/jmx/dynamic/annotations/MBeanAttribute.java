package com.syratec.jmx.dynamic.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation to mark the method as getter/setter for MBean attribute. MBean attribute name will be derived from method
 * name if not specified explicitely.
 * 
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface MBeanAttribute {

	/**
	 * Attribute name. This is optional as attribute name will be derived from method name according MBean coding
	 * conventions.
	 * 
	 * @return attribute name.
	 */
	public String name() default "";

	/**
	 * Attribute description. This is optional.
	 * 
	 * @return attribute description.
	 */
	public String description() default "";
}
