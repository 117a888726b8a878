/*
 * Checks that @MBeanStart methods run when a bean is registered and @MBeanStop methods run when it
 * is unregistered. Each call is recorded in the bean's list so that order and arguments can be
 * compared. A start method that throws must keep the bean out of the server.
 */
package com.syratec.jmx.dynamic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.syratec.jmx.dynamic.annotations.MBean;
import com.syratec.jmx.dynamic.annotations.MBeanObjectName;
import com.syratec.jmx.dynamic.annotations.MBeanStart;
import com.syratec.jmx.dynamic.annotations.MBeanStop;

import java.util.ArrayList;
import java.util.List;

import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.jupiter.api.Test;

class LifecycleTest extends MBeanTestSupport {

	static class Base {
		final List<String> calls = new ArrayList<>();

		@MBeanStart
		void start() {
			calls.add("base start");
		}

		@MBeanStop
		void stop() {
			calls.add("base stop");
		}
	}

	@MBean
	static class Service extends Base {
		@MBeanObjectName
		ObjectName name;
		@MBeanObjectName
		String nameText;

		/**
		 * This override is expected to replace Base.start rather than run after it: the recorded
		 * calls contain no base start, while Base.stop, which is not overridden, still runs.
		 */
		@Override
		@MBeanStart
		void start() {
			calls.add("start " + name + " " + nameText);
		}

		/**
		 * A start method may take the MBeanServer as a parameter; the test expects the platform
		 * server itself to be passed.
		 */
		@MBeanStart
		void attach(MBeanServer server) {
			calls.add("attach " + (server == SERVER));
		}

		@MBeanStop
		void detach() {
			calls.add("detach");
		}
	}

	@MBean
	static class Failing {
		@MBeanStart
		void start() {
			throw new IllegalStateException("no start");
		}
	}

	@Test
	void startAndStopMethodsRunAtRegistrationAndUnregistration() throws Exception {
		Service service = new Service();
		API.registerMBean(service, name("Service"));
		// Both name fields are filled before start runs, one as an ObjectName and one as its
		// string form, so test:type=Service appears twice.
		assertEquals(List.of("attach true", "start test:type=Service test:type=Service"), service.calls);

		service.calls.clear();
		API.unregisterMBean(name("Service"));
		assertEquals(List.of("base stop", "detach"), service.calls);
	}

	@Test
	void aFailingStartAbortsRegistration() throws Exception {
		assertThrows(MBeanRegistrationException.class, () -> API.registerMBean(new Failing(), name("Failing")));
		assertFalse(SERVER.isRegistered(name("Failing")));
	}
}
