/*
 * Wraps an object whose class carries @MBean and exposes it to a JMX server as a dynamic MBean.
 * The constructor scans the class and its superclasses once by reflection: annotated fields and
 * getter/setter methods become entries in the attributes map, annotated operations go into the
 * operations map, start and stop methods are collected, and an MBeanInfo is built from the result
 * and never changes. At run time getAttribute, setAttribute and invoke look up those maps and act
 * on the wrapped object. register resolves the object name and hands this wrapper to the server,
 * which then calls preRegister to inject the name into marked fields and run the start methods;
 * preDeregister runs the stop methods.
 */
package com.syratec.jmx.dynamic.impl;

import com.syratec.jmx.dynamic.annotations.MBean;
import com.syratec.jmx.dynamic.annotations.MBeanAttribute;
import com.syratec.jmx.dynamic.annotations.MBeanFieldAttribute;
import com.syratec.jmx.dynamic.annotations.MBeanObjectName;
import com.syratec.jmx.dynamic.annotations.MBeanOperation;
import com.syratec.jmx.dynamic.annotations.MBeanParameter;
import com.syratec.jmx.dynamic.annotations.MBeanStart;
import com.syratec.jmx.dynamic.annotations.MBeanStop;
import com.sun.jmx.mbeanserver.DynamicMBean2;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.InstanceAlreadyExistsException;
import javax.management.IntrospectionException;
import javax.management.InvalidAttributeValueException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.MBeanRegistration;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectInstance;
import javax.management.ObjectName;
import javax.management.ReflectionException;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Value;
import lombok.experimental.FieldDefaults;
import lombok.experimental.NonFinal;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A dynamic MBean implementation handling MBean annotations.
 * 
 */
@FieldDefaults(makeFinal = true)
public class AnnotatedDynamicMBean implements DynamicMBean2, MBeanRegistration{

	/**
	 * Every reflective read, write and invocation in this class targets this object.
	 */
	@Getter(AccessLevel.PACKAGE)
	private final Object mbean;
	/**
	 * Named after the wrapped class plus ".jmx"; used only by invoke to log operation calls.
	 */
	@Getter(AccessLevel.PACKAGE)
	private final Logger logger;
	@Getter(AccessLevel.PACKAGE)
	@NonFinal
	private ObjectName objectName;
	@Getter(AccessLevel.PACKAGE)
	private final List<Field> injectObjectNameFields = new ArrayList<Field>();
	/**
	 * Each takes no parameter or a single MBeanServer parameter, which decides how preRegister
	 * calls it.
	 */
	@Getter(AccessLevel.PACKAGE)
	private final List<Method> startMethods;
	@Getter(AccessLevel.PACKAGE)
	private final List<Method> stopMethods;
	/**
	 * Built once at the end of the constructor; later changes to the maps do not show up in it.
	 */
	private final MBeanInfo mbeanInfo;
	/**
	 * Keyed by attribute name; field attributes are added first, so a method attribute with the
	 * same name replaces them.
	 */
	@Getter(AccessLevel.PACKAGE)
	private final Map<String, AttributeInfo> attributes = new HashMap<>();
	/**
	 * Each entry maps to itself, so a probe key built in invoke from the name and signature
	 * returns the stored entry carrying the method and annotation.
	 */
	@Getter(AccessLevel.PACKAGE)
	private final Map<OperationInfo, OperationInfo> operations = new HashMap<>();

	/**
	 * Recurses into superclasses before reading this class's fields, so a subclass field with the
	 * same attribute name overwrites the superclass entry.
	 */
	private void processFieldAttributes(Class<?> mbeanClass) throws MalformedObjectNameException {

		final Class<?> superclass = mbeanClass.getSuperclass();

		if (superclass != null) {
			if (!superclass.equals(Object.class)) {
				processFieldAttributes(superclass);
			}
		}

		for (Field field : mbeanClass.getDeclaredFields()) {
			final int modifiers = field.getModifiers();
			final MBeanFieldAttribute fieldAnn = field.getAnnotation(MBeanFieldAttribute.class);

			if (fieldAnn != null) {
				String name = fieldAnn.name();

				if (name.isEmpty()) {
					name = capitalize(field.getName());
				}

				final boolean isReadable = fieldAnn.readable();
				// A final field is never writable, whatever the annotation says.
				final boolean isWritable = fieldAnn.writable() && !Modifier.isFinal(modifiers);

                if (isReadable || isWritable) {
                    field.setAccessible(true);
                }

				final AttributeInfo ai = new FieldAttributeInfo(field, isReadable, isWritable);
				ai.setDescription(fieldAnn.description());
				attributes.put(name, ai);
			}

			if (field.isAnnotationPresent(MBeanObjectName.class)) {
				final Class<?> fieldType = field.getType();
				// Fields of any other type are skipped without error.
				if (ObjectName.class.isAssignableFrom(fieldType) || String.class.isAssignableFrom(fieldType)) {
					injectObjectNameFields.add(field);
				}
			}
		}
	}

