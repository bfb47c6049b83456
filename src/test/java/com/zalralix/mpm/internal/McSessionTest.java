/*
 * Checks that McSession.accept replays logged probe entries to a visitor as a tree ordered and
 * nested by their time spans, whatever order they were logged in.
 */
package com.zalralix.mpm.internal;

import static org.junit.Assert.assertEquals;

import com.zalralix.mpm.McProbe;
import com.zalralix.mpm.McProbeFilters;
import com.zalralix.mpm.McRecordingVisitor;
import com.zalralix.mpm.McTimePoint;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class McSessionTest {

	@Test
	public void acceptNestsEntriesByTime() {
		final McSession session = new McSession("nested", new McProbeFilters());
		final McProbe probe = new McProbe("Nesting", session);
		final List<McTimePoint> points = new ArrayList<>();
		for (final long millis : new long[] { 0, 2, 5, 6, 8, 10 }) {
			points.add(new McTimePoint(session, millis));
		}
		// Logged as C, A, B on purpose: A runs from 0 to 10 and encloses B (2 to 5) and C (6 to
		// 8), so A must open first and close last.
		probe.entry("C", points.get(3), points.get(4)).log();
		probe.entry("A", points.get(0), points.get(5)).log();
		probe.entry("B", points.get(1), points.get(2)).log();
		final List<String> calls = new ArrayList<>();
		session.accept(new McRecordingVisitor(calls));
		assertEquals(Arrays.asList("begin nested", "start A", "start B", "stop B", "start C", "stop C", "stop A", "end"), calls);
	}
}
