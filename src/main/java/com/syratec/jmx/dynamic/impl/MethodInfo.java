/*
 * Wraps a reflected method, with its parameter types fetched once at construction. The overrides
 * check can then compare signatures by name and exact parameter classes.
 */
package com.syratec.jmx.dynamic.impl;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Objects;

import lombok.Getter;

@Getter
class MethodInfo {

  private final Method method;
  private final Class<?>[] parameterTypes;

  MethodInfo(Method method) {
    this.method = method;
    this.parameterTypes = method.getParameterTypes();
  }

  // Same name and parameter types, neither method private, and the other method not final.
  boolean overrides(MethodInfo other) {

    Method thisMethod = getMethod();
    Method otherMethod = other.getMethod();
    if (!Objects.equals(thisMethod.getName(), otherMethod.getName())) {
      return false;
    }

    Class<?> [] thisParameterTypes = getParameterTypes();
    Class<?> [] otherParameterTypes = other.getParameterTypes();

    if (!Arrays.equals(thisParameterTypes,otherParameterTypes)) {
      return false;
    }

    // Return types, static modifiers and how the declaring classes relate are not checked. For
    // example, public run() methods in two unrelated classes count as overriding.
    int thisModifiers = thisMethod.getModifiers();
    int otherModifiers = otherMethod.getModifiers();

    return !Modifier.isPrivate(thisModifiers) &&
        !Modifier.isPrivate(otherModifiers) &&
        !Modifier.isFinal(otherModifiers);
  }
}