	@Value
	static private class MethodInfo {

		private Method method;
		private Class<?> declaringClass;
		private String name;
		private Class<?>[] parameterTypes;

		public MethodInfo(Method method) {

			this.method = method;
			this.declaringClass = method.getDeclaringClass();
			this.name = method.getName();
			this.parameterTypes = method.getParameterTypes();
		}

		/**
		 * True when mi has the same name and identical parameter types but is declared in another
		 * class; for example Sub.start() overrides Base.start(), while two overloads in one class
		 * never do.
		 */
		boolean overrides(MethodInfo mi) {
			if (declaringClass == mi.declaringClass) {
				return false;
			}
			if (!mi.name.equals(name)) {
				return false;
			}
			if (mi.parameterTypes.length != parameterTypes.length) {
				return false;
			}
			for (int i = 0; i < mi.parameterTypes.length; i++) {
				if (mi.parameterTypes[i] != parameterTypes[i]) {
					return false;
				}
			}

			return true;
		}
	}
	
	/**
	 * Walks from the topmost superclass down to clazz and keeps declared methods of any visibility
	 * that pass the predicate; when a matching method overrides an earlier one, the earlier entry
	 * is removed so only the most derived version remains.
	 */
	private static List<Method> getMethods(Class<?> clazz, Predicate<MethodInfo> predicate) {
		
		LinkedList<MethodInfo> methods = new LinkedList<>();
		LinkedList<Class<?>> classes = new LinkedList<>();
		
		Class<?> c = clazz;
		// Stopping at Object keeps its methods out of every scan.
		while (c != null && !c.equals(Object.class)) {
			// Adding at the front puts superclasses first, which is what lets subclass methods
			// replace their overridden entries.
			classes.addFirst(c);
			c = c.getSuperclass();
		}
		
		for (Class<?> cl : classes) {
			Method[] arr = cl.getDeclaredMethods();
			// getDeclaredMethods returns no fixed order, so sorting by name then parameter count
			// gives a repeatable order, e.g. for which start method runs first.
			Arrays.sort(arr, (m1, m2) -> {
				int res = m1.getName().compareTo(m2.getName());
				if (res == 0) {
					res = Integer.compare(m1.getParameterCount(), m2.getParameterCount());
				}
				return res;
			});
			for (Method m : arr) {
				MethodInfo mi = new MethodInfo(m);
				if (predicate.test(mi)) {
					methods.removeIf(mi::overrides);
					methods.add(mi);
				}
			}
		}
		
		// Needed so private and package-level annotated methods can be invoked later.
		methods.forEach(mi -> mi.getMethod().setAccessible(true));
		return methods.stream().map(MethodInfo::getMethod).collect(Collectors.toList());
	}

	/**
	 * Locale.ENGLISH keeps the upper-casing independent of the default locale; callers only pass
	 * non-empty names, since method names are length-checked first.
	 */
	private static String capitalize(String name) {
		return name.substring(0, 1).toUpperCase(Locale.ENGLISH) + name.substring(1);
	}

