/*
 * Keeps a per-thread stack of monitoring sessions on one shared instance, so probes on any thread
 * can find the innermost open session through getSession. begin creates a new McSession and pushes
 * it only while the monitor is enabled. end closes the session, pops it from the calling thread's
 * stack and then hands it to a fresh visitor from each registered factory. run wraps an action
 * between begin and end. The enabled flag, probe filters and factory set are shared by all
 * threads, while the stack is per thread, so end must run on the thread that called begin for the
 * session to be unbound.
 */
package com.zalralix.mpm;

import com.zalralix.mpm.internal.McSession;
import com.zalralix.util.McOpt;
import com.zalralix.util.MiKey;
import com.zalralix.util.MiOpt;
import com.zalralix.util.errorhandling.McError;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Performance monitor capable of monitoring all running threads simultaneously (all monitoring data
 * is stored in a "session", bound/saved as thread-local variables)
 */
public final class McPerformanceMonitor {
	private static final Logger logger = LoggerFactory.getLogger(McPerformanceMonitor.class);

	/**
	 * The static getSession, setSession and removeSession always work on this instance, even when
	 * further instances are built through the public constructor.
	 */
	private static final McPerformanceMonitor INSTANCE = new McPerformanceMonitor();

	public static McPerformanceMonitor getInstance() {
		return INSTANCE;
	}

	/**
	 * Factory for creating probe entry visitors
	 */
	public interface EntryVisitorFactory {

		/**
		 * Creates a new probe entry visitor
		 */
		Session.EntryVisitor create();
	}

	/**
	 * Session scopes probe entries for a specific thread. Probe sessions may be nested
	 */
	public interface Session extends McTimePoint.Sequence, Closeable {

		@Override
		void close();

		boolean isClosed();

		String getName();

		javax.security.auth.Subject getSubject();

		Session setSubject(javax.security.auth.Subject subject);

		String getCached(String value);

		boolean include(McProbe probe);

		boolean include(McProbe.Entry entry);

		McTimePoint getCreationTime();

		McTimePoint getClosingTime();

		List<McProbe.Entry> getLoggedEntries();

		boolean log(McProbe.Entry entry);

		/**
		 * @param visitor the visitor used for visiting all (closed) probe entries
		 */
		void accept(EntryVisitor visitor);

		/**
		 * Abstract visitor used for filtering thread probe entries (to e.g. log or dump them)
		 */
		interface EntryVisitor extends Closeable {
			boolean accept(Session session);

			void begin(Session session);

			void start(McProbe.Entry entry);

			void stop(McProbe.Entry entry);

			void end();
		}
	}

	/**
	 * The top of the stack is the most recently begun session on this thread that has not been
	 * removed yet; a thread with no open session gets none.
	 */
	public static MiOpt<Session> getSession() {
		final Stack<Session> sessions = getInstance().sessionStack.get();
		if (!sessions.isEmpty()) {
			return McOpt.opt(sessions.peek());
		}
		return McOpt.none();
	}

	/**
	 * Each thread lazily gets its own empty stack, so sessions pushed on one thread are never
	 * visible to another.
	 */
	private final ThreadLocal<Stack<Session>> sessionStack = new ThreadLocal<Stack<Session>>() {
		@Override
		public Stack<Session> initialValue() {
			return new Stack<>();
		}
	};

	/**
	 * Static and shared by all instances, it numbers only unnamed sessions, so the third unnamed
	 * session begun anywhere is named session-3.
	 */
	private final static AtomicLong sessionCount = new AtomicLong();

	private final McProbeFilters probeFilters = new McProbeFilters();

	/**
	 * Insertion order is kept, so visitors run in registration order; adding a factory that is
	 * already present returns false and changes nothing.
	 */
	private final Set<EntryVisitorFactory> factories = Collections.synchronizedSet(new LinkedHashSet<EntryVisitorFactory>());

	/**
	 * Starts disabled; while false, begin creates no session and run just calls the action.
	 */
	private boolean enabled = false;

	public McPerformanceMonitor() {
		this.probeFilters.entries(McProbeFilters.ProbeEntryFilter.none());
	}

	public void enable() {
		this.enabled = true;
	}

	public void disable() {
		this.enabled = false;
	}

	public McProbeFilters filter() {
		return this.probeFilters;
	}

