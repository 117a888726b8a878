/*
 * Checks registration through API and the MBeanInfo it builds: the name returned, the class name
 * and descriptions, and the attribute and operation metadata taken from the annotations. It also
 * checks the errors for bad input and that unregistering runs stop methods. The last test wraps
 * beans in AnnotatedDynamicMBean directly and registers them in a separate MBeanServer.
 */
package com.syratec.jmx.dynamic;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syratec.jmx.dynamic.annotations.MBean;
import com.syratec.jmx.dynamic.annotations.MBeanFieldAttribute;
import com.syratec.jmx.dynamic.annotations.MBeanOperation;
import com.syratec.jmx.dynamic.annotations.MBeanOperation.ImpactType;
import com.syratec.jmx.dynamic.annotations.MBeanParameter;
import com.syratec.jmx.dynamic.annotations.MBeanStop;
import com.syratec.jmx.dynamic.impl.AnnotatedDynamicMBean;

import java.util.Arrays;

import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

import org.junit.jupiter.api.Test;

class RegistrationTest extends MBeanTestSupport {

	@MBean(description = "a sample bean")
	static class Sample {
		@MBeanFieldAttribute(description = "how many")
		int count;
		@MBeanFieldAttribute(name = "Label", writable = false)
		String text = "x";
		/**
		 * This field is not annotated, so it is expected not to be an attribute; only Count and
		 * Label appear.
		 */
		boolean stopped;

		@MBeanOperation(description = "adds", impactType = ImpactType.ACTION)
		public long add(@MBeanParameter(name = "a", description = "first") int a, int b) {
			return a + b;
		}

		@MBeanStop
		void stop() {
			stopped = true;
		}
	}

	@MBean(objectName = "test:type=Named")
	static class Named {
	}

	@Test
	void registersUnderTheGivenNameWithItsMBeanInfo() throws Exception {
		assertEquals(name("Sample"), API.registerMBean(new Sample(), name("Sample")));

		MBeanInfo info = SERVER.getMBeanInfo(name("Sample"));
		assertEquals(Sample.class.getName(), info.getClassName());
		assertEquals("a sample bean", info.getDescription());

		MBeanAttributeInfo[] attrs = info.getAttributes();
		// Attributes are expected in declaration order, Count before Label, and the attrs[0] and
		// attrs[1] checks below depend on that order.
		assertEquals("Count,Label", String.join(",", Arrays.stream(attrs).map(MBeanAttributeInfo::getName).toArray(String[]::new)));
		assertEquals("int", attrs[0].getType());
		assertEquals("how many", attrs[0].getDescription());
		assertTrue(attrs[0].isReadable() && attrs[0].isWritable());
		assertEquals(String.class.getName(), attrs[1].getType());
		assertFalse(attrs[1].isWritable());

		MBeanOperationInfo op = info.getOperations()[0];
		assertEquals("add", op.getName());
		assertEquals("adds", op.getDescription());
		assertEquals("long", op.getReturnType());
		// ImpactType.ACTION is expected to map to the JMX constant MBeanOperationInfo.ACTION.
		assertEquals(MBeanOperationInfo.ACTION, op.getImpact());
		MBeanParameterInfo[] params = op.getSignature();
		assertEquals("a", params[0].getName());
		assertEquals("first", params[0].getDescription());
		assertArrayEquals(new String[] { "int", "int" }, Arrays.stream(params).map(MBeanParameterInfo::getType).toArray());
	}

	@Test
	void registersUnderTheAnnotationNameWhenNoneIsGiven() throws Exception {
		// A null name falls back to the objectName given in @MBean.
		assertEquals(name("Named"), API.registerMBean(new Named(), null));
		assertTrue(SERVER.isRegistered(name("Named")));
	}

	@Test
	void registrationErrors() throws Exception {
		// Sample's @MBean has no objectName, so a null name cannot be resolved and fails with
		// MalformedObjectNameException. A class without @MBean, or a null bean, is rejected with
		// IllegalArgumentException.
		assertThrows(MalformedObjectNameException.class, () -> API.registerMBean(new Sample(), null));
		assertThrows(IllegalArgumentException.class, () -> API.registerMBean(new Object(), name("Plain")));
		assertThrows(IllegalArgumentException.class, () -> API.registerMBean(null, name("Null")));

		API.registerMBean(new Named(), null);
		// Names are checked across bean types: Named already holds test:type=Named, so Sample
		// cannot take that name.
		assertThrows(InstanceAlreadyExistsException.class, () -> API.registerMBean(new Sample(), name("Named")));
	}

	@Test
	void unregisterRunsStopMethods() throws Exception {
		Sample sample = new Sample();
		API.registerMBean(sample, name("Sample"));

		API.unregisterMBean(name("Sample"));
		assertTrue(sample.stopped);
		assertFalse(SERVER.isRegistered(name("Sample")));
		// After unregistering, the name is free, and a second unregister gives
		// InstanceNotFoundException.
		assertThrows(InstanceNotFoundException.class, () -> API.unregisterMBean(name("Sample")));
	}

	@Test
	void registersDirectlyInAServerOfOurOwn() throws Exception {
		MBeanServer own = MBeanServerFactory.newMBeanServer();
		// Both register(own, name) and a plain registerMBean with a null name work on the wrapper.
		// The server is expected to report the wrapped class as the bean's class.
		new AnnotatedDynamicMBean(new Sample()).register(own, name("Sample"));
		own.registerMBean(new AnnotatedDynamicMBean(new Named()), null);

		assertEquals(Sample.class.getName(), own.getObjectInstance(name("Sample")).getClassName());
		assertTrue(own.isInstanceOf(name("Named"), Named.class.getName()));
		// Registering in the separate server leaves the platform server untouched.
		assertFalse(SERVER.isRegistered(name("Sample")));
	}
}
