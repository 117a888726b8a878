package com.syratec.jmx.dynamic;

import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

import org.junit.jupiter.api.AfterEach;

/**
 * Beans of the tests live in the "test" domain of the platform server and are removed after each test.
 */
abstract class MBeanTestSupport {

	static final DynamicMBeanAPI API = DynamicMBeanAPI.get();
	static final MBeanServer SERVER = API.getMBeanServer();

	static ObjectName name(String type) throws MalformedObjectNameException {
		return new ObjectName("test:type=" + type);
	}

	@AfterEach
	void unregisterAll() throws Exception {
		for (ObjectName registered : SERVER.queryNames(new ObjectName("test:*"), null)) {
			SERVER.unregisterMBean(registered);
		}
	}
}
