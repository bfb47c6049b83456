/*
 * Named probes record timed activities as entries inside a monitoring session. A probe uses the
 * session it was built with, or else the calling thread's current session. It builds an enabled
 * entry only when that session includes the probe; otherwise it builds a disabled entry whose
 * timing and logging calls do nothing. Enabled entries move from INITIAL through STARTED and
 * STOPPED to LOGGED. Their time points are created against the session, and logging hands the
 * entry to the session's log. Arguments, and values added through addAttributes, are stored via
 * rep: enabled entries keep numbers, booleans and enums and swap other values for the session's
 * cached text.
 */
package com.zalralix.mpm;

import com.zalralix.util.McJaasUtil;
import com.zalralix.util.McKey;
import com.zalralix.util.McOpt;
import com.zalralix.util.MiKey;
import com.zalralix.util.MiOpt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.security.auth.Subject;

public class McProbe {

	public interface Entry extends AutoCloseable {
		/**
		 * Only enabled entries move through INITIAL to LOGGED; a disabled entry always reports
		 * DISABLED.
		 */
		public static enum State {
			INITIAL, STARTED, STOPPED, LOGGED, DISABLED
		}

		@Override
		void close();

		boolean isEnabled();

		McProbe getProbe();

		String getTitle();

		McPerformanceMonitor.Session getSession();

		Thread getThread();

		Entry setSubject(Subject subject);

		Subject getSubject();

		Entry addArguments(Object... args);

		Entry addArguments(Collection<?> args);

		Entry setAttribute(String key, Object value);

		Entry addAttributes(Map<?, ?> attributes);

		Map<MiKey, Object> getAttributes();

		List<Object> getArguments();

		McTimePoint getStartTime();

		McTimePoint getStopTime();

		/**
		 * Returns the elapsed time for this entry.
		 * 
		 * @return the elapsed time for this entry
		 */
		McTimePoint getElapsedTime();

		State getState();

		Entry start();

		/**
		 * Logs the current activity represented by this probe entry if it was started. If the entry was
		 * started but not yet stopped, this method calls {@link #stop()} before logging the entry.
		 * 
		 * @return true if the entry was logged, false otherwise
		 * @throws IllegalStateException if the entry was not started or stopped and thus could not be logged
		 */
		boolean log();

		/**
		 * Stops the current activity represented by this probe entry if it was previously started or does
		 * nothing if the entry was explicitly stopped.
		 * 
		 * @return this probe entry
		 */
		Entry stop();
	}

	/**
	 * A disabled entry is returned when there is no session or the session excludes the probe. Its
	 * times are undefined, start and stop return it unchanged, log returns false, and values are
	 * stored as given. This lets instrumented code use entries the same way whether monitoring is
	 * on or off.
	 */
	private static final class DisabledEntry extends BaseEntry {
		private DisabledEntry(
				final McProbe probe,
				final McPerformanceMonitor.Session session,
				final String title) {
			super(probe, session, title);
		}

		@Override
		public boolean isEnabled() {
			return false;
		}

		@Override
		public State getState() {
			return State.DISABLED;
		}

		@Override
		public McTimePoint getStartTime() {
			return McTimePoint.undefined();
		}

		@Override
		public McTimePoint getStopTime() {
			return McTimePoint.undefined();
		}

		@Override
		public McTimePoint getElapsedTime() {
			return McTimePoint.undefined();
		}

		@Override
		public Entry start() {
			return this;
		}

		@Override
		public boolean log() {
			return false;
		}

		@Override
		public Entry stop() {
			return this;
		}

		@Override
		public String toString() {
			return String.format("Entry [DISABLED, %s]", super.toString());
		}

		@Override
		protected Object rep(final Object obj) {
			return obj;
		}
	}

	private final String name;
	private final McPerformanceMonitor.Session session;

	public McProbe(final String name) {
		// Without a fixed session, the probe follows whichever session is current on the calling
		// thread at each call.
		this(name, null);
	}

	public McProbe(final String name, final McPerformanceMonitor.Session session) {
		this.name = name;
		this.session = session;
	}

	public static McProbe create(final String base, final String... elements) {
		return new McProbe(createName(base, elements));
	}

