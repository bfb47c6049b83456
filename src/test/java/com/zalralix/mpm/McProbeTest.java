/*
 * Tests probe entries within one session: naming, order in the logged list, arguments and
 * attributes, and pre-timed entries. It also covers state errors, limits read from system
 * properties, and the JAAS subject each entry takes. Each test begins a session on the calling
 * thread and ends it, several of them in finally so that a failed assertion leaves no session
 * bound.
 */
package com.zalralix.mpm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zalralix.util.McJaasUtil;
import com.zalralix.util.McKey;
import com.zalralix.util.configuration.McSystemProperty;

import java.security.PrivilegedAction;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.security.auth.Subject;
import javax.security.auth.x500.X500Principal;

import org.junit.Test;

public class McProbeTest {

	@Test
	public void probeEntriesAreTimedAndLoggedInTheSession() {
		final McPerformanceMonitor monitor = McRecordingVisitor.monitor();
		// A class contributes its simple name, joined to the extra part with a dot.
		final McProbe probe = McProbe.create(McProbeTest.class, "io");
		assertEquals("McProbeTest.io", probe.getName());
		assertEquals("A.b.c", McProbe.createName("A", "b", "c"));
		final McPerformanceMonitor.Session session = monitor.begin(McKey.key("s")).get();
		try (McProbe.Entry outer = probe.start("read")) {
			outer.addArguments("file", 3, null).setAttribute("size", 10L).addAttributes(Collections.singletonMap("mode", "r"));
			try (McProbe.Entry inner = probe.start("Parser", "parse")) {
				assertEquals(McProbe.Entry.State.STARTED, inner.getState());
			}
		}
		monitor.end(session);

		final List<McProbe.Entry> logged = session.getLoggedEntries();
		// The inner entry closes first, so Parser.parse comes before read in the logged list.
		assertEquals("Parser.parse", logged.get(0).getTitle());
		final McProbe.Entry read = logged.get(1);
		assertEquals(McProbe.Entry.State.LOGGED, read.getState());
		// A null argument is stored as the string null; other arguments keep their type.
		assertEquals(Arrays.asList("file", 3, "null"), read.getArguments());
		assertEquals(10L, read.getAttributes().get(McKey.key("size")));
		assertEquals("r", read.getAttributes().get(McKey.key("mode")));
		assertTrue(read.getStartTime().compareTo(logged.get(0).getStartTime()) < 0);
		assertTrue(read.getStopTime().compareTo(logged.get(0).getStopTime()) > 0);
		// With no session on this thread, an entry is disabled.
		assertFalse(probe.entry("outside").isEnabled());
	}

	@Test
	public void preTimedEntriesKeepTheirTimes() {
		final McPerformanceMonitor monitor = McRecordingVisitor.monitor();
		final McProbe probe = McProbe.create("Remote");
		final McPerformanceMonitor.Session session = monitor.begin(McKey.key("s")).get();
		// With two numbers the times are start and stop in milliseconds, so 1000 to 3500 gives
		// 2500 ms. With one number it is the elapsed time, 250 ms.
		probe.log("call", 1000L, 3500L, new Object[] { "host" });
		probe.log("query", 250L, new Object[] { 7 });
		// A pre-timed entry starts in STOPPED state, so log succeeds without start or stop.
		final McProbe.Entry millis = probe.entry("millis", 100L, 400L);
		assertEquals(McProbe.Entry.State.STOPPED, millis.getState());
		assertTrue(millis.log());
		// Points on the session's sequence at 10 and 30 ms give 20 ms.
		final McProbe.Entry points = probe.entry("points", new McTimePoint(session, 10L), new McTimePoint(session, 30L));
		assertTrue(points.log());
		monitor.end(session);

		final List<McProbe.Entry> logged = session.getLoggedEntries();
		assertEquals(4, logged.size());
		assertEquals(2500L, logged.get(0).getElapsedTime().getClockTimeMillis());
		assertEquals(Arrays.asList("host"), logged.get(0).getArguments());
		assertEquals(250.0, logged.get(1).getStartTime().getElapsedClockTime(logged.get(1).getStopTime(), TimeUnit.MILLISECONDS), 0.0);
		assertEquals(Arrays.asList(7), logged.get(1).getArguments());
		assertEquals(300L, logged.get(2).getElapsedTime().getClockTimeMillis());
		assertEquals(20L, logged.get(3).getElapsedTime().getClockTimeMillis());
	}

