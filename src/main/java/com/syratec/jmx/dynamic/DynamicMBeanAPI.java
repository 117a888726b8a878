package com.syratec.jmx.dynamic;

import com.syratec.jmx.dynamic.impl.AnnotatedDynamicMBean;

import java.lang.management.ManagementFactory;

import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.IntrospectionException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectInstance;
import javax.management.ObjectName;

/**
 * Helper class to register dynamic MBeans in platform MBean server.
 */
public class DynamicMBeanAPI {
	
	/**
	 * Stateless singleton. Each registration builds its own wrapper, so this instance holds
	 * nothing between calls.
	 */
	private final static DynamicMBeanAPI INSTANCE = new DynamicMBeanAPI();
	
	private DynamicMBeanAPI() {
		
	}
	
	/**
	 * Get an instance of this class.
	 * 
	 * @return an instance 
	 */
	public static DynamicMBeanAPI get() {
		return INSTANCE;
	}
	
	/**
	 * Get platform MBean server.
	 * 
	 * @return platform MBean server.
	 */
	public MBeanServer getMBeanServer() {
		// Every register and unregister call goes to this JVM-wide platform server, never to a
		// server of the caller's choice.
		return ManagementFactory.getPlatformMBeanServer();
	}

	/**
	 * Register given object as an MBean in MBean server with specified object name. If no object name is given, the
	 * object name from the MBean annotation of the class is used.
	 * 
	 * @param mbean object to register
	 * @param objectName object name
	 * @return object name under which mbean was registered finally
	 * @throws InstanceAlreadyExistsException
	 * @throws MBeanRegistrationException
	 * @throws IntrospectionException
	 * @throws MalformedObjectNameException
	 * @throws NotCompliantMBeanException
	 */
	public ObjectName registerMBean(Object mbean, ObjectName objectName) throws InstanceAlreadyExistsException,
	        MBeanRegistrationException, IntrospectionException, MalformedObjectNameException, NotCompliantMBeanException {

		// The annotations are scanned again for every call. Registering the same object twice
		// needs two distinct names, or the server throws InstanceAlreadyExistsException.
		final AnnotatedDynamicMBean mbeanInstance = new AnnotatedDynamicMBean(mbean);
		final ObjectInstance objInstance = mbeanInstance.register(getMBeanServer(), objectName);

		return objInstance.getObjectName();
	}

	/**
	 * Unregister MBean with the specified object name.
	 * 
	 * @param objectName object name to unregister.
	 * @throws InstanceNotFoundException
	 * @throws MBeanRegistrationException
	 */
	public void unregisterMBean(ObjectName objectName) throws InstanceNotFoundException, MBeanRegistrationException {
		
		// For a bean registered through registerMBean, this runs its @MBeanStop methods before
		// removal.
		getMBeanServer().unregisterMBean(objectName);
	}

}