	/**
	 * Object that incapsulates a mbean annotated object and provides dynamic mbean interface.
	 * 
	 * @param mbean
	 *            object to be registered as an MBean
	 * 
	 * @throws IntrospectionException
	 */
	@SuppressWarnings("ConstantConditions")
	public AnnotatedDynamicMBean(Object mbean) throws IntrospectionException, MalformedObjectNameException {

		if (mbean == null) {
			throw new IllegalArgumentException("Passed mbean can not be null");
		}

		this.mbean = mbean;
		this.logger = LoggerFactory.getLogger(mbean.getClass().getName() + ".jmx");

		final Class<?> mbeanClass = mbean.getClass();
		final MBean mbeanAnn = mbeanClass.getAnnotation(MBean.class);

		if (mbeanAnn == null) {
			throw new IllegalArgumentException("The class " + mbean.getClass() + " is not annotated with " + MBean.class
			        + " annotation");
		}
		
		String objName = mbeanAnn.objectName();
		// An empty annotation name gives null here, so register then needs an explicit name.
		this.objectName = objName.isEmpty() ? null : new ObjectName(objName);

		// Fields must be processed before methods so that method attributes can replace field
		// attributes of the same name.
		processFieldAttributes(mbeanClass);
		
		this.startMethods = getMethods(mbeanClass, 
				mi -> mi.getMethod().isAnnotationPresent(MBeanStart.class) 
				&& (mi.getParameterTypes().length == 0 || (mi.getParameterTypes().length == 1 && MBeanServer.class.isAssignableFrom(mi.getParameterTypes()[0]))));
		this.stopMethods = getMethods(mbeanClass, 
				mi -> mi.getMethod().isAnnotationPresent(MBeanStop.class) && mi.getParameterTypes().length == 0);

		for (Method method : getMethods(mbeanClass, mi -> mi.getMethod().isAnnotationPresent(MBeanAttribute.class))) {

			final MBeanAttribute mbeanAttrAnn = method.getAnnotation(MBeanAttribute.class);
			String attrName = mbeanAttrAnn.name();
			String attrDescription = mbeanAttrAnn.description();
			String methodName = method.getName();

			// The length checks make the prefix alone ("is", "get", "set") never count; annotated
			// methods without one of these prefixes are ignored.
			if (methodName.length() > 2) {
				if (methodName.startsWith("is")) {
					if (attrName.isEmpty()) {
						// For example isEnabled gives attribute "Enabled".
						attrName = capitalize(methodName.substring(2));
					}

					AttributeInfo attr = attributes.get(attrName);

					// Reuses a getter/setter entry already created by its partner method, but
					// replaces a field-based entry of the same name.
					if (!(attr instanceof MethodAttributeInfo)) {
						attr = new MethodAttributeInfo();
						attributes.put(attrName, attr);
					}

					// The first non-empty description among the getter and setter is kept.
					if (attr.getDescription().isEmpty()) {
						attr.setDescription(attrDescription);
					}

					((MethodAttributeInfo)attr).setGetterMethod(method);
				}
				else if (methodName.length() > 3) {

					if (methodName.startsWith("get")) {
						if (attrName.isEmpty()) {
							attrName = capitalize(methodName.substring(3));
						}

						AttributeInfo attr = attributes.get(attrName);

						if (!(attr instanceof MethodAttributeInfo)) {
							attr = new MethodAttributeInfo();
							attributes.put(attrName, attr);
						}

						if (attr.getDescription().isEmpty()) {
							attr.setDescription(attrDescription);
						}

						((MethodAttributeInfo)attr).setGetterMethod(method);
					}
					else if (methodName.startsWith("set")) {
						if (attrName.isEmpty()) {
							// getCount and setCount both map to "Count" and fill one shared entry.
							attrName = capitalize(methodName.substring(3));
						}

						AttributeInfo attr = attributes.get(attrName);

						if (!(attr instanceof MethodAttributeInfo)) {
							attr = new MethodAttributeInfo();
							attributes.put(attrName, attr);
						}

						if (attr.getDescription().isEmpty()) {
							attr.setDescription(attrDescription);
						}

						((MethodAttributeInfo)attr).setSetterMethod(method);
					}
				}
			}
		}
		
		Map<OperationInfo, MBeanOperationInfo> opInfos = new HashMap<OperationInfo, MBeanOperationInfo>();

		for (Method method : getMethods(mbeanClass, mi -> mi.getMethod().isAnnotationPresent(MBeanOperation.class))) {
			final MBeanOperation mbeanOpAnn = method.getAnnotation(MBeanOperation.class);
			String opName = mbeanOpAnn.name();

			if (opName.isEmpty()) {
				opName = method.getName();
			}

			final String opDescription = mbeanOpAnn.description();
			final MBeanOperation.ImpactType impactType = mbeanOpAnn.impactType();
			final Collection<MBeanParameterInfo> paramInfos = new ArrayList<MBeanParameterInfo>();

			// Indexed in step with the parameter types, so index selects the annotations of the
			// current parameter.
			Annotation[][] anns = method.getParameterAnnotations();
			int index = 0;
			Class<?>[] paramClasses = method.getParameterTypes();
			String[] paramTypes = new String[paramClasses.length];

			for (Class<?> param : paramClasses) {
				String paramName = null;
				String paramDescription = null;
				// JVM names such as "int" or "java.lang.String"; clients must pass these exact
				// strings as the signature to invoke.
				final String paramType = param.getName();
				paramTypes[index] = paramType;

				for (Annotation ann : anns[index]) {
					if (ann instanceof MBeanParameter) {
						final MBeanParameter paramAnn = (MBeanParameter)ann;

						final String description = paramAnn.description();
						if (!description.isEmpty()) {
							paramDescription = description;
						}

						final String name = paramAnn.name();
						if (!name.isEmpty()) {
							paramName = name;
						}
					}
				}

				// Name and description stay null when no @MBeanParameter gives a non-empty value.
				paramInfos.add(new MBeanParameterInfo(paramName, paramType, paramDescription));
				index += 1;
			}
			OperationInfo op = new OperationInfo(opName, paramTypes, method, mbeanOpAnn);
			opInfos.put(op, new MBeanOperationInfo(opName, opDescription,
			        paramInfos.toArray(new MBeanParameterInfo[paramInfos.size()]), method.getReturnType().getName(),
			        impactType.getIntType()));
			operations.put(op, op);
		}
		
		final MBeanAttributeInfo[] mbeanAttrs = new MBeanAttributeInfo[attributes.size()];
		int index = 0;
		for (Map.Entry<String, AttributeInfo> e : attributes.entrySet()) {
			mbeanAttrs[index++] = e.getValue().getMbeanAttributeInfo(e.getKey());
		}
		// Sorting by name gives the MBeanInfo a stable order despite HashMap iteration order.
		Arrays.sort(mbeanAttrs, (first, second) -> first.getName().compareTo(second.getName()));

		final MBeanOperationInfo[] mbeanOps = opInfos.values().toArray(new MBeanOperationInfo[opInfos.size()]);
		Arrays.sort(mbeanOps, (first, second) -> first.getName().compareTo(second.getName()));

		// No constructors or notifications are declared.
		this.mbeanInfo = new MBeanInfo(mbeanClass.getName(), mbeanAnn.description(), mbeanAttrs, null, mbeanOps, null);
	}