	public static McProbe create(final Class<?> clazz, final String... elements) {
		return new McProbe(createName(clazz, elements));
	}

	/**
	 * Joins the parts with dots, e.g. base "Dao" with elements "find" and "byId" gives
	 * "Dao.find.byId"; with no elements the base is returned unchanged.
	 */
	public static String createName(final String base, final String... elements) {
		final StringBuilder name = new StringBuilder(base);
		for (final String element : elements) {
			name.append(".").append(element);
		}
		return name.toString();
	}

	public static String createName(final Class<?> clazz, final String... elements) {
		// Only the simple name is used, so classes with the same simple name in different packages
		// give equal names.
		return createName(clazz.getSimpleName(), elements);
	}

	public String getName() {
		return this.name;
	}

	public MiOpt<McPerformanceMonitor.Session> getSession() {
		if (this.session != null) {
			return McOpt.opt(this.session);
		}
		return McPerformanceMonitor.getSession();
	}

	/**
	 * Checked afresh on each call, so the answer changes as sessions begin and end and can differ
	 * between threads.
	 */
	public boolean isEnabled() {
		final MiOpt<McPerformanceMonitor.Session> optSession = getSession();
		if (optSession.isDefined()) {
			return optSession.get().include(this);
		}
		return false;
	}

	/**
	 * The session is captured when the entry is created, so later session changes on the thread do
	 * not affect it. A disabled entry still carries the session when that session merely excluded
	 * the probe.
	 */
	public Entry entry(final String title) {
		final MiOpt<McPerformanceMonitor.Session> optSession = getSession();
		if (optSession.isDefined() && optSession.get().include(this)) {
			return new EnabledEntry(this, optSession.get(), title);
		} else {
			return new DisabledEntry(this, optSession.getElse(null), title);
		}
	}

	/**
	 * The title is "clazz.method", e.g. "Dao" and "find" give "Dao.find".
	 */
	public Entry entry(final String clazz, final String method) {
		return entry(createName(clazz, method));
	}

	/**
	 * Both millisecond values become time points of the session, so the entry starts out STOPPED
	 * and can be logged at once.
	 */
	public Entry entry(final String title, final long startTimeMillis, final long stopTimeMillis) {
		final MiOpt<McPerformanceMonitor.Session> optSession = getSession();
		if (optSession.isDefined() && optSession.get().include(this)) {
			return new EnabledEntry(this, optSession.get(), title, startTimeMillis, stopTimeMillis);
		} else {
			return new DisabledEntry(this, optSession.getElse(null), title);
		}
	}

	/**
	 * The initial state follows which times are defined: both defined gives STOPPED, only the
	 * start gives STARTED, and an undefined start gives INITIAL.
	 */
	public Entry entry(final String title, final McTimePoint startTime, final McTimePoint stopTime) {
		final MiOpt<McPerformanceMonitor.Session> optSession = getSession();
		if (optSession.isDefined() && optSession.get().include(this)) {
			return new EnabledEntry(this, title, optSession.get(), startTime, stopTime);
		} else {
			return new DisabledEntry(this, optSession.getElse(null), title);
		}
	}

	/**
	 * On a disabled entry start does nothing, so later stop and log calls on the returned entry
	 * are ignored as well.
	 */
	public Entry start(final String title) {
		return entry(title).start();
	}

	public Entry start(final String clazz, final String method) {
		return entry(clazz, method).start();
	}

	/**
	 * Hands the entry straight to the session instead of calling the entry's own log, so its state
	 * stays STOPPED rather than LOGGED. Nothing is built when the probe is not included.
	 */
	public void log(final String title, final long startTimeMillis, final long stopTimeMillis, final Object... args) {
		final MiOpt<McPerformanceMonitor.Session> optSession = getSession();
		if (optSession.isDefined() && optSession.get().include(this)) {
			optSession.get().log(new EnabledEntry(this, optSession.get(), title, startTimeMillis, stopTimeMillis).addArguments(args));
		}
	}

