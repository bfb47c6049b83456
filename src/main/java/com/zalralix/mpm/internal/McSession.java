/*
 * Holds one monitoring session. While it is open, entries are admitted through the probe filters
 * and kept in a bounded list. Repeated strings are shared through a per-session cache. The kept
 * entries can later be replayed to a visitor as nested start and stop events. close() records a
 * closing time; from then on both include methods return false, so log drops everything, and the
 * string cache is cleared. The session-level filter decides whether the entries are visible at all
 * through getLoggedEntries and accept.
 */
package com.zalralix.mpm.internal;

import com.zalralix.mpm.McPerformanceMonitor;
import com.zalralix.mpm.McProbe;
import com.zalralix.mpm.McProbeFilters;
import com.zalralix.mpm.McTimePoint;
import com.zalralix.util.McJaasUtil;
import com.zalralix.util.configuration.McSystemProperty;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import javax.security.auth.Subject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * MPM sessions keep track of entries and filter what is kept.
 */
public class McSession implements McPerformanceMonitor.Session {
	private static final Logger logger = LoggerFactory.getLogger(McSession.class);

	/**
	 * Append-only store capped at maxEntries; once full, new entries are dropped with a warning
	 * and nothing older is evicted.
	 */
	private static final class Entries {
		private static final int DEFAULT_MAX_ENTRIES = 500000;
		private final int maxEntries = McSystemProperty.getInteger(McSystemProperty.MPM_MAX_ENTRIES).getElse(DEFAULT_MAX_ENTRIES);
		/**
		 * Synchronized so concurrent log calls can add entries; iteration must hold the list's
		 * lock, as accept does.
		 */
		private final List<McProbe.Entry> logged = Collections.synchronizedList(new ArrayList<McProbe.Entry>());

		Entries() {
			if (logger.isTraceEnabled()) {
				logger.trace("MPM entry limit is {}", maxEntries);
			}
		}

		boolean log(McProbe.Entry entry) {
			if (this.logged.size() < this.maxEntries) {
				return this.logged.add(entry);
			} else {
				if (logger.isWarnEnabled()) {
					logger.warn("MPM entry limit exceeded ({}). Log entry skipped: {}", maxEntries, entry);
				}
				return false;
			}
		}
	}

	/**
	 * Hands out one shared String instance per distinct text so repeated texts are not held many
	 * times, and counts hits and skips for a debug summary.
	 */
	private final class StringCache {

		private static final int DEFAULT_MAX_STRING_LENGTH = 5000;

		private static final int DEFAULT_STRING_CACHE_LIMIT = 2000;

		/**
		 * Longer texts are cut to their first maxStringLength characters before lookup; zero or
		 * less disables cutting.
		 */
		private final int maxStringLength = McSystemProperty.getInteger(McSystemProperty.MPM_MAX_STRING_LENGTH)
				.getElse(DEFAULT_MAX_STRING_LENGTH);

		/**
		 * Caps the length of a string that may be cached, not the number of cached strings; zero
		 * or less disables the cache and leaves cacheMap null.
		 */
		private final int stringCacheLimit = McSystemProperty.getInteger(McSystemProperty.MPM_STRING_CACHE_LIMIT)
				.getElse(DEFAULT_STRING_CACHE_LIMIT);

		private final Map<String, String> cacheMap = this.stringCacheLimit > 0 ? new ConcurrentHashMap<String, String>() : null;

		// statistics
		private final AtomicInteger skips = new AtomicInteger();

		private final AtomicInteger maxSkipLength = new AtomicInteger();

		private final AtomicInteger hits = new AtomicInteger();

		private final AtomicLong hitLength = new AtomicLong();

		private final AtomicInteger maxHitLength = new AtomicInteger();

		private final AtomicLong cacheLength = new AtomicLong();

