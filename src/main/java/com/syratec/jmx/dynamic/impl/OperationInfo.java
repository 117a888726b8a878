package com.syratec.jmx.dynamic.impl;

import com.syratec.jmx.dynamic.annotations.MBeanOperation;

import java.lang.reflect.Method;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * An operation is identified by its name and signature alone, so a key built from a client's call
 * finds the entry that holds the method and annotation.
 */
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
@RequiredArgsConstructor(access = AccessLevel.PACKAGE)
final class OperationInfo {

  @EqualsAndHashCode.Include
  private final String name;
  @EqualsAndHashCode.Include
  private final String[] signature;
  @Getter
  private final Method method;
  @Getter
  private final MBeanOperation ann;
}
