/*
 * Exposes one reflected field as a JMX attribute. Readability and writability come from the flags
 * passed to the package-private constructor, in the order field, isReadable, isWritable, rather
 * than from the field's modifiers. Reads go straight through Field.get and writes through
 * Field.set. Any failure from either is wrapped in a ReflectionException.
 */
package com.syratec.jmx.dynamic.impl;

import java.lang.reflect.Field;

import javax.management.IntrospectionException;
import javax.management.MBeanAttributeInfo;
import javax.management.ReflectionException;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor(access = AccessLevel.PACKAGE)
class FieldAttributeInfo extends AttributeInfo {

  public final Field field;
  public final boolean isReadable;
  public final boolean isWritable;

  @Override
  public boolean isReadable() {
    return isReadable;
  }

  @Override
  public boolean isWritable() {
    return isWritable;
  }

  @Override
  public Object getValue(Object mbean) throws ReflectionException {
    try {
      return field.get(mbean);
    } catch (Exception e) {
      throw new ReflectionException(e);
    }
  }

  @Override
  public void setValue(Object mbean, Object value) throws ReflectionException {
    try {
      field.set(mbean, value);
    } catch (Exception e) {
      throw new ReflectionException(e);
    }
  }

  @Override
  public MBeanAttributeInfo getMbeanAttributeInfo(String name) throws IntrospectionException {
    // The attribute's JMX type is the field's declared class name, and the final false marks it as
    // not an is-style getter.
    return new MBeanAttributeInfo(name, field.getType().getName(),
        getDescription(), isReadable, isWritable, false);
  }
}
