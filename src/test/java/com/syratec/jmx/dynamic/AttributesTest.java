/*
 * Checks how annotated fields and getter/setter methods become attributes of a dynamic MBean.
 * Before each test a fresh Fields bean and a fresh Methods bean are registered, so every test
 * starts from the declared initial values. The tests then use only standard MBeanServer calls and
 * compare values, MBeanAttributeInfo metadata and the exception type each failure produces.
 */
package com.syratec.jmx.dynamic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syratec.jmx.dynamic.annotations.MBean;
import com.syratec.jmx.dynamic.annotations.MBeanAttribute;
import com.syratec.jmx.dynamic.annotations.MBeanFieldAttribute;

import java.util.Arrays;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanException;
import javax.management.ObjectName;
import javax.management.ReflectionException;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class AttributesTest extends MBeanTestSupport {

	/**
	 * Base's annotated fields are expected to appear on the subclass bean as well. Its int
	 * shadowed is hidden by the String field of the same name in Fields, and the Shadowed
	 * attribute reads and reports that subclass field.
	 */
	static class Base {
		@MBeanFieldAttribute
		String inherited = "base";
		@MBeanFieldAttribute
		int shadowed = 1;
	}

	@MBean
	static class Fields extends Base {
		@MBeanFieldAttribute
		String shadowed = "sub";
		/**
		 * The annotation name replaces the one taken from the field, so Renamed exists and Value
		 * is expected to be unknown.
		 */
		@MBeanFieldAttribute(name = "Renamed")
		int value = 5;
		@MBeanFieldAttribute(readable = false)
		int secret = 7;
		@MBeanFieldAttribute(writable = false)
		int fixed = 1;
		/**
		 * A final field is treated as read-only even though writable keeps its default: setting
		 * Constant fails and the value stays 3.
		 */
		@MBeanFieldAttribute
		final Integer constant = 3;
	}

	@MBean
	static class Methods {
		/**
		 * The name Level is claimed both by this field and by the getLevel/setLevel pair. The
		 * tests expect reads and metadata to come from the methods: the value of lvl, type int and
		 * the getter's description.
		 */
		@MBeanFieldAttribute
		String level = "field";
		int lvl = 2;
		boolean on;

		@MBeanAttribute(description = "the level")
		public int getLevel() {
			return lvl;
		}

		@MBeanAttribute
		public void setLevel(int lvl) {
			this.lvl = lvl;
		}

		/**
		 * The explicit names join isOn and setOn into one attribute, Switch, which is reported as
		 * an is-getter.
		 */
		@MBeanAttribute(name = "Switch")
		public boolean isOn() {
			return on;
		}

		@MBeanAttribute(name = "Switch")
		public void setOn(boolean on) {
			this.on = on;
		}

		/**
		 * Exceptions thrown inside accessors are expected to reach clients as MBeanException, with
		 * the original exception as its target.
		 */
		@MBeanAttribute
		public int getBroken() {
			throw new IllegalStateException("broken");
		}

		@MBeanAttribute
		public void setBroken(int value) {
			throw new IllegalStateException("broken");
		}
	}

	ObjectName fields;
	ObjectName methods;

	@BeforeEach
	void register() throws Exception {
		fields = API.registerMBean(new Fields(), name("Fields"));
		methods = API.registerMBean(new Methods(), name("Methods"));
	}

	/**
	 * Looks up one attribute's metadata by exact name. If the bean does not expose that name,
	 * orElseThrow fails the test with NoSuchElementException.
	 */
	private MBeanAttributeInfo info(ObjectName bean, String attribute) throws Exception {
		return Arrays.stream(SERVER.getMBeanInfo(bean).getAttributes()).filter(a -> a.getName().equals(attribute)).findFirst().orElseThrow();
	}

	@Test
	void fieldAttributesAreReadAndWritten() throws Exception {
		SERVER.setAttribute(fields, new Attribute("Renamed", 6));
		assertEquals(6, SERVER.getAttribute(fields, "Renamed"));
		assertEquals("base", SERVER.getAttribute(fields, "Inherited"));
		assertEquals("sub", SERVER.getAttribute(fields, "Shadowed"));
		assertEquals(String.class.getName(), info(fields, "Shadowed").getType());
	}

	@Test
	void fieldAttributeAccessRules() throws Exception {
		// Secret is write-only: a read is refused with ReflectionException while a write succeeds.
		// That error type separates a denied access from the AttributeNotFoundException given for
		// names that do not exist.
		assertThrows(ReflectionException.class, () -> SERVER.getAttribute(fields, "Secret"));
		SERVER.setAttribute(fields, new Attribute("Secret", 8));
		assertThrows(ReflectionException.class, () -> SERVER.setAttribute(fields, new Attribute("Fixed", 2)));
		assertThrows(ReflectionException.class, () -> SERVER.setAttribute(fields, new Attribute("Constant", 4)));
		assertEquals(3, SERVER.getAttribute(fields, "Constant"));
		assertThrows(AttributeNotFoundException.class, () -> SERVER.getAttribute(fields, "Value"));
		assertThrows(AttributeNotFoundException.class, () -> SERVER.setAttribute(fields, new Attribute("Value", 1)));
	}

	@Test
	void methodAttributesJoinGetterAndSetter() throws Exception {
		SERVER.setAttribute(methods, new Attribute("Level", 3));
		assertEquals(3, SERVER.getAttribute(methods, "Level"));
		MBeanAttributeInfo level = info(methods, "Level");
		assertEquals("int", level.getType());
		assertEquals("the level", level.getDescription());

		SERVER.setAttribute(methods, new Attribute("Switch", true));
		assertEquals(true, SERVER.getAttribute(methods, "Switch"));
		assertTrue(info(methods, "Switch").isIs());
	}

	@Test
	void failingAccessorsGiveMBeanException() throws Exception {
		MBeanException e = assertThrows(MBeanException.class, () -> SERVER.getAttribute(methods, "Broken"));
		assertInstanceOf(IllegalStateException.class, e.getTargetException());
		assertThrows(MBeanException.class, () -> SERVER.setAttribute(methods, new Attribute("Broken", 1)));
	}

	@Test
	void bulkAccessLeavesOutWhatFails() throws Exception {
		// Bulk reads skip failures silently. Unknown is not found and Secret is unreadable, which
		// leaves Renamed with its initial 5 and Inherited, in the order they were requested.
		AttributeList read = SERVER.getAttributes(fields, new String[] { "Renamed", "Unknown", "Secret", "Inherited" });
		assertEquals(Arrays.asList(new Attribute("Renamed", 5), new Attribute("Inherited", "base")), read.asList());

		AttributeList written = SERVER.setAttributes(methods, new AttributeList(Arrays.asList(new Attribute("Level", 9),
		        new Attribute("Unknown", 1), new Attribute("Broken", 1))));
		assertEquals(Arrays.asList(new Attribute("Level", 9)), written.asList());

		// The result is expected to be empty: Fixed is refused, and Secret is not echoed back,
		// although a single setAttribute of it succeeds.
		written = SERVER.setAttributes(fields, new AttributeList(Arrays.asList(new Attribute("Secret", 1), new Attribute("Fixed", 2))));
		assertTrue(written.isEmpty());
	}
}
