/*
 * Tests time points: elapsed clock, user and process time between points, undefined points, unit
 * conversion and ordering. A sequence is a counter that gives each point a serial number. Points
 * of one sequence therefore order by creation, not by clock.
 */
package com.zalralix.mpm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.Test;

public class McTimePointTest {

	/**
	 * Each call makes a separate counter, so points from different calls share no serial numbers.
	 */
	private static McTimePoint.Sequence sequence() {
		final AtomicLong numbers = new AtomicLong();
		return numbers::incrementAndGet;
	}

	@Test
	public void elapsedTimesAreMeasuredBetweenPoints() {
		final McTimePoint.Sequence sequence = sequence();
		// After the sequence come clock millis and two nanosecond values. 1000 to 4000 ms gives 3
		// s, 2000000 to 3000000 gives 1 ms of user time, and 5000000 to 9000000 gives 4000000 ns
		// of process time.
		final McTimePoint start = new McTimePoint(sequence, 1000L, 2000000L, 5000000L);
		final McTimePoint stop = new McTimePoint(sequence, 4000L, 3000000L, 9000000L);
		assertEquals(3.0, start.getElapsedClockTime(stop, TimeUnit.SECONDS), 0.0);
		assertEquals(1.0, start.getElapsedUserTime(stop, TimeUnit.MILLISECONDS), 0.0);
		final McTimePoint elapsed = start.getElapsedTime(stop);
		assertEquals(3000L, elapsed.getClockTimeMillis());
		assertEquals(4000000L, elapsed.getProcessTimeNanos());

		assertFalse(McTimePoint.undefined().isDefined());
		assertTrue(start.isDefined());
		// An undefined start gives -1, while an undefined stop means now, so the result is not
		// negative.
		assertEquals(-1.0, McTimePoint.undefined().getElapsedClockTime(stop, TimeUnit.MILLISECONDS), 0.0);
		final McTimePoint now = new McTimePoint(sequence);
		assertTrue(now.getElapsedClockTime(McTimePoint.undefined(), TimeUnit.MILLISECONDS) >= 0);
		assertTrue(now.getElapsedProcessTime(McTimePoint.undefined(), TimeUnit.NANOSECONDS) >= 0);
	}

	@Test
	public void convertBetweenUnits() {
		assertEquals(2000.0, McTimePoint.convert(TimeUnit.SECONDS, 2, TimeUnit.MILLISECONDS), 0.0);
		assertEquals(1.5, McTimePoint.convert(TimeUnit.MINUTES, 90, TimeUnit.HOURS), 0.0);
		assertEquals(2.0, McTimePoint.convert(TimeUnit.HOURS, 48, TimeUnit.DAYS), 0.0);
		assertEquals(3.0, McTimePoint.convert(TimeUnit.NANOSECONDS, 3000, TimeUnit.MICROSECONDS), 0.0);
		assertEquals(5e9, McTimePoint.convert(TimeUnit.SECONDS, 5, TimeUnit.NANOSECONDS), 0.0);
	}

	@Test
	public void pointsOfOneSequenceOrderBySequenceOthersByClock() {
		final McTimePoint.Sequence sequence = sequence();
		final McTimePoint first = new McTimePoint(sequence, 500L);
		final McTimePoint second = new McTimePoint(sequence, 100L);
		final McTimePoint other = new McTimePoint(sequence(), 300L);
		// first was made before second, so it orders first despite its later clock. Against
		// another sequence the clock decides: 500 is after 300, and 100 is before it.
		assertTrue(first.compareTo(second) < 0);
		assertTrue(second.compareTo(first) > 0);
		assertTrue(first.compareTo(other) > 0);
		assertTrue(second.compareTo(other) < 0);
	}
}
