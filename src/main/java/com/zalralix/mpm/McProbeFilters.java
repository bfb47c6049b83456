/*
 * Builds and holds the predicates that decide which probe entries and which monitor sessions pass,
 * each put together from a fluent matcher. A ProbeEntryMatcher or SessionMatcher keeps one
 * sub-filter per criterion, all starting as McFilters.any(). Its create() call freezes them,
 * together with the chosen TimeUnit, into McFilters.allOf over adapters that pull one value or a
 * set of values from the entry or session. The wrapping ProbeEntryFilter and SessionFilter hand
 * include, equals, hashCode and toString to that composite. The outer object holds one of each,
 * both starting as all(), and its include methods consult only the entry filter.
 */
package com.zalralix.mpm;

import com.zalralix.mpm.filters.McFilters;
import com.zalralix.mpm.filters.MiFilter;
import com.zalralix.util.MiKey;

import java.security.Principal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Mutable holder: each setter replaces one stored filter and returns this, so calls can be
 * chained.
 */
public class McProbeFilters {

	/**
	 * Keeps the probe-name filter apart from the composite so that a bare name can be tested
	 * without an entry, as McProbeFilters.include(String) does.
	 */
	public static class ProbeEntryFilter implements MiFilter<McProbe.Entry> {
		private final MiFilter<String> nameFilter;
		private final MiFilter<McProbe.Entry> probeEntryFilter;
		/**
		 * Shared instances built through the private boolean constructor; both fields are any()
		 * for ALL and none() for NONE, so name() of NONE is McFilters.none() as well.
		 */
		private static final ProbeEntryFilter ALL = new ProbeEntryFilter(true);
		private static final ProbeEntryFilter NONE = new ProbeEntryFilter(false);

		private ProbeEntryFilter(final boolean all) {
			this.nameFilter = all ? McFilters.any() : McFilters.none();
			this.probeEntryFilter = all ? McFilters.any() : McFilters.none();
		}

		public static ProbeEntryFilter all() {
			return ALL;
		}

		public static ProbeEntryFilter none() {
			return NONE;
		}

		/**
		 * Copies the matcher's current name-filter reference and builds the composite right away;
		 * setter calls made on the matcher afterwards replace only the matcher's own fields and
		 * never reach this filter.
		 */
		public ProbeEntryFilter(final ProbeEntryMatcher matcher) {
			this.nameFilter = matcher.nameFilter;
			this.probeEntryFilter = matcher.innerCreate();
		}

		/**
		 * For matcher-built filters this is the matcher's name filter, which is wrapped in
		 * CachingFilter when probe() was called; for the shared instances it is any() or none().
		 */
		public MiFilter<String> name() {
			return this.nameFilter;
		}

		@Override
		public boolean include(final McProbe.Entry value) {
			return this.probeEntryFilter.include(value);
		}

		@Override
		public boolean include() {
			return this.probeEntryFilter.include();
		}

		/**
		 * nameFilter plays no part in hashCode or equals; for matcher-built filters its text
		 * already appears in the name of the composite's probe adapter.
		 */
		@Override
		public int hashCode() {
			return this.probeEntryFilter.hashCode();
		}

		@Override
		public boolean equals(final Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			if (obj instanceof ProbeEntryFilter) {
				final ProbeEntryFilter other = (ProbeEntryFilter)obj;
				if (this.probeEntryFilter == null) {
					if (other.probeEntryFilter != null) {
						return false;
					}
				} else if (!this.probeEntryFilter.equals(other.probeEntryFilter)) {
					return false;
				}
				return true;
			}
			// A plain MiFilter counts as equal when the wrapped composite equals it, so a
			// ProbeEntryFilter can match the raw allOf filter it wraps.
			if (obj instanceof MiFilter) {
				return this.probeEntryFilter.equals(obj);
			}
			return false;
		}

		@Override
		public String toString() {
			return this.probeEntryFilter.toString();
		}

	}

	/**
	 * Fluent builder: every criterion starts at McFilters.any(), so an untouched matcher yields an
	 * allOf of pass-all adapters, and create() turns the state at that moment into a
	 * ProbeEntryFilter.
	 */
	public static final class ProbeEntryMatcher implements McFilters.FilterFactory<McProbe.Entry> {

