/*
 * Base for attribute handlers: subclasses report readability and writability, read and write the
 * value on a target object, and describe themselves as MBeanAttributeInfo.
 */
package com.syratec.jmx.dynamic.impl;

import javax.management.IntrospectionException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanException;
import javax.management.ReflectionException;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.FieldDefaults;

@FieldDefaults(level = AccessLevel.PRIVATE)
@Getter
@Setter
abstract class AttributeInfo {

	/**
	 * Starts empty so callers can test isEmpty without a null check.
	 */
	private String description = "";

	abstract boolean isReadable();

	abstract boolean isWritable();

	abstract Object getValue(Object mbean) throws MBeanException, ReflectionException;

	abstract void setValue(Object mbean, Object value) throws MBeanException, ReflectionException;

	/**
	 * The name comes from the map key, not from the handler.
	 */
	abstract MBeanAttributeInfo getMbeanAttributeInfo(String name) throws IntrospectionException;
}
