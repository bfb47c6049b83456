/*
 * Records one moment as a wall-clock time in milliseconds, the current thread's user and CPU time
 * in nanoseconds, and a number drawn from a Sequence, and measures the time between two such
 * points. Long.MAX_VALUE marks a field with no value. The elapsed-time methods route through
 * elapsedTime and then convert, so a missing end reading is replaced by a fresh one taken now.
 * Points that come from the same Sequence sort by sequence number, and all other points sort by
 * clock time.
 */
package com.zalralix.mpm;

import com.zalralix.util.MiOptional;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.concurrent.TimeUnit;

public class McTimePoint implements MiOptional , Comparable<McTimePoint> {
	/**
	 * Holds the identity hash of the Sequence, so a null sequence gives 0 and all such points
	 * count as comparable to each other.
	 */
	private final int sequenceId; 
	private final long sequenceNumber;
	private final long clockTimeMillis;
	private final long userTimeNanos;
	private final long cpuTimeNanos;

	private static final ThreadMXBean threadMxBean = ManagementFactory.getThreadMXBean();
	private final static long UNDEFINED_VALUE = Long.MAX_VALUE;
	
	private static final long getClockTime() {
		return System.currentTimeMillis(); 
	} 
	private static long getUserTime() {
		// Returns -1 when the JVM cannot measure thread time, which makes later differences
		// meaningless.
		try { return threadMxBean.getCurrentThreadUserTime(); }
		catch (UnsupportedOperationException ex) { return -1; }
	}
	private static long getCpuTime() {
		try { return threadMxBean.getCurrentThreadCpuTime(); }
		catch (UnsupportedOperationException ex) { return -1; }
	}
	/**
	 * An undefined start gives -1. An undefined end falls back to the reading taken now, so with a
	 * start of 1000 ms, no end and a current time of 1500 ms, the result is 500 ms.
	 */
	private static double elapsedTime(TimeUnit sourceUnit, long startPoint, long endPoint, long defaultEndPoint, TimeUnit timeUnit) {
		if( startPoint   == UNDEFINED_VALUE ) return -1;
		if( endPoint     == UNDEFINED_VALUE ) endPoint = defaultEndPoint;
		return convert(sourceUnit, endPoint - startPoint, timeUnit);
	}

	private McTimePoint() {
		// Backs the shared UNDEFINED instance, in which every field is Long.MAX_VALUE and the
		// sequence id is 0.
		this(null, UNDEFINED_VALUE, UNDEFINED_VALUE, UNDEFINED_VALUE);
	}

	public static double convert(TimeUnit srcUnit, long duration, TimeUnit targetUnit) {
	    // For example, 2 seconds becomes 2e9 nanoseconds, and the SECONDS case then divides by
	    // 1000 three times to give 2.0.
	    double d = srcUnit.toNanos(duration);
	    // Cases fall through deliberately: each larger unit divides down to nanoseconds.
	    switch (targetUnit) {
		case DAYS:         d /= 24.0;
		case HOURS:        d /= 60.0;
		case MINUTES:      d /= 60.0;
		case SECONDS:      d /= 1000.0;
		case MILLISECONDS: d /= 1000.0;
	    case MICROSECONDS: d /= 1000.0; break;
	    case NANOSECONDS:  break;
	    }
	    return d;
	}
	
	private static final McTimePoint UNDEFINED = new McTimePoint();
	
	public static McTimePoint undefined() {
		return UNDEFINED;
	}
	
	public McTimePoint(Sequence sequence) {
		this(sequence, getClockTime());
	}
	
	public McTimePoint(Sequence sequence, long timeMillis) {
		this(sequence, timeMillis, getUserTime(), getCpuTime());
	}

	public McTimePoint(Sequence sequence, long timeMillis, long userTimeNanos, long cpuTimeNanos) {
		this.sequenceId = System.identityHashCode(sequence);
		// Each construction with a sequence calls getNext and so uses up one number.
		this.sequenceNumber = sequence!=null ? sequence.getNext() : UNDEFINED_VALUE;
		this.clockTimeMillis = timeMillis;
		this.userTimeNanos  = userTimeNanos;
		this.cpuTimeNanos   = cpuTimeNanos;
	}

	public long getSequenceNumber() { return sequenceNumber; }
	public long getClockTimeMillis() { return clockTimeMillis; }
	public long getUserTimeNanos() { return userTimeNanos; }
	public long getProcessTimeNanos() { return cpuTimeNanos; }

	public McTimePoint getElapsedTime( McTimePoint endPoint ) {
		long elapsedClockTimeMillis = (long) getElapsedClockTime(endPoint, TimeUnit.MILLISECONDS);
		long elapsedUserTimeNanos   = (long) getElapsedUserTime(endPoint, TimeUnit.NANOSECONDS);
		long elapsedCpuTimeNanos    = (long) getElapsedProcessTime(endPoint, TimeUnit.NANOSECONDS);
		// The returned point stores durations, not instants, in its fields. Its sequence number is
		// undefined, and the double results are truncated when cast to long.
		return new McTimePoint(null, elapsedClockTimeMillis, elapsedUserTimeNanos, elapsedCpuTimeNanos);
	}
	public double getElapsedClockTime(McTimePoint endPoint, TimeUnit timeUnit) {
		return elapsedTime(TimeUnit.MILLISECONDS, clockTimeMillis, endPoint.clockTimeMillis, getClockTime(), timeUnit);
	}
	public double getElapsedUserTime(McTimePoint endPoint, TimeUnit timeUnit) {
		return elapsedTime(TimeUnit.NANOSECONDS, userTimeNanos, endPoint.userTimeNanos, getUserTime(), timeUnit);
	}
	public double getElapsedProcessTime(McTimePoint endPoint, TimeUnit timeUnit) {
		return elapsedTime(TimeUnit.NANOSECONDS, cpuTimeNanos, endPoint.cpuTimeNanos, getCpuTime(), timeUnit);
	}

	public boolean isComparableTo(McTimePoint other) {
		return sequenceId == other.sequenceId;
	}

	@Override
	public int compareTo(McTimePoint other) {
		if (this.isComparableTo(other) && sequenceNumber != UNDEFINED_VALUE) {
			return Long.signum(sequenceNumber - other.sequenceNumber);
		} else {
			// Points from different sequences, or from none, fall back to wall-clock order.
			return Long.compare(clockTimeMillis, other.clockTimeMillis);
		}
	}

	public boolean isDefined() {
		// An elapsed-time point still counts as defined because its clock field holds a duration.
		return ( sequenceNumber != UNDEFINED_VALUE || clockTimeMillis != UNDEFINED_VALUE );
	}

    @Override
	public String toString() {
    	if(isDefined())
    		return String.format("McTimePoint [sequenceNumber=%d, wallClockMillis=%d, userTimeNanos=%d, cpuTimeNanos=%d]",
			    		sequenceNumber, clockTimeMillis, userTimeNanos, cpuTimeNanos);
    	else
    		return "McTimePoint [UNDEFINED]";
	}

	public interface Sequence {
		long getNext();
	}
}
