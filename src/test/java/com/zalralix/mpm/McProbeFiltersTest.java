/*
 * Tests how entry filters and session filters limit what a session returns from getLoggedEntries.
 * Each case logs entries inside a begun session and compares the titles kept. Session filters are
 * checked after the session ended and also while it is still open. The JAAS case logs both with
 * and without a bound subject.
 */
package com.zalralix.mpm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalralix.mpm.filters.McFilters;
import com.zalralix.util.McKey;

import java.io.StringWriter;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.security.auth.Subject;
import javax.security.auth.x500.X500Principal;

import org.junit.Test;

public class McProbeFiltersTest {

	/**
	 * Keeps the titles in the order getLoggedEntries returns them.
	 */
	private static List<String> titles(final McPerformanceMonitor.Session session) {
		final List<String> titles = new ArrayList<>();
		for (final McProbe.Entry entry : session.getLoggedEntries()) {
			titles.add(entry.getTitle());
		}
		return titles;
	}

	@Test
	public void entryFiltersChooseWhatASessionKeeps() throws Exception {
		final McPerformanceMonitor monitor = McRecordingVisitor.monitor();
		// An entry is kept only when every criterion holds. The probe must contain db and the
		// session name must contain batch. The thread name must match this thread's exactly, and
		// the title must not be skip. An argument must match the regex, and attribute table must
		// be orders. The wall time passes at 2000 ms and fails at 1999 ms.
		monitor.filter().entries(McProbeFilters.entryMatcher()
				.probe(McFilters.string().value("db"))
				.session(McFilters.string().value("batch"))
				.thread(McFilters.string().value(Thread.currentThread().getName()).matches())
				.title(McFilters.string().value("skip").filter(McFilters.FilterType.EXCLUDE))
				.arg(McFilters.string().value("^id-\\d+$").regex())
				.key(McFilters.string().value("table"))
				.value(McFilters.string().value("orders"))
				.timeUnit(TimeUnit.SECONDS)
				.wallClockTime(McFilters.number().value(2)));
		final McProbe db = McProbe.create("db");
		// A probe other than db fails the probe criterion, so the entry starts disabled.
		assertFalse(monitor.run(McKey.key("batch"), () -> McProbe.create("web").start("rejected name")).isEnabled());

		final McPerformanceMonitor.Session session = monitor.begin(McKey.key("batch-1")).get();
		// Each following entry breaks exactly one criterion of the kept one; a pre-timed span of 0
		// to 2000 ms is two seconds.
		db.entry("kept", 0L, 2000L).addArguments("id-1").setAttribute("table", "orders").log();
		db.entry("too short", 0L, 1999L).addArguments("id-1").setAttribute("table", "orders").log();
		db.entry("skip", 0L, 2000L).addArguments("id-1").setAttribute("table", "orders").log();
		db.entry("no id", 0L, 2000L).addArguments("x-id-1").setAttribute("table", "orders").log();
		db.entry("other key", 0L, 2000L).addArguments("id-1").setAttribute("view", "orders").log();
		db.entry("other value", 0L, 2000L).addArguments("id-1").setAttribute("table", "items").log();
		db.entry("no value", 0L, 2000L).addArguments("id-1").setAttribute("table", null).log();
		monitor.end(session);
		assertEquals(Collections.singletonList("kept"), titles(session));

		// A session name without batch rejects even an entry identical to the kept one.
		final McPerformanceMonitor.Session other = monitor.begin(McKey.key("online")).get();
		db.entry("kept", 0L, 2000L).addArguments("id-1").setAttribute("table", "orders").log();
		monitor.end(other);
		assertTrue(titles(other).isEmpty());
	}

	@Test
	public void thePrincipalNameFilterKeepsEntriesOfThatSubject() {
		final McPerformanceMonitor monitor = McRecordingVisitor.monitor();
		monitor.filter().entries(McProbeFilters.entryMatcher().pname(McFilters.string().value("CN=alice").matches()));
		final Subject alice = new Subject();
		alice.getPrincipals().add(new X500Principal("CN=alice"));
		final McProbe probe = McProbe.create("Jaas");
		final McPerformanceMonitor.Session session = monitor.begin(McKey.key("s")).get();
		// Inside doAs the entry takes the bound subject and passes the principal name filter. The
		// entry made outside has no principal.
		Subject.doAs(alice, (PrivilegedAction<Boolean>) () -> probe.start("inside").log());
		probe.start("outside").log();
		monitor.end(session);
		assertEquals(Collections.singletonList("inside"), titles(session));
	}

	@Test
	public void sessionFiltersHideTheEntriesOfRejectedSessions() {
		final McPerformanceMonitor monitor = McRecordingVisitor.monitor();
		final McProbe probe = McProbe.create("Sessions");
		final McPerformanceMonitor.Session session = monitor.begin(McKey.key("s")).get();
		probe.start("work").log();
		monitor.end(session);

		// The session filter is applied when entries are read, so changing it after the session
		// ended changes the result. A session under one hour keeps its entry, while requiring at
		// least 60000 in the default unit hides it.
		monitor.filter().session(McProbeFilters.sessionMatcher().timeUnit(TimeUnit.HOURS).wallClockDuration(McFilters.number().lessThan().value(1)));
		assertEquals(Collections.singletonList("work"), titles(session));
		monitor.filter().session(McProbeFilters.sessionMatcher().wallClockDuration(McFilters.number().greaterOrEqualTo().value(60000)));
		assertTrue(session.getLoggedEntries().isEmpty());

		final StringWriter xml = new StringWriter();
		session.accept(new McXMLProbeEntryVisitor(xml, false));
		// A rejected session gives the visitor nothing, so no XML is written at all.
		assertEquals("", xml.toString());
	}

	@Test
	public void anOpenSessionIsMeasuredUpToNow() {
		final McPerformanceMonitor monitor = McRecordingVisitor.monitor();
		// The session is still open when its entries are read, so its user and CPU durations are
		// measured up to the current moment.
		monitor.filter().session(McProbeFilters.sessionMatcher()
				.userTimeDuration(McFilters.number().value(0))
				.cpuTimeDuration(McFilters.number().value(0)));
		final McPerformanceMonitor.Session session = monitor.begin(McKey.key("open")).get();
		try {
			McProbe.create("Open").start("work").log();
			assertEquals(Collections.singletonList("work"), titles(session));
		} finally {
			monitor.end(session);
		}
	}
}
