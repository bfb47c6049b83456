package com.zalralix.mpm;

import java.util.ArrayList;
import java.util.List;

/**
 * Test visitor that records each call as a line, e.g. "begin s", "start title", "stop title",
 * "end".
 */
public class McRecordingVisitor implements McPerformanceMonitor.Session.EntryVisitor {
	final List<String> calls;

	public McRecordingVisitor() {
		this(new ArrayList<>());
	}

	public McRecordingVisitor(final List<String> calls) {
		this.calls = calls;
	}

	/**
	 * An enabled monitor that keeps every entry.
	 */
	static McPerformanceMonitor monitor() {
		final McPerformanceMonitor monitor = new McPerformanceMonitor();
		monitor.enable();
		monitor.filter().entries(McProbeFilters.entryMatcher());
		return monitor;
	}

	@Override
	public boolean accept(final McPerformanceMonitor.Session session) {
		return true;
	}

	@Override
	public void begin(final McPerformanceMonitor.Session session) {
		this.calls.add("begin " + session.getName());
	}

	@Override
	public void start(final McProbe.Entry entry) {
		this.calls.add("start " + entry.getTitle());
	}

	@Override
	public void stop(final McProbe.Entry entry) {
		this.calls.add("stop " + entry.getTitle());
	}

	@Override
	public void end() {
		this.calls.add("end");
	}

	@Override
	public void close() {
	}
}
