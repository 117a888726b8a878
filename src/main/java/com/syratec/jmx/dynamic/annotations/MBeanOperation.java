package com.syratec.jmx.dynamic.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.management.MBeanOperationInfo;

/**
 * Annotation to mark the method as MBean operation.
 * 
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface MBeanOperation {

	/**
	 * Operation name. If not specified method name will be used.
	 * 
	 * @return specified or method name of the operation.
	 */
	public String name() default "";

	/**
	 * Operation description.
	 * 
	 * @return operation description.
	 */
	public String description() default "";

	/**
	 * Type of operation impact.
	 * 
	 * @return impact type.
	 */
	public ImpactType impactType() default ImpactType.UNKNOWN;

	/**
	 * Log operation activity 
	 */
	public LoggingSettings loggingSettings() default LoggingSettings.SIGNATURE_AND_PARAMETERS;

	/**
	 * Operation impact type. Mirrors javax.management.MBeanOperationInfo constants.
	 * 
	 * @see javax.management.MBeanOperationInfo#INFO
	 * @see javax.management.MBeanOperationInfo#ACTION
	 * @see javax.management.MBeanOperationInfo#ACTION_INFO
	 * @see javax.management.MBeanOperationInfo#UNKNOWN
	 */
	public enum ImpactType {
		/**
		 * Each constant carries the MBeanOperationInfo impact code of the same name, which is passed
		 * straight to MBeanOperationInfo and is what JMX clients see.
		 */
		INFO(MBeanOperationInfo.INFO), ACTION(MBeanOperationInfo.ACTION), ACTION_INFO(MBeanOperationInfo.ACTION_INFO),
		UNKNOWN(MBeanOperationInfo.UNKNOWN);

		private final int intType;

		ImpactType(int t) {
			intType = t;
		}

		public int getIntType() {
			return intType;
		}
	}

	/**
	 * How much of an operation invocation is logged.
	 */
	enum LoggingSettings {
		/**
		 * AnnotatedDynamicMBean.invoke handles NONE and SIGNATURE by name. Every other constant,
		 * including any new one, gets the SIGNATURE_AND_PARAMETERS behaviour.
		 */
		NONE,
		SIGNATURE,
		SIGNATURE_AND_PARAMETERS
	}
}