	/**
	 * Backdates from the current clock, e.g. a duration of 250 at clock 10000 gives start 9750 and
	 * stop 10000.
	 */
	public void log(final String title, final long durationMillis, final Object... args) {
		final MiOpt<McPerformanceMonitor.Session> optSession = getSession();
		if (optSession.isDefined() && optSession.get().include(this)) {
			optSession.get().log(EnabledEntry.fromDuration(this, optSession.get(), title, durationMillis).addArguments(args));
		}
	}

	@Override
	public String toString() {
		// Calls isEnabled, so the printed flag reflects the session that is current when the probe
		// is printed.
		return String.format("%s [name=%s, enabled=%s]", getClass().getSimpleName(), this.name, isEnabled());
	}

	/**
	 * Holds what both entry kinds share. The creating thread is captured at construction, and so
	 * is the subject: it comes from the session when there is one, else from McJaasUtil.
	 */
	private abstract static class BaseEntry implements Entry {
		private final McProbe probe;
		private final McPerformanceMonitor.Session session;
		private final Thread thread;
		private final String title;
		protected final Map<MiKey, Object> attributes = new LinkedHashMap<>();
		protected final List<Object> arguments = new ArrayList<>();
		private Subject subject;

		private BaseEntry(
				final McProbe probe,
				final McPerformanceMonitor.Session session,
				final String title) {
			this.probe = probe;
			this.session = session;
			this.title = title;
			this.thread = Thread.currentThread();
			this.subject = session != null ? session.getSubject() : McJaasUtil.getSubject();
		}

		@Override
		public void close() {
			log();
		}

		@Override
		public final McProbe getProbe() {
			return this.probe;
		}

		@Override
		public final String getTitle() {
			return this.title;
		}

		@Override
		public final McPerformanceMonitor.Session getSession() {
			return this.session;
		}

		@Override
		public final Thread getThread() {
			return this.thread;
		}

		@Override
		public final Entry setSubject(Subject subject) {
			this.subject = subject;
			return this;
		}

		@Override
		public final Subject getSubject() {
			return this.subject;
		}

		@Override
		public Entry addArguments(final Object... args) {
			return addArguments(Arrays.asList(args));
		}

		@Override
		public Entry addArguments(final Collection<?> args) {
			for (Object arg : args) {
				// Each argument is stored in the form chosen by the subclass's rep.
				this.arguments.add(rep(arg));
			}
			return this;
		}

		@Override
		public Entry setAttribute(final String key, final Object value) {
			// The value is stored as given, unlike addAttributes, which passes values through rep.
			// A repeated key replaces the earlier value, while the map keeps first-insertion
			// order.
			this.attributes.put(McKey.key(key), value);
			return this;
		}

		@Override
		public Entry addAttributes(final Map<?, ?> attrs) {
			for (final Map.Entry<?, ?> entry : attrs.entrySet()) {
				final Object key = entry.getKey();
				// Keys that are already MiKey are kept; any other key is turned into one from its
				// toString, so a null key throws NullPointerException.
				if (key instanceof MiKey) {
					this.attributes.put((MiKey) key, rep(entry.getValue()));
				} else {
					this.attributes.put(McKey.key(key.toString()), rep(entry.getValue()));
				}
			}
			return this;
		}

		@Override
		public Map<MiKey, Object> getAttributes() {
			// These are read-only views backed by the live collections, so later additions show
			// through them.
			return Collections.unmodifiableMap(this.attributes);
		}

		@Override
		public List<Object> getArguments() {
			return Collections.unmodifiableList(this.arguments);
		}

		@Override
		public String toString() {
			// Newlines are stripped and whitespace in the subject text becomes spaces, so each
			// entry prints on one line.
			return String.format("name=%s, title=%s, attributes=%s, arguments=%s, session=%s, thread=%s, subject=%s",
					this.probe.name,
					this.title,
					this.attributes.toString().replace("\n", ""),
					this.arguments.toString().replace("\n", ""),
					this.session != null ? this.session.getName() : null,
					this.thread.getName(),
					this.subject.toString().replaceAll("\\s", " "));
		}

		protected abstract Object rep(Object value);
	}

	private static final class EnabledEntry extends BaseEntry {
		private McTimePoint startTime;
		private McTimePoint stopTime;
		private State state;