	/**
	 * Register dynamic MBean in the specified MBean server. If objectName is not specified the object name from the
	 * MBean annotation of the class will be used.
	 * 
	 * @param server
	 *            server to register
	 * @param objectName
	 *            mbean object name
	 * @return ObjectInstance registered MBean instance.
	 * 
	 * @throws MalformedObjectNameException
	 * @throws InstanceAlreadyExistsException
	 * @throws MBeanRegistrationException
	 * @throws NotCompliantMBeanException
	 */
	public ObjectInstance register(MBeanServer server, ObjectName objectName) throws MalformedObjectNameException,
	        InstanceAlreadyExistsException, MBeanRegistrationException, NotCompliantMBeanException {

		// An explicit name wins; with neither an explicit nor an annotation name, it fails before
		// the server is touched.
		if (objectName == null) {
			objectName = this.objectName;

			if (objectName == null) {
				throw new MalformedObjectNameException("Object name for mbean " + mbean.getClass().getName()
				        + " must be specified");
			}
		}

		// The server calls preRegister on this wrapper before the registration completes.
		return server.registerMBean(this, objectName);
	}

	@Override
	public Object getAttribute(String name) throws AttributeNotFoundException, MBeanException, ReflectionException {
		
		final AttributeInfo attributeInfo = this.attributes.get(name);

		// Unknown names and non-readable attributes fail with different exception types.
		if (attributeInfo == null) {
			throw new AttributeNotFoundException("MBean attribute \"" + name + "\" does not exist in " + mbean);
		}
		if (!attributeInfo.isReadable()) {
			final Exception e = new IllegalAccessException("MBean attribute \"" + name + "\" is not readable in "
			        + mbean.getClass().getName());
			throw new ReflectionException(e);
		}

		return attributeInfo.getValue(mbean);
	}

	@Override
	public void setAttribute(Attribute attribute) throws AttributeNotFoundException, InvalidAttributeValueException,
	        MBeanException, ReflectionException {
		final AttributeInfo a = this.attributes.get(attribute.getName());

		if (a == null) {
			throw new AttributeNotFoundException("MBean attribute \"" + attribute.getName() + "\" does not exist in "
			        + mbean.getClass().getName());
		}
		if (!a.isWritable()) {
			final Exception e = new IllegalAccessException("MBean attribute \"" + attribute.getName()
			        + "\" is not writable in " + mbean.getClass().getName());

			throw new ReflectionException(e);
		}

		a.setValue(mbean, attribute.getValue());
	}