	public boolean addEntryVisitorFactory(EntryVisitorFactory factory) {
		return this.factories.add(factory);
	}

	public boolean removeEntryVisitor(EntryVisitorFactory factory) {
		return this.factories.remove(factory);
	}

	/**
	 * When begin returns none, the action still runs but nothing is ended; an exception from the
	 * action propagates only after the session has been ended.
	 */
	public <V> V run(MiKey sessionKey, Callable<V> action) throws Exception {
		final MiOpt<Session> session = begin(sessionKey);
		try {
			return action.call();
		} finally {
			if (session.isDefined()) {
				end(session.get());
			}
		}
	}

	/**
	 * Any exception, checked or not, from the action or the session handling is wrapped by
	 * McError.create and rethrown.
	 */
	public void run(MiKey sessionKey, final Runnable action) {
		try {
			//@Formatter:off
			this.run(sessionKey, new Callable<Void>() {
				@Override
				public Void call() throws Exception {
					action.run();
					return null;
				}
			});
			//@Formatter:on
		} catch (Exception e) {
			throw McError.create(e);
		}
	}

	public boolean isEnabled() {
		return this.enabled;
	}

	/**
	 * A defined key names the session by its string form, otherwise the counter gives the name.
	 * The new session shares this monitor's probe filters and becomes what getSession returns on
	 * this thread.
	 */
	public MiOpt<Session> begin(final MiKey sessionKey) {
		if (!isEnabled()) {
			return McOpt.none();
		}
		final String sessionName;
		if (sessionKey.isDefined()) {
			sessionName = sessionKey.asString();
		} else {
			sessionName = new StringBuilder("session-").append(sessionCount.incrementAndGet()).toString();
		}
		final McSession session = new McSession(sessionName, this.probeFilters);
		setSession(session);
		return McOpt.opt(session);
	}

	/**
	 * The steps run in this order so the session is already closed, and no longer current on the
	 * thread, before any visitor sees it. Errors from close, from creating a visitor or from
	 * visiting are logged rather than thrown, so one failing visitor does not stop the rest.
	 */
	public void end(final Session session) {

		// Close the specified probe session:

		try {
			session.close();
		} catch (Exception e) {
			if (logger.isErrorEnabled()) {
				logger.error(new StringBuilder("Failed to close session: ").append(session.getName()).toString(), e);
			}
		}

		// Unbind the (closed) probe session from its thread:

		removeSession(session);

		// Visit the probe session with each of the registered visitors:

		// The copy is taken under the set's lock, so factories added or removed meanwhile do not
		// break the loop.
		for (final EntryVisitorFactory factory : new ArrayList<>(this.factories)) {
			Session.EntryVisitor visitor = null;
			try {
				visitor = factory.create();
				session.accept(visitor);
			} catch (Exception e) {
				if (logger.isErrorEnabled()) {
					if (visitor != null) {
						logger.error(new StringBuilder("Error in probe entry visitor: ").append(visitor).toString(), e);
					} else {
						logger.error(new StringBuilder("Error creating probe entry visitor from factory: ").append(factory).toString(), e);
					}
				}
			} finally {
				// Every created visitor is closed, whether or not visiting succeeded.
				if (visitor != null) {
					try {
						visitor.close();
					} catch (IOException e) {
						if (logger.isErrorEnabled()) {
							logger.error(new StringBuilder("Failed to cleanly dispose of probe entry visitor: ").append(visitor).toString(), e);
						}
					}
				}
			}
		}
	}

	/**
	 * Pushes without any check, so each call needs a matching removeSession on the same thread.
	 */
	public static void setSession(Session session) {
		getInstance().sessionStack.get().push(session);
	}

	/**
	 * A session that is not on top is still removed, with a warning, so nested sessions ended out
	 * of order do not stay bound. A session missing from this thread's stack only causes a
	 * warning.
	 */
	public static void removeSession(Session session) {
		final Stack<Session> stack = getInstance().sessionStack.get();
		if (stack.contains(session)) {
			if (!stack.peek().equals(session) && logger.isWarnEnabled()) {
				logger.warn("Session being removed is not top-most ({} sessions on the stack): {}", stack.size(), session);
			}
			stack.remove(session);
		} else if (logger.isWarnEnabled()) {
			logger.warn("Attempt to remove non-existing session ({} sessions on the stack): {}", stack.size(), session);
		}
	}

}