		/**
		 * Selects one of the three timing criteria by value; each constant reads or writes its own
		 * matcher field, so time(Timer, ...) and the named wallClockTime, userTime and cpuTime
		 * methods share storage.
		 */
		public enum Timer {

			WALLCLOCK_TIME {
				@Override
				protected MiFilter<Number> get(final ProbeEntryMatcher matcher) {
					return matcher.wallClockTimeFilter;
				}

				@Override
				ProbeEntryMatcher set(final ProbeEntryMatcher matcher, final MiFilter<Number> filter) {
					matcher.wallClockTimeFilter = filter;
					return matcher;
				}
			},
			USER_TIME {
				@Override
				protected MiFilter<Number> get(final ProbeEntryMatcher matcher) {
					return matcher.userTimeFilter;
				}

				@Override
				ProbeEntryMatcher set(final ProbeEntryMatcher matcher, final MiFilter<Number> filter) {
					matcher.userTimeFilter = filter;
					return matcher;
				}
			},
			CPU_TIME {
				@Override
				protected MiFilter<Number> get(final ProbeEntryMatcher matcher) {
					return matcher.cpuTimeFilter;
				}

				@Override
				ProbeEntryMatcher set(final ProbeEntryMatcher matcher, final MiFilter<Number> filter) {
					matcher.cpuTimeFilter = filter;
					return matcher;
				}
			};

			abstract MiFilter<Number> get(ProbeEntryMatcher matcher);

			abstract ProbeEntryMatcher set(ProbeEntryMatcher matcher, MiFilter<Number> filter);
		}

		/**
		 * Package-visible rather than private. The timing adapters keep the unit current when
		 * create() runs.
		 */
		TimeUnit timeUnit = TimeUnit.MILLISECONDS;
		private MiFilter<String> sessionFilter = McFilters.any();
		private MiFilter<String> threadFilter = McFilters.any();
		private MiFilter<String> pnameFilter = McFilters.any();
		private MiFilter<String> nameFilter = McFilters.any();
		private MiFilter<String> titleFilter = McFilters.any();
		private MiFilter<String> argumentFilter = McFilters.any();
		private MiFilter<String> attributeKeyFilter = McFilters.any();
		private MiFilter<String> attributeValueFilter = McFilters.any();
		private MiFilter<Number> wallClockTimeFilter = McFilters.any();
		private MiFilter<Number> userTimeFilter = McFilters.any();
		private MiFilter<Number> cpuTimeFilter = McFilters.any();

		protected ProbeEntryMatcher() {}

		/**
		 * The StringMatcher overloads call its create() once, here, and store only the resulting
		 * filter.
		 */
		public ProbeEntryMatcher session(final McFilters.StringMatcher matcher) {
			return session(matcher.create());
		}

		public ProbeEntryMatcher session(final MiFilter<String> filter) {
			this.sessionFilter = filter;
			return this;
		}

		public ProbeEntryMatcher thread(final McFilters.StringMatcher matcher) {
			return thread(matcher.create());
		}

		public ProbeEntryMatcher thread(final MiFilter<String> filter) {
			this.threadFilter = filter;
			return this;
		}

		public ProbeEntryMatcher pname(final McFilters.StringMatcher matcher) {
			return pname(matcher.create());
		}

		public ProbeEntryMatcher pname(final MiFilter<String> filter) {
			this.pnameFilter = filter;
			return this;
		}

		public ProbeEntryMatcher probe(final McFilters.StringMatcher matcher) {
			return probe(matcher.create());
		}

		/**
		 * Unlike the other setters this one wraps the filter in McFilters.CachingFilter; that same
		 * wrapped instance is returned by ProbeEntryFilter.name() and used by the probe adapter in
		 * innerCreate.
		 */
		public ProbeEntryMatcher probe(final MiFilter<String> filter) {
			this.nameFilter = new McFilters.CachingFilter<>(filter);
			return this;
		}

		public ProbeEntryMatcher title(final McFilters.StringMatcher matcher) {
			return title(matcher.create());
		}

		public ProbeEntryMatcher title(final MiFilter<String> filter) {
			this.titleFilter = filter;
			return this;
		}

		public ProbeEntryMatcher arg(final McFilters.StringMatcher matcher) {
			return arg(matcher.create());
		}

		public ProbeEntryMatcher arg(final MiFilter<String> filter) {
			this.argumentFilter = filter;
			return this;
		}

