/*
 * Backs a JMX attribute with a getter and a setter found by reflection. Each is set separately
 * through the generated setters, and either one may stay null. Readability and writability follow
 * only from which methods are present. An Exception thrown inside the MBean's own method surfaces
 * as an MBeanException carrying it. Errors, access failures and argument mismatches become a
 * ReflectionException.
 */
package com.syratec.jmx.dynamic.impl;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.management.IntrospectionException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanException;
import javax.management.ReflectionException;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
class MethodAttributeInfo extends AttributeInfo {

  private Method getterMethod = null;
  private Method setterMethod = null;

  @Override
  public boolean isReadable() {
    return getterMethod != null;
  }

  @Override
  public boolean isWritable() {
    return setterMethod != null;
  }

  @Override
  public Object getValue(Object mbean) throws MBeanException, ReflectionException {
    try {
      // With no getter set, the NullPointerException lands in the generic catch and is reported as
      // a ReflectionException.
      return getterMethod.invoke(mbean);
    } catch (InvocationTargetException e) {
      if (e.getCause() instanceof Exception) {
        throw new MBeanException((Exception)e.getCause());
      }

      throw new ReflectionException(e);
    } catch (Exception e) {
      throw new ReflectionException(e);
    }
  }

  @Override
  public void setValue(Object mbean, Object value) throws MBeanException, ReflectionException {
    try {
      setterMethod.invoke(mbean, value);
    } catch (InvocationTargetException e) {
      if (e.getCause() instanceof Exception) {
        throw new MBeanException((Exception)e.getCause());
      }

      throw new ReflectionException(e);
    } catch (Exception e) {
      throw new ReflectionException(e);
    }
  }

  @Override
  public MBeanAttributeInfo getMbeanAttributeInfo(String name) throws IntrospectionException {
    // This constructor derives the type and the is-getter flag from the methods, and throws
    // IntrospectionException if the getter and setter types disagree.
    return new MBeanAttributeInfo(name,getDescription(),getterMethod,setterMethod);
  }
}
