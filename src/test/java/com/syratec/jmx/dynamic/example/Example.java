/*
 * Runnable demo: main registers a Counter on the server from DynamicMBeanAPI under the name in its
 * @MBean. It lists the bean's attributes and operations, reads and writes attributes and invokes
 * add through MBeanServer calls as a JMX client would. It then unregisters the bean, so both the
 * start and the stop method print.
 */
package com.syratec.jmx.dynamic.example;

import com.syratec.jmx.dynamic.DynamicMBeanAPI;
import com.syratec.jmx.dynamic.annotations.MBean;
import com.syratec.jmx.dynamic.annotations.MBeanAttribute;
import com.syratec.jmx.dynamic.annotations.MBeanFieldAttribute;
import com.syratec.jmx.dynamic.annotations.MBeanObjectName;
import com.syratec.jmx.dynamic.annotations.MBeanOperation;
import com.syratec.jmx.dynamic.annotations.MBeanParameter;
import com.syratec.jmx.dynamic.annotations.MBeanStart;
import com.syratec.jmx.dynamic.annotations.MBeanStop;

import java.util.Arrays;

import javax.management.Attribute;
import javax.management.MBeanFeatureInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * Publishes a small counter as an MBean, then uses it as a JMX client would. Run it as the README says.
 */
public class Example {

	@MBean(objectName = "example:type=Counter", description = "A counter")
	public static class Counter {

		@MBeanFieldAttribute(description = "Counter name")
		private String label = "clicks";
		/**
		 * Not annotated itself; it is exposed as the Count attribute through getCount and
		 * setCount.
		 */
		private int count;
		@MBeanObjectName
		private String objectName;

		@MBeanAttribute(description = "Current count")
		public int getCount() {
			return count;
		}

		@MBeanAttribute
		public void setCount(int count) {
			this.count = count;
		}

		@MBeanOperation(description = "Adds to the count", impactType = MBeanOperation.ImpactType.ACTION)
		public int add(@MBeanParameter(name = "amount", description = "how much to add") int amount) {
			// The compound assignment yields the new total, so after Count is set to 40, add(2)
			// returns 42.
			return count += amount;
		}

		@MBeanStart
		void start() {
			System.out.println("started as " + objectName);
		}

		@MBeanStop
		void stop() {
			System.out.println("stopped " + objectName);
		}
	}

	public static void main(String[] args) throws Exception {
		final DynamicMBeanAPI api = DynamicMBeanAPI.get();
		// With a null name the bean is registered as example:type=Counter, and the start method
		// prints that name from the filled objectName field.
		final ObjectName name = api.registerMBean(new Counter(), null);
		final MBeanServer server = api.getMBeanServer();

		final MBeanInfo info = server.getMBeanInfo(name);
		System.out.println("attributes: " + Arrays.toString(Arrays.stream(info.getAttributes()).map(MBeanFeatureInfo::getName).toArray()));
		System.out.println("operations: " + Arrays.toString(Arrays.stream(info.getOperations()).map(MBeanFeatureInfo::getName).toArray()));

		// Label comes from the annotated label field, so it reads clicks.
		System.out.println("Label = " + server.getAttribute(name, "Label"));
		server.setAttribute(name, new Attribute("Count", 40));
		System.out.println("Count set to 40, read back: " + server.getAttribute(name, "Count"));
		System.out.println("add(2) returned " + server.invoke(name, "add", new Object[] { 2 }, new String[] { "int" }));

		api.unregisterMBean(name);
	}
}