		private EnabledEntry(
				final McProbe probe,
				final String title,
				final McPerformanceMonitor.Session session,
				final McTimePoint startTime,
				final McTimePoint stopTime) {
			super(probe, session, title);
			this.startTime = startTime;
			this.stopTime = stopTime;
			// The initial state is derived from which of the given times are defined.
			this.state = deduceState();
		}

		private EnabledEntry(final McProbe probe, final McPerformanceMonitor.Session session, final String title) {
			this(probe, title, session, McTimePoint.undefined(), McTimePoint.undefined());
		}

		private EnabledEntry(
				final McProbe probe,
				final McPerformanceMonitor.Session session,
				final String title,
				final long startTimeMillis,
				final long stopTimeMillis) {
			this(probe, title, session, new McTimePoint(session, startTimeMillis), new McTimePoint(session, stopTimeMillis));
		}

		private static EnabledEntry fromDuration(
				final McProbe probe,
				final McPerformanceMonitor.Session session,
				final String title,
				final long durationMillis) {
			// The stop time is now and the start is the stop minus the duration, so a negative
			// duration puts the start after the stop.
			final long stopTimeMillis = System.currentTimeMillis();
			return new EnabledEntry(probe, session, title, stopTimeMillis - durationMillis, stopTimeMillis);
		}

		private State deduceState() {
			if (this.startTime.isDefined()) {
				if (this.stopTime.isDefined()) {
					return State.STOPPED;
				}
				return State.STARTED;
			}
			return State.INITIAL;
		}

		@Override
		public boolean isEnabled() {
			return true;
		}

		@Override
		public State getState() {
			return this.state;
		}

		@Override
		public McTimePoint getStartTime() {
			return this.startTime;
		}

		@Override
		public McTimePoint getStopTime() {
			return this.stopTime;
		}

		@Override
		public McTimePoint getElapsedTime() {
			return this.startTime.getElapsedTime(this.stopTime);
		}

		@Override
		public EnabledEntry start() {
			// Restarting a STARTED or STOPPED entry discards its earlier times and measures again;
			// only a LOGGED entry refuses.
			if (this.state == State.LOGGED) {
				throw new IllegalStateException("Cannot restart a probe entry that has been logged");
			}
			this.startTime = new McTimePoint(getSession());
			this.stopTime = McTimePoint.undefined();
			this.state = State.STARTED;
			return this;
		}

		@Override
		public boolean log() {
			// A running entry is stopped first, so the logged time runs up to now. The state
			// becomes LOGGED before the session sees the entry, so a second log call throws; the
			// result is whatever the session's log returns.
			if (this.state == State.STARTED) {
				stop();
			}
			if (this.state == State.STOPPED) {
				this.state = State.LOGGED;
				return getSession().log(this);
			}
			// Reached for INITIAL entries and for entries that were already logged.
			throw new IllegalStateException("The probe entry must be started before it can be logged");
		}

		@Override
		public Entry stop() {
			// Only a running entry records a stop time, so repeated calls keep the first stop
			// time, and stop on an unstarted or logged entry changes nothing.
			if (this.state == State.STARTED) {
				this.stopTime = new McTimePoint(getSession());
				this.state = State.STOPPED;
			}
			return this;
		}

		@Override
		public String toString() {
			final StringBuilder sb = new StringBuilder();
			sb.append(String.format("Entry [%s, state=%s, startTime=%s", super.toString(), this.state, this.startTime));
			if (this.stopTime.isDefined()) {
				sb.append(", stopTime=").append(this.stopTime);
			}
			sb.append(", attributes=").append(getAttributes()).append(", arguments=").append(getArguments()).append("]");
			return sb.toString();
		}

		@Override
		protected Object rep(final Object obj) {
			// Numbers, booleans and enums keep their value. Anything else is replaced by what the
			// session's getCached returns for its String.valueOf text; a null value, for example,
			// goes in as the text "null".
			final McPerformanceMonitor.Session session = getSession();
			if (session != null) {
				if (obj instanceof Number) {
					return obj;
				}
				if (obj instanceof Boolean) {
					return obj;
				}
				if (obj instanceof Enum) {
					return obj;
				}
				return session.getCached(String.valueOf(obj));
			}
			return obj;
		}
	}

}
