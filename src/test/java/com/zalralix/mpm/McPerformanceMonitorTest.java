/*
 * Tests the monitor's session lifecycle: nesting of run and begin/end on the calling thread, and
 * when visitor factories see sessions. It also checks that a session is ended when its action
 * throws, and that disabled or unfiltered monitors give disabled entries. The first test uses the
 * shared instance and restores it in finally. The others build their own monitors.
 */
package com.zalralix.mpm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zalralix.util.McKey;
import com.zalralix.util.MiOpt;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class McPerformanceMonitorTest {

	@Test
	public void sessionsNestOnTheCallingThreadAndAreVisitedWhenTheyEnd() throws Exception {
		// The shared instance is global, so the finally block removes the factory and disables the
		// monitor again.
		final McPerformanceMonitor monitor = McPerformanceMonitor.getInstance();
		final List<String> calls = new ArrayList<>();
		final McPerformanceMonitor.EntryVisitorFactory factory = () -> new McRecordingVisitor(calls);
		monitor.enable();
		monitor.addEntryVisitorFactory(factory);
		try {
			final String nestedName = monitor.run(McKey.key("outer"), () -> {
				assertEquals("outer", McPerformanceMonitor.getSession().get().getName());
				// A null string gives an undefined key, so begin names the session itself; the
				// name is checked below against session-<digits>.
				final MiOpt<McPerformanceMonitor.Session> nested = monitor.begin(McKey.key(null));
				assertSame(nested.get(), McPerformanceMonitor.getSession().get());
				monitor.end(nested.get());
				assertTrue(nested.get().isClosed());
				assertEquals("outer", McPerformanceMonitor.getSession().get().getName());
				return nested.get().getName();
			});
			assertTrue(nestedName, nestedName.matches("session-\\d+"));
			assertFalse(McPerformanceMonitor.getSession().isDefined());
			// The nested session ends first, so its calls come before the outer's even though the
			// outer began earlier. The visitor therefore sees begin and end only once a session
			// has ended.
			assertEquals(Arrays.asList("begin " + nestedName, "end", "begin outer", "end"), calls);

			monitor.removeEntryVisitor(factory);
			monitor.run(McKey.key("unvisited"), () -> {});
			// Still four: after removal the unvisited session adds no calls.
			assertEquals(4, calls.size());
		} finally {
			monitor.removeEntryVisitor(factory);
			monitor.disable();
		}
	}

	@Test
	public void runEndsTheSessionWhenTheActionThrowsAndFailingVisitorsDoNotStopOthers() {
		final McPerformanceMonitor monitor = McRecordingVisitor.monitor();
		final McRecordingVisitor recorder = new McRecordingVisitor();
		// The factories cover three cases: failing creation, a visitor that fails in begin, and a
		// factory that removes itself while being called. The last recorder must still receive
		// begin and end.
		monitor.addEntryVisitorFactory(() -> {
			throw new IllegalStateException("factory fails");
		});
		monitor.addEntryVisitorFactory(() -> new McRecordingVisitor() {
			@Override
			public void begin(final McPerformanceMonitor.Session session) {
				throw new IllegalStateException("visitor fails");
			}
		});
		monitor.addEntryVisitorFactory(new McPerformanceMonitor.EntryVisitorFactory() {
			@Override
			public McPerformanceMonitor.Session.EntryVisitor create() {
				monitor.removeEntryVisitor(this);
				return new McRecordingVisitor();
			}
		});
		monitor.addEntryVisitorFactory(() -> recorder);
		final List<McPerformanceMonitor.Session> sessions = new ArrayList<>();
		final IOException failure = new IOException("action fails");
		try {
			monitor.run(McKey.key("failing"), () -> {
				sessions.add(McPerformanceMonitor.getSession().get());
				throw failure;
			});
			fail();
		} catch (Exception e) {
			// run rethrows the checked exception itself, not a wrapper.
			assertSame(failure, e);
		}
		assertTrue(sessions.get(0).isClosed());
		assertFalse(McPerformanceMonitor.getSession().isDefined());
		assertEquals(Arrays.asList("begin failing", "end"), recorder.calls);

		final IllegalArgumentException unchecked = new IllegalArgumentException();
		try {
			// The Runnable cast picks the overload without a result; its unchecked exception also
			// passes through unchanged.
			monitor.run(McKey.key("runnable"), (Runnable) () -> {
				throw unchecked;
			});
			fail();
		} catch (IllegalArgumentException e) {
			assertSame(unchecked, e);
		}
		assertFalse(McPerformanceMonitor.getSession().isDefined());
	}

	@Test
	public void aDisabledMonitorRunsTheActionWithoutASession() throws Exception {
		final McPerformanceMonitor monitor = McRecordingVisitor.monitor();
		monitor.disable();
		final McProbe probe = McProbe.create("Disabled");
		final McProbe.Entry entry = monitor.run(McKey.key("none"), () -> {
			assertFalse(McPerformanceMonitor.getSession().isDefined());
			return probe.start("work");
		});
		assertFalse(entry.isEnabled());
		assertEquals(McProbe.Entry.State.DISABLED, entry.getState());
		// log on a disabled entry returns false rather than throwing, and begin on a disabled
		// monitor gives no session.
		assertFalse(entry.log());
		assertFalse(monitor.begin(McKey.key("none")).isDefined());
	}

	@Test
	public void noEntryIsKeptUntilAnEntryFilterIsSet() throws Exception {
		final McPerformanceMonitor monitor = new McPerformanceMonitor();
		monitor.enable();
		final McProbe probe = McProbe.create("Unfiltered");
		// A new monitor has no entry filter, so entries come back disabled until one is set, even
		// an empty matcher.
		assertFalse(monitor.run(McKey.key("s"), () -> probe.start("work")).isEnabled());
		monitor.filter().entries(McProbeFilters.entryMatcher());
		assertTrue(monitor.run(McKey.key("s"), () -> probe.start("work")).isEnabled());
	}
}