	@Test
	public void entriesRefuseAWrongState() {
		final McPerformanceMonitor monitor = McRecordingVisitor.monitor();
		final McProbe probe = McProbe.create("States");
		final McPerformanceMonitor.Session session = monitor.begin(McKey.key("s")).get();
		try {
			final McProbe.Entry initial = probe.entry("initial");
			// An entry that never started cannot be logged.
			assertThrowsIllegalState(initial::log);

			final McProbe.Entry stopped = probe.start("stopped").stop();
			final McTimePoint firstStop = stopped.getStopTime();
			// A second stop keeps the first stop time; after logging, close and start throw.
			stopped.stop();
			assertSame(firstStop, stopped.getStopTime());
			assertTrue(stopped.log());
			assertThrowsIllegalState(stopped::close);
			assertThrowsIllegalState(stopped::start);
		} finally {
			monitor.end(session);
		}
	}

	private static void assertThrowsIllegalState(final Runnable action) {
		try {
			action.run();
			fail();
		} catch (IllegalStateException e) {
			// expected
		}
	}

	@Test
	public void systemPropertiesLimitEntriesAndStrings() {
		// The limits are read when the session begins. Clearing the properties right after begin
		// still leaves this session limited to 2 entries and 5-character strings.
		System.setProperty(McSystemProperty.MPM_MAX_ENTRIES.name(), "2");
		System.setProperty(McSystemProperty.MPM_MAX_STRING_LENGTH.name(), "5");
		final McPerformanceMonitor.Session session;
		try {
			session = McRecordingVisitor.monitor().begin(McKey.key("limited")).get();
		} finally {
			System.clearProperty(McSystemProperty.MPM_MAX_ENTRIES.name());
			System.clearProperty(McSystemProperty.MPM_MAX_STRING_LENGTH.name());
		}
		try {
			final McProbe probe = McProbe.create("Limits");
			probe.log("first", 5L, "abcdefgh");
			probe.log("second", 5L);
			// The third entry goes past the limit of 2 and is dropped, and abcdefgh is cut to
			// abcde.
			probe.log("dropped", 5L);
			assertEquals(2, session.getLoggedEntries().size());
			assertEquals(Arrays.asList("abcde"), session.getLoggedEntries().get(0).getArguments());
			// getCached returns one shared instance for equal strings.
			final String shared = session.getCached("abc");
			assertSame(shared, session.getCached(new String("abc")));
		} finally {
			McPerformanceMonitor.getInstance().end(session);
		}
		// A session begun after the properties are cleared uses the defaults, so the 8-character
		// string stays whole.
		final McPerformanceMonitor.Session unlimited = McRecordingVisitor.monitor().begin(McKey.key("default")).get();
		McPerformanceMonitor.getInstance().end(unlimited);
		assertEquals("abcdefgh", unlimited.getCached("abcdefgh"));
	}

	@Test
	public void entriesTakeTheSubjectOfTheCallingThread() {
		final Subject alice = new Subject();
		alice.getPrincipals().add(new X500Principal("CN=alice"));
		final McPerformanceMonitor monitor = McRecordingVisitor.monitor();
		final McPerformanceMonitor.Session session = monitor.begin(McKey.key("s")).get();
		try {
			final McProbe probe = McProbe.create("Jaas");
			// Outside doAs the thread has no subject, so an empty one comes back.
			assertTrue(McJaasUtil.getSubject().getPrincipals().isEmpty());
			final McProbe.Entry entry = Subject.doAs(alice, (PrivilegedAction<McProbe.Entry>) () -> {
				assertSame(alice, McJaasUtil.getSubject());
				return probe.entry("as alice");
			});
			assertSame(alice, entry.getSubject());

			final Subject bob = new Subject();
			// A subject set on the session is given to entries made afterwards, and setSubject on
			// one entry replaces it for that entry.
			session.setSubject(bob);
			assertSame(bob, probe.entry("as bob").getSubject());
			assertSame(alice, probe.entry("set").setSubject(alice).getSubject());
		} finally {
			monitor.end(session);
		}
	}
}