	@Override
	public AttributeList getAttributes(String[] attributes) {
		// Attributes that fail to read are left out, so the list may be shorter than the request.
		AttributeList list = new AttributeList();

		for (String name : attributes) {
			try {
				list.add(new Attribute(name, getAttribute(name)));
			}
			catch (Exception ignored) {
			}
		}

		return list;
	}

	@Override
	public AttributeList setAttributes(AttributeList attributes) {
		// Contains only attributes that were both written and then read back successfully; a write
		// that succeeded is kept even if the read-back fails.
		AttributeList list = new AttributeList();
		Iterator<?> it = attributes.iterator();
		while (it.hasNext()) {
			Attribute attr = (Attribute)it.next();
			try {
				setAttribute(attr);
				list.add(new Attribute(attr.getName(), getAttribute(attr.getName())));

			}
			catch (Exception ignored) {
			}
		}
		return list;
	}

	@Override
	public Object invoke(String name, Object[] params, String[] signature) throws MBeanException, ReflectionException {
		// The probe key carries only the name and signature strings; the method and annotation
		// come from the stored entry.
		final OperationInfo opInfoKey = new OperationInfo(name, signature, null, null);
		final OperationInfo opInfo = operations.get(opInfoKey);
		
		if (opInfo == null) {
			Exception e = new NoSuchMethodException("MBean " + mbean.getClass().getName()
			        + " does not have operation \"" + name + "(" + Arrays.toString(signature) + ")\"");
			throw new ReflectionException(e);
		}
		
		switch (opInfo.getAnn().loggingSettings()) {
		case NONE:
			
			break;

		case SIGNATURE:
			
			logger.debug("{}", opInfo.getMethod());
			break;

		// SIGNATURE_AND_PARAMETERS logs arguments only when trace is enabled, otherwise just the
		// method at debug level.
		default:
			
			if (logger.isTraceEnabled()) {
				logger.trace("{}, args: {}", opInfo.getMethod(), Arrays.toString(params));
			} else {
				logger.debug("{}", opInfo.getMethod());
			}
			break;
		}

		try {
			// A wrong argument count or type raises an exception from Method.invoke, which ends up
			// as a ReflectionException.
			return opInfo.getMethod().invoke(mbean, params);
		}
		catch (InvocationTargetException e) {
			// An exception thrown by the operation itself reaches the client as an MBeanException
			// with that cause; an Error cause is wrapped as a ReflectionException instead.
			if (e.getCause() instanceof Exception) {
				throw new MBeanException((Exception)e.getCause());
			}
			throw new ReflectionException(e);
		}
		catch (Exception e) {
			throw new ReflectionException(e);
		}
	}

	@Override
	public MBeanInfo getMBeanInfo() {
		return mbeanInfo;
	}

	@Override
	public String toString() {
		return "DynamicMBean[" + mbean.toString() + ", " + mbeanInfo + "]";
	}

	@Override
	public ObjectName preRegister(MBeanServer server, ObjectName name) throws Exception {

		// The server passes the name given to registerMBean; null falls back to the annotation
		// name.
		final ObjectName objName = name != null ? name : this.objectName;

		if (objName == null) {
			throw new MalformedObjectNameException("Object name for mbean " + mbean.getClass().getName()
			        + " must be specified");
		}

		for (Field f : injectObjectNameFields) {

			// These fields may lack @MBeanFieldAttribute and so were not made accessible during
			// the scan.
			f.setAccessible(true);
			final Class<?> type = f.getType();

			if (ObjectName.class.isAssignableFrom(type)) {
				f.set(mbean, objName);
			}
			else if (String.class.isAssignableFrom(type)) {
				f.set(mbean, objName.toString());
			}
		}

		// Runs in the order getMethods produced; an exception here stops registration under
		// standard JMX rules.
		for (Method m : startMethods) {
			if (m.getParameterCount() == 0) {
				m.invoke(mbean);
			} else {
				m.invoke(mbean, server);
			}
		}

		// The server registers the MBean under the name returned here.
		return objName;
	}

	@Override
	public void postRegister(Boolean registrationDone) {
	}

	@Override
	public void preDeregister() throws Exception {

		// An exception from a stop method propagates, and under standard JMX rules the MBean then
		// stays registered.
		for (Method m : stopMethods) {
			m.invoke(mbean);
		}
	}

	@Override
	public void postDeregister() {
	}

	@Override
	public Object getResource() {
		return mbean;
	}

	@Override
	public String getClassName() {
		return mbean.getClass().getName();
	}

	@Override
	public void preRegister2(MBeanServer mbs, ObjectName name) throws Exception {
	}

	@Override
	public void registerFailed() {
	}
}