		public ProbeEntryMatcher key(final McFilters.StringMatcher matcher) {
			return key(matcher.create());
		}

		public ProbeEntryMatcher key(final MiFilter<String> filter) {
			this.attributeKeyFilter = filter;
			return this;
		}

		public ProbeEntryMatcher value(final McFilters.StringMatcher matcher) {
			return value(matcher.create());
		}

		public ProbeEntryMatcher value(final MiFilter<String> filter) {
			this.attributeValueFilter = filter;
			return this;
		}

		/**
		 * Only filters built afterwards see the new unit, because innerCreate reads it once per
		 * create() call.
		 */
		public ProbeEntryMatcher timeUnit(final TimeUnit newUnit) {
			this.timeUnit = newUnit;
			return this;
		}

		public MiFilter<Number> time(final Timer timer) {
			return timer.get(this);
		}

		public ProbeEntryMatcher time(final Timer timer, final McFilters.NumberMatcher matcher) {
			return time(timer, matcher.create());
		}

		/**
		 * Timer.set returns this matcher, so the chain continues.
		 */
		public ProbeEntryMatcher time(final Timer timer, final MiFilter<Number> filter) {
			return timer.set(this, filter);
		}

		public MiFilter<Number> wallClockTime() {
			return Timer.WALLCLOCK_TIME.get(this);
		}

		public ProbeEntryMatcher wallClockTime(final McFilters.NumberMatcher matcher) {
			return wallClockTime(matcher.create());
		}

		public ProbeEntryMatcher wallClockTime(final MiFilter<Number> filter) {
			return Timer.WALLCLOCK_TIME.set(this, filter);
		}

		public MiFilter<Number> userTime() {
			return Timer.USER_TIME.get(this);
		}

		public ProbeEntryMatcher userTime(final McFilters.NumberMatcher matcher) {
			return userTime(matcher.create());
		}

		public ProbeEntryMatcher userTime(final MiFilter<Number> filter) {
			return Timer.USER_TIME.set(this, filter);
		}

		public MiFilter<Number> cpuTime() {
			return Timer.CPU_TIME.get(this);
		}

		public ProbeEntryMatcher cpuTime(final McFilters.NumberMatcher matcher) {
			return cpuTime(matcher.create());
		}

		public ProbeEntryMatcher cpuTime(final MiFilter<Number> filter) {
			return Timer.CPU_TIME.set(this, filter);
		}

		/**
		 * Each call builds a fresh ProbeEntryFilter from the current state, so one matcher can
		 * produce several filters configured differently between calls.
		 */
		@Override
		public ProbeEntryFilter create() {
			return new ProbeEntryFilter(this);
		}

