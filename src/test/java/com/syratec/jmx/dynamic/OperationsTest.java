/*
 * Checks how annotated operations are invoked. Overloads that share an exposed name are chosen by
 * signature, and failures map to MBeanException or ReflectionException. Each operation's
 * loggingSettings decide what reaches the log. The log checks capture System.err around a single
 * invoke and rely on the per-class logger levels set in simplelogger.properties.
 */
package com.syratec.jmx.dynamic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syratec.jmx.dynamic.annotations.MBean;
import com.syratec.jmx.dynamic.annotations.MBeanOperation;
import com.syratec.jmx.dynamic.annotations.MBeanOperation.LoggingSettings;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.management.MBeanException;
import javax.management.ObjectName;
import javax.management.ReflectionException;

import org.junit.jupiter.api.Test;

class OperationsTest extends MBeanTestSupport {

	/** Its ".jmx" logger is at trace level in simplelogger.properties. */
	@MBean
	static class Traced {
		@MBeanOperation
		public int add(int a, int b) {
			return a + b;
		}

		/**
		 * Exposed under the name add, so this String overload is found by its signature, and the
		 * Java name concat is expected to be unknown to clients.
		 */
		@MBeanOperation(name = "add")
		public String concat(String a, String b) {
			return a + b;
		}

		/**
		 * A checked exception thrown by the operation is expected to arrive wrapped in
		 * MBeanException, with its message intact.
		 */
		@MBeanOperation
		public void fail() throws Exception {
			throw new Exception("failed");
		}

		@MBeanOperation
		public String echo(String word) {
			return word;
		}

		@MBeanOperation(loggingSettings = LoggingSettings.NONE)
		public String quiet(String word) {
			return word;
		}

		@MBeanOperation(loggingSettings = LoggingSettings.SIGNATURE)
		public String brief(String word) {
			return word;
		}
	}

	/** Its ".jmx" logger is at debug level in simplelogger.properties. */
	@MBean
	static class Debugged {
		@MBeanOperation
		public String echo(String word) {
			return word;
		}
	}

	/**
	 * Signatures use the class name for reference types and the keyword, such as int, for
	 * primitives.
	 */
	static final String STRING = String.class.getName();

	@Test
	void invokesOverloadsByNameAndSignature() throws Exception {
		ObjectName traced = API.registerMBean(new Traced(), name("Traced"));
		assertEquals(5, SERVER.invoke(traced, "add", new Object[] { 2, 3 }, new String[] { "int", "int" }));
		assertEquals("23", SERVER.invoke(traced, "add", new Object[] { "2", "3" }, new String[] { STRING, STRING }));
	}

	@Test
	void invocationErrors() throws Exception {
		ObjectName traced = API.registerMBean(new Traced(), name("Traced"));
		MBeanException e = assertThrows(MBeanException.class, () -> SERVER.invoke(traced, "fail", new Object[0], new String[0]));
		assertEquals("failed", e.getTargetException().getMessage());
		assertThrows(ReflectionException.class, () -> SERVER.invoke(traced, "concat", new Object[] { "2", "3" }, new String[] { STRING, STRING }));
		// add exists only with two parameters, so a signature with one int matches nothing and
		// gives ReflectionException.
		assertThrows(ReflectionException.class, () -> SERVER.invoke(traced, "add", new Object[] { 2 }, new String[] { "int" }));
	}

	/**
	 * Redirects System.err, where the logger output lands, into a buffer for one invoke. It
	 * restores the stream in finally, so a call that throws cannot leave the stream replaced.
	 */
	private static String logOf(ObjectName bean, String operation) throws Exception {
		PrintStream err = System.err;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setErr(new PrintStream(out, true));
		try {
			SERVER.invoke(bean, operation, new Object[] { "hello" }, new String[] { STRING });
		} finally {
			System.setErr(err);
		}
		return out.toString();
	}

	@Test
	void logsOperationsAsTheirSettingsSay() throws Exception {
		ObjectName traced = API.registerMBean(new Traced(), name("Traced"));
		assertEquals("", logOf(traced, "quiet"));

		String brief = logOf(traced, "brief");
		// SIGNATURE logs at debug level under the bean's class name plus .jmx. The entry names the
		// method and its parameter types but not the argument.
		assertTrue(brief.startsWith("DEBUG " + Traced.class.getName() + ".jmx - "), brief);
		assertTrue(brief.contains("brief(java.lang.String)") && !brief.contains("hello"), brief);

		String full = logOf(traced, "echo");
		assertTrue(full.startsWith("TRACE ") && full.contains("echo(java.lang.String), args: [hello]"), full);

		// With the default setting, arguments are expected only at trace level. A logger set to
		// debug still gets the signature but not hello.
		String debugOnly = logOf(API.registerMBean(new Debugged(), name("Debugged")), "echo");
		assertTrue(debugOnly.startsWith("DEBUG ") && debugOnly.contains("echo(java.lang.String)"), debugOnly);
		assertFalse(debugOnly.contains("hello"), debugOnly);
	}
}
