package com.syratec.jmx.dynamic.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation to mark the field as MBean attribute.
 * 
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface MBeanFieldAttribute {

	/**
	 * Attribute name. If not specified field name with capitalized first letter will be used.
	 * 
	 * @return attribute name.
	 */
	public String name() default "";

	/**
	 * Attribute description.
	 * 
	 * @return attribute description.
	 */
	public String description() default "";

	/**
	 * Is attribute readable over JMX.
	 * 
	 * @return true if attribute is readable.
	 */
	public boolean readable() default true;

	/**
	 * Is attribute writable over JMX.
	 * 
	 * @return true if attribute is writable.
	 */
	public boolean writable() default true;
}