		private MiFilter<McProbe.Entry> innerCreate() {
			// Copied into a final local that the three timing adapters capture, so a later
			// timeUnit() call leaves filters already built unchanged.
			final TimeUnit unit = this.timeUnit;
			// Eleven adapters, one per criterion, each named by makeFilterName from its constant
			// and the filter's text; the string adapters pass null as the unit, so only the timing
			// names carry a unit suffix.
			return McFilters.allOf(Arrays.asList(
				new ProbeEntryFilterAdapter<String>(SESSION_NAME_FILTER,  null, this.sessionFilter) {
					@Override
					public String getFilterValue(final McProbe.Entry value) {
						return value.getSession().getName();
					}
				},
				new ProbeEntryFilterAdapter<String>(THREAD_FILTER,  null, this.threadFilter) {
					@Override
					public String getFilterValue(final McProbe.Entry value) {
						return value.getThread().getName();
					}
				},
				new ProbeEntryFilterAdapter<String>(PROBE_FILTER, null, this.nameFilter) {
					@Override
					public String getFilterValue(final McProbe.Entry value) {
						return value.getProbe().getName();
					}
				},
				new MultiValueProbeEntryFilterAdapter<String>(PRINCIPAL_NAME_FILTER, null, this.pnameFilter) {
					// An entry can yield several principal names, so this adapter extracts a
					// collection instead of one value.
					@Override
					public Iterable<String> getFilterValues(final McProbe.Entry entry) {
						// A HashSet merges principals sharing a name into one value and gives no
						// defined order.
						final Set<String> values = new HashSet<>();
						for (final Principal principal : entry.getSubject().getPrincipals()) {
							values.add(principal.getName());
						}
						return values;
					}
				},
				new ProbeEntryFilterAdapter<String>(TITLE_FILTER, null, this.titleFilter) {
					@Override
					public String getFilterValue(final McProbe.Entry value) {
						return value.getTitle();
					}
				},
				new MultiValueProbeEntryFilterAdapter<String>(ARG_FILTER, null, this.argumentFilter) {
					@Override
					public Iterable<String> getFilterValues(final McProbe.Entry entry) {
						final List<String> args = new ArrayList<>();
						// Arguments keep their order and duplicates; each is turned into text with
						// toString().
						for (final Object argument : entry.getArguments()) {
							args.add(argument.toString());
						}
						return args;
					}
				},
				new MultiValueProbeEntryFilterAdapter<String>(KEY_FILTER, null, this.attributeKeyFilter) {
					@Override
					public Iterable<String> getFilterValues(final McProbe.Entry entry) {
						// Attribute keys are converted with MiKey.asString and gathered into a
						// set.
						final Set<String> keys = new HashSet<>();
						for (final MiKey key : entry.getAttributes().keySet()) {
							keys.add(key.asString());
						}
						return keys;
					}
				},
				new MultiValueProbeEntryFilterAdapter<String>(VALUE_FILTER, null, this.attributeValueFilter) {
					@Override
					public Iterable<String> getFilterValues(final McProbe.Entry entry) {
						final Set<String> values = new HashSet<>();
						for (final Object value : entry.getAttributes().values()) {
							// String.valueOf turns a null attribute value into the text "null", so
							// such values can still be matched as text.
							values.add(String.valueOf(value));
						}
						return values;
					}
				},
				new ProbeEntryFilterAdapter<Number>(WALLCLOCK_TIME_FILTER, unit, this.wallClockTimeFilter) {
					@Override
					public Number getFilterValue(final McProbe.Entry value) {
						// Elapsed time from the entry's start to its stop, expressed in the
						// captured unit; the user and process adapters below follow the same
						// pattern.
						return value.getStartTime().getElapsedClockTime(value.getStopTime(), unit);
					}
				},
				new ProbeEntryFilterAdapter<Number>(USER_TIME_FILTER, unit, this.userTimeFilter) {
					@Override
					public Number getFilterValue(final McProbe.Entry value) {
						return value.getStartTime().getElapsedUserTime(value.getStopTime(), unit);
					}
				},
				new ProbeEntryFilterAdapter<Number>(PROC_TIME_FILTER, unit, this.cpuTimeFilter) {
					@Override
					public Number getFilterValue(final McProbe.Entry value) {
						// CPU_TIME and cpuTime() feed this adapter, which is labelled with
						// PROC_TIME_FILTER.
						return value.getStartTime().getElapsedProcessTime(value.getStopTime(), unit);
					}
				}
			));
		}
	}

	/**
	 * Session counterpart of ProbeEntryFilter, holding a single delegate with no separate name
	 * filter.
	 */
	public static class SessionFilter implements MiFilter<McPerformanceMonitor.Session> {

		private final MiFilter<McPerformanceMonitor.Session> filter;
		private static final SessionFilter ALL = new SessionFilter(true);
		private static final SessionFilter NONE = new SessionFilter(false);

		private SessionFilter(final boolean all) {
			this.filter = all ? McFilters.any() : McFilters.none();
		}

		public static SessionFilter all() {
			return ALL;
		}

		public static SessionFilter none() {
			return NONE;
		}

		/**
		 * createInnerFilter already returns a SessionFilter, so a matcher-built filter wraps a
		 * SessionFilter that in turn wraps the allOf composite.
		 */
		public SessionFilter(final SessionMatcher matcher) {
			this(matcher.createInnerFilter());
		}

		public SessionFilter(final MiFilter<McPerformanceMonitor.Session> filter) {
			this.filter = filter;
		}

		@Override
		public boolean include(final McPerformanceMonitor.Session session) {
			return this.filter.include(session);
		}

		@Override
		public boolean include() {
			return this.filter.include();
		}

		@Override
		public String toString() {
			return this.filter.toString();
		}

		@Override
		public int hashCode() {
			return this.filter.hashCode();
		}

