/*
 * Tests the XML trace written for a session: the header, nesting of probe elements, escaping, and
 * the snapshot or trace label. It also checks the dates of pre-timed entries written from several
 * threads at once. An ended session is labelled Trace File, and an open one read with the flag
 * true is labelled Snapshot File.
 */
package com.zalralix.mpm;

import static org.junit.Assert.assertTrue;

import com.zalralix.util.McKey;

import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.Test;

public class McXMLProbeEntryVisitorTest {

	@Test
	public void aSessionIsWrittenAsAnXMLTraceWhenItEnds() {
		final McPerformanceMonitor monitor = McRecordingVisitor.monitor();
		final StringWriter xml = new StringWriter();
		monitor.addEntryVisitorFactory(() -> new McXMLProbeEntryVisitor(xml, false));
		final McProbe probe = McProbe.create("Xml");
		monitor.run(McKey.key("trace"), () -> {
			try (McProbe.Entry outer = probe.start("outer")) {
				outer.addArguments("first", 2.5).setAttribute("user", "alice");
				probe.start("inner").log();
			}
		});
		final String text = xml.toString();
		assertTrue(text, text.startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"));
		assertTrue(text, text.contains("Trace File"));
		// The inner element sits one tab deeper, after the outer title. The first closing tag
		// belongs to inner and comes before the last EndSerialNumber.
		final String nested = "<Probe Name=\"Xml\">\n\t\t<Title>outer</Title>";
		final int outer = text.indexOf(nested);
		final int inner = text.indexOf("\n\t\t<Probe Name=\"Xml\">\n\t\t\t<Title>inner</Title>");
		assertTrue(text, 0 < outer && outer < inner);
		// Attributes are written before arguments, and arguments are numbered from Arg1.
		assertTrue(text, text.contains("\t\t<user>alice</user>\n\t\t<Arg1>first</Arg1>\n\t\t<Arg2>2.5</Arg2>"));
		final int innerEnd = text.indexOf("</Probe>");
		assertTrue(text, inner < innerEnd && innerEnd < text.lastIndexOf("<EndSerialNumber>"));
		assertTrue(text, text.trim().endsWith("</ZalralixPerformanceMonitor>"));
	}

	@Test
	public void anOpenSessionIsASnapshotWithEscapedText() {
		final McPerformanceMonitor monitor = McRecordingVisitor.monitor();
		final McPerformanceMonitor.Session session = monitor.begin(McKey.key("open")).get();
		try {
			McProbe.create("Xml").start("a < b & c").log();
			final StringWriter xml = new StringWriter();
			session.accept(new McXMLProbeEntryVisitor(xml, true));
			assertTrue(xml.toString(), xml.toString().contains("Snapshot File"));
			assertTrue(xml.toString(), xml.toString().contains("<Title>a &lt; b &amp; c</Title>"));
		} finally {
			monitor.end(session);
		}
		final McPerformanceMonitor.Session empty = monitor.begin(McKey.key("empty")).get();
		monitor.end(empty);
		final StringWriter xml = new StringWriter();
		empty.accept(new McXMLProbeEntryVisitor(xml, true));
		// An ended session is written as a trace even when the flag is true.
		assertTrue(xml.toString(), xml.toString().contains("Trace File"));
	}

	@Test
	public void sessionsOnSeveralThreadsAreWrittenWithTheirOwnTimes() throws Exception {
		final McPerformanceMonitor monitor = McRecordingVisitor.monitor();
		final McProbe probe = McProbe.create("Xml");
		final List<String> wrong = Collections.synchronizedList(new ArrayList<>());
		final List<Thread> threads = new ArrayList<>();
		for (int t = 0; t < 4; t++) {
			// Bases 400000000000 ms apart give each thread its own range of dates, and each
			// iteration starts 1000 ms later.
			final long base = t * 400000000000L;
			threads.add(new Thread(() -> {
				for (int i = 0; i < 300; i++) {
					final long start = base + i * 1000L;
					final McPerformanceMonitor.Session session = monitor.begin(McKey.key("s")).get();
					probe.entry("x", start, start + 5).log();
					monitor.end(session);
					final StringWriter xml = new StringWriter();
					session.accept(new McXMLProbeEntryVisitor(xml, false));
					// Each thread formats with its own SimpleDateFormat, since that class is not
					// thread safe to share. Any XML lacking the expected Start date is collected.
					final String expected = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS").format(new Date(start));
					if (!xml.toString().contains("<Start>" + expected + "</Start>")) {
						wrong.add(xml.toString());
					}
				}
			}));
		}
		for (final Thread thread : threads) {
			thread.start();
		}
		for (final Thread thread : threads) {
			thread.join();
		}
		// The collected XML texts serve as the assertion message.
		assertTrue(wrong.toString(), wrong.isEmpty());
	}
}