		String get(String text) {
			if (text == null) {
				return null;
			}
			String keyStr;
			if (this.maxStringLength > 0 && text.length() > this.maxStringLength) {
				keyStr = text.substring(0, this.maxStringLength);
			} else {
				keyStr = text;
			}
			// With the defaults, a 3000-character text is returned unchanged but uncached, and a
			// 6000-character text is cut to 5000 and likewise skipped. maxSkipLength records the
			// length before cutting.
			if (this.cacheMap == null || keyStr.length() > this.stringCacheLimit) {
				// no caching of long strings, or caching disabled
				this.skips.incrementAndGet();
				this.maxSkipLength.getAndAccumulate(text.length(), Math::max);
				return keyStr;
			}
			// On a hit the first stored instance is returned, so equal strings logged at different
			// times end up as the same object.
			String cached = this.cacheMap.get(keyStr);
			if (cached != null) {
				if (logger.isTraceEnabled()) {
					logger.trace("Cache hit: {} (cache size: {})", keyStr, this.cacheMap.size());
				}
				// cache hit
				this.hits.incrementAndGet();
				this.hitLength.updateAndGet(v -> v + keyStr.length());
				this.maxHitLength.getAndAccumulate(keyStr.length(), Math::max);
				return cached;
			} else if (logger.isTraceEnabled()) {
				logger.trace("Cache miss: {} (cache size: {})", keyStr, this.cacheMap.size());
			}
			// A miss stores the key as its own value, and the map grows without a limit on its
			// entry count until end() clears it.
			this.cacheLength.updateAndGet(v -> v + keyStr.length());
			this.cacheMap.put(keyStr, keyStr);
			return keyStr;
		}

		/**
		 * Called from close(): logs the statistics at debug level and empties the map, returning
		 * at once when caching is disabled.
		 */
		public void end() {
			if (this.cacheMap == null) {
				return;
			}
			if (logger.isDebugEnabled()) {
				logger.debug("{}", this);
			}
			this.cacheMap.clear();
		}

		@Override
		public String toString() {
			return String
					.format("StringCache [size=%s, hits=%s (max=%s), skips=%s (max=%s), hitRatio=%s, cacheRatio=%s, maxStringLength=%s, stringCacheLimit=%s, session=%s]",
							this.cacheMap.size(), this.hits, this.maxHitLength, this.skips, this.maxSkipLength, round(
									hitRatio()),
							round(cacheRatio()), this.maxStringLength, this.stringCacheLimit, McSession.this);
		}

		/**
		 * Hits per cached string; with nothing cached, the double division gives NaN or infinity
		 * instead of throwing.
		 */
		private double hitRatio() {
			return this.hits.doubleValue() / this.cacheMap.size();
		}

		/**
		 * Characters served from the cache divided by characters stored in it.
		 */
		private double cacheRatio() {
			return this.hitLength.doubleValue() / this.cacheLength.get();
		}

		private double round(double val) {
			// Rounds to two decimal places, so 0.666 becomes 0.67.
			return (Math.round(val * 100.0) / 100.0);
		}

	}

	private Subject subject = null; // Set if active subject is not default
	// (calling thread)

	private final Entries entries = new Entries();

	private final StringCache stringCache = new StringCache();

	private final String sessionName;

	private final McProbeFilters probeFilters;

	private final McTimePoint creationTime;

	private McTimePoint closingTime;

	private final AtomicLong sequence = new AtomicLong();

	// ***********************************************************************
	// *** api

	public McSession(String sessionName, McProbeFilters probeFilters) {
		this.sessionName = sessionName;
		this.probeFilters = probeFilters;
		// A session counts as open while closingTime is undefined, and isClosed reads only that.
		this.creationTime = new McTimePoint(this);
		this.closingTime = McTimePoint.undefined();
	}

	@Override
	public void close() {
		// Repeated close calls keep the first closing time and leave the cache alone.
		if (!this.isClosed()) {
			this.closingTime = new McTimePoint(this);
			this.stringCache.end();
		}
	}

	@Override
	public boolean isClosed() {
		return this.closingTime.isDefined();
	}