		@Override
		public boolean equals(final Object obj) {
			// Against another SessionFilter the two inner filters are compared; any other object
			// is compared directly with the inner filter.
			if (obj instanceof SessionFilter) {
				return this.filter.equals(((SessionFilter) obj).filter);
			}
			return this.filter.equals(obj);
		}

	}

	/**
	 * Builds session filters on three duration criteria only, each starting at any(), with the
	 * unit defaulting to MILLISECONDS.
	 */
	public static class SessionMatcher implements McFilters.FilterFactory<McPerformanceMonitor.Session> {

		TimeUnit timeUnit = TimeUnit.MILLISECONDS;
		private MiFilter<Number> wallClockDurationFilter = McFilters.any();
		private MiFilter<Number> userTimeDurationFilter = McFilters.any();
		private MiFilter<Number> cpuTimeDurationFilter = McFilters.any();

		protected SessionMatcher() {
		}

		public SessionMatcher timeUnit(final TimeUnit newTimeUnit) {
			this.timeUnit = newTimeUnit;
			return this;
		}

		public SessionMatcher wallClockDuration(final McFilters.NumberMatcher matcher) {
			return wallClockDuration(matcher.create());
		}

		public SessionMatcher wallClockDuration(final MiFilter<Number> filter) {
			this.wallClockDurationFilter = filter;
			return this;
		}

		public SessionMatcher userTimeDuration(final McFilters.NumberMatcher matcher) {
			return userTimeDuration(matcher.create());
		}

		public SessionMatcher userTimeDuration(final MiFilter<Number> filter) {
			this.userTimeDurationFilter = filter;
			return this;
		}

		public SessionMatcher cpuTimeDuration(final McFilters.NumberMatcher matcher) {
			return cpuTimeDuration(matcher.create());
		}

		public SessionMatcher cpuTimeDuration(final MiFilter<Number> filter) {
			this.cpuTimeDurationFilter = filter;
			return this;
		}

		@Override
		public SessionFilter create() {
			return new SessionFilter(this);
		}

		/**
		 * As with entries, the unit is fixed here, in each name and for each value.
		 */
		private MiFilter<McPerformanceMonitor.Session> createInnerFilter() {
			// With MILLISECONDS and a wall-clock filter whose text is "x", the first adapter is
			// named "session-wallclock-time: x MILLISECONDS".
			final TimeUnit unit = this.timeUnit;
			final MiFilter<McPerformanceMonitor.Session> filter = McFilters.allOf(Arrays.asList(
				new McFilters.SingleValueFilterAdapter<McPerformanceMonitor.Session, Number>(makeFilterName(SESSION_WALLCLOCK_TIME_FILTER, unit, this.wallClockDurationFilter), this.wallClockDurationFilter) {
					@Override
					protected Number getFilterValue(final McPerformanceMonitor.Session session) {
						// Duration runs from the session's creation time to its closing time, in
						// the captured unit.
						return session.getCreationTime().getElapsedClockTime(session.getClosingTime(), unit);
					}
				},
				new McFilters.SingleValueFilterAdapter<McPerformanceMonitor.Session, Number>(makeFilterName(SESSION_USER_TIME_FILTER, unit, this.userTimeDurationFilter), this.userTimeDurationFilter) {
					@Override
					protected Number getFilterValue(final McPerformanceMonitor.Session session) {
						return session.getCreationTime().getElapsedUserTime(session.getClosingTime(), unit);
					}
				},
				new McFilters.SingleValueFilterAdapter<McPerformanceMonitor.Session, Number>(makeFilterName(SESSION_PROC_TIME_FILTER, unit, this.cpuTimeDurationFilter), this.cpuTimeDurationFilter) {
					@Override
					protected Number getFilterValue(final McPerformanceMonitor.Session session) {
						return session.getCreationTime().getElapsedProcessTime(session.getClosingTime(), unit);
					}
				}
			));
			// Wrapped once here; SessionFilter(SessionMatcher) then wraps the result a second
			// time.
			return new SessionFilter(filter);
		}
	}

