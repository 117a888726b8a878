package com.syratec.jmx.dynamic.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation to mark the class which instances should be registered in DynamicMBeanAPI.
 * 
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface MBean {

	/**
	 * MBean object name to register. Default value is no name. NOTE! if you use a custom object name registration with
	 * DynamicMBeanAPI you have to take care about uniqueness of object names.
	 * 
	 * @see com.syratec.jmx.dynamic.DynamicMBeanAPI#registerMBean
	 * 
	 * @return object name string.
	 */
	public String objectName() default "";

	/**
	 * MBean description.
	 * 
	 * @return MBean description.
	 */
	public String description() default "";
}