	@Override
	public String getName() {
		return this.sessionName;
	}

	@Override
	public Subject getSubject() {
		// Without an explicit subject, the JAAS subject is looked up on every call, so it follows
		// the calling context.
		return this.subject != null ? this.subject : McJaasUtil.getSubject();
	}

	@Override
	public McPerformanceMonitor.Session setSubject(Subject newSubject) {
		this.subject = newSubject;
		return this;
	}

	@Override
	public String getCached(String text) {
		return this.stringCache.get(text);
	}

	@Override
	public boolean include(McProbe probe) {
		if (!this.isClosed() && this.probeFilters.include(probe.getName())) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public boolean include(McProbe.Entry entry) {
		if (!this.isClosed() && this.probeFilters.include(entry)) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public McTimePoint getCreationTime() {
		return this.creationTime;
	}

	@Override
	public McTimePoint getClosingTime() {
		return this.closingTime;
	}

	@Override
	public List<McProbe.Entry> getLoggedEntries() {
		// The session-level filter can hide all entries. Otherwise a read-only view of the live
		// list is returned, which keeps changing as entries are logged.
		if (this.probeFilters.session().include(this)) {
			return Collections.unmodifiableList(this.entries.logged);
		} else {
			return Collections.emptyList();
		}
	}

	@Override
	public boolean log(McProbe.Entry entry) {
		// Returns false when the session is closed, the filters reject the entry, or the entry
		// limit has been reached.
		if (this.include(entry)) {
			if (logger.isTraceEnabled()) {
				logger.trace("Log entry included by session: {} -> {}", entry, this);
			}
			return this.entries.log(entry);
		} else {
			if (logger.isTraceEnabled()) {
				logger.trace("Log entry excluded by session: {} -> {}", entry, this);
			}
			return false;
		}
	}

	@Override
	public void accept(EntryVisitor visitor) {
		if (!visitor.accept(this)) {
			return;
		}

		List<McProbe.Entry> entriesToVisit = new ArrayList<McProbe.Entry>();
		// The copy is taken under the list's lock because the view from getLoggedEntries iterates
		// the synchronized list directly.
		synchronized (this.entries.logged) {
			entriesToVisit.addAll(this.getLoggedEntries());
		}
		Comparator<McProbe.Entry> compareStartTime = new Comparator<McProbe.Entry>() {
			@Override
			public int compare(McProbe.Entry entry1, McProbe.Entry entry2) {
				return entry1.getStartTime().compareTo(entry2.getStartTime());
			}
		};
		// Sorting by start time lets the stack below rebuild the nesting in one pass.
		Collections.sort(entriesToVisit, compareStartTime);
		visitor.begin(this);
		Stack<McProbe.Entry> openEntries = new Stack<>();
		for (McProbe.Entry entry : entriesToVisit) {
			// Before an entry starts, open entries that stopped earlier are closed, innermost
			// first. With A 0-10, B 2-5 and C 6-8 the events are: start A, start B, stop B, start
			// C, then stop C and stop A at the end. An entry starting exactly when the top entry
			// stops counts as nested.
			while (!openEntries.isEmpty() && entry.getStartTime().compareTo(openEntries.peek().getStopTime()) > 0) {
				visitor.stop(openEntries.pop());
			}
			visitor.start(openEntries.push(entry));
		}
		// Stack iterates from bottom to top, so reversing it closes the remaining entries
		// innermost first.
		Collections.reverse(openEntries);
		for (McProbe.Entry openEntry : openEntries) {
			visitor.stop(openEntry);
		}
		visitor.end();
	}

	@Override
	public long getNext() {
		// Numbers start at 1 and stay unique within the session across threads.
		return this.sequence.incrementAndGet();
	}

	@Override
	public String toString() {
		// The count covers all logged entries, regardless of the session filter.
		return String.format("%s [name=%s, #entries=%d, probeFilters=%s]", this.getClass().getSimpleName(), this.getName(), this.entries.logged.size(), this.probeFilters);
	}

}