	/**
	 * Both start as the shared pass-all instances, so a fresh McProbeFilters lets everything
	 * through until session() or entries() replaces them.
	 */
	private SessionFilter sessionFilter = SessionFilter.all();
	private ProbeEntryFilter probeEntryFilter = ProbeEntryFilter.all();
	public static final String TIME_UNIT = "time-unit";
	/**
	 * Element names that form the first part of each adapter name built by makeFilterName.
	 */
	public static final String SESSION_NAME_FILTER = "session-name";
	public static final String SESSION_WALLCLOCK_TIME_FILTER = "session-wallclock-time";
	public static final String SESSION_USER_TIME_FILTER = "session-user-time";
	public static final String SESSION_PROC_TIME_FILTER = "session-proc-time";
	public static final String THREAD_FILTER = "thread";
	public static final String PRINCIPAL_NAME_FILTER = "principal-name";
	public static final String PROBE_FILTER = "probe";
	public static final String TITLE_FILTER = "title";
	public static final String ARG_FILTER = "arg";
	public static final String KEY_FILTER = "key";
	public static final String VALUE_FILTER = "value";
	public static final String WALLCLOCK_TIME_FILTER = "wallclock-time";
	public static final String USER_TIME_FILTER = "user-time";
	public static final String PROC_TIME_FILTER = "proc-time";

	/**
	 * Tests only the probe-name filter, so a probe can be accepted or rejected before any entry
	 * exists; with the default all() this is McFilters.any().
	 */
	public boolean include(final String probeName) {
		return this.probeEntryFilter.name().include(probeName);
	}

	public boolean include(final McProbe.Entry entry) {
		return this.probeEntryFilter.include(entry);
	}

	/**
	 * The filter is built now, from the matcher's state at the time of the call.
	 */
	public McProbeFilters session(final SessionMatcher matcher) {
		return session(new SessionFilter(matcher));
	}

	public McProbeFilters session(final SessionFilter filter) {
		this.sessionFilter = filter;
		return this;
	}

	public SessionFilter session() {
		return this.sessionFilter;
	}

	/**
	 * The filter is built now; changes made to the matcher afterwards do not affect it.
	 */
	public McProbeFilters entries(final ProbeEntryMatcher matcher) {
		return entries(new ProbeEntryFilter(matcher));
	}

	public McProbeFilters entries(final ProbeEntryFilter filter) {
		this.probeEntryFilter = filter;
		return this;
	}

	public ProbeEntryFilter entries() {
		return this.probeEntryFilter;
	}

	/**
	 * Each call returns a new matcher with every criterion at any() and the unit at MILLISECONDS.
	 */
	public static SessionMatcher sessionMatcher() {
		return new SessionMatcher();
	}

	public static ProbeEntryMatcher entryMatcher() {
		return new ProbeEntryMatcher();
	}

	@Override
	public String toString() {
		// Only the entry filter appears in the text; the session filter is left out.
		return String.format("%s [probeEntryFilter=%s]", getClass().getSimpleName(), this.probeEntryFilter);
	}

	/**
	 * Gives single-value entry adapters a readable name; the unit is typed Object so that string
	 * criteria can pass null.
	 */
	static abstract class ProbeEntryFilterAdapter<TargetType> extends McFilters.SingleValueFilterAdapter<McProbe.Entry, TargetType> {
		protected ProbeEntryFilterAdapter(final String name, final Object unit, final MiFilter<TargetType> targetFilter) {
			super(makeFilterName(name, unit, targetFilter), targetFilter);
		}
	}

	/**
	 * The same naming for adapters that extract several values per entry; how those values are
	 * combined is left to McFilters.MultiValueFilterAdapter.
	 */
	static abstract class MultiValueProbeEntryFilterAdapter<TargetType> extends McFilters.MultiValueFilterAdapter<McProbe.Entry, TargetType> {
		MultiValueProbeEntryFilterAdapter(final String name, final Object unit, final MiFilter<TargetType> targetFilter) {
			super(makeFilterName(name, unit, targetFilter), targetFilter);
		}
	}

	/**
	 * Yields the element name, a colon, the target filter's text, and then a space and the unit
	 * only when the unit is non-null. For example, "probe" with a filter whose text is "x" and a
	 * null unit gives "probe: x", while "user-time" with MICROSECONDS gives "user-time: x
	 * MICROSECONDS".
	 */
	private static <T> String makeFilterName(final String elementName, final Object unit, final MiFilter<T> targetFilter) {
		return String.format("%s: %s%s",
			elementName,
			targetFilter.toString(),
			unit == null ? "" : " " + unit.toString()
		);
	}

}
