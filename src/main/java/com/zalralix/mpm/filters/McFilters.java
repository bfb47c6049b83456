/*
 * Builds boolean predicates over values and combines them. Leaf filters test strings (literal or
 * regex, whole or partial, case-insensitive) and numbers (by the sign of a double comparison).
 * allOf, anyOf, not and noneOf compose filters into conjunction, disjunction and negation filters,
 * folding the constant ANY and NONE filters away wherever equals recognises them. Two fluent
 * builders keep settings and produce a leaf only when create is called. Composite filters evaluate
 * through FilterCombinator; adapters map a source value to one or many target values before
 * applying a wrapped filter; CachingFilter hands per-value results to a cache map.
 */
package com.zalralix.mpm.filters;

import com.zalralix.util.MiReference;
import com.zalralix.util.caching.McCacheInitializers;
import com.zalralix.util.caching.McCacheMap;
import com.zalralix.util.caching.MiCacheMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;

/**
 * Utility class for working with and creating {@link MiFilter}s.
 *
 */
public class McFilters {

	/**
	 * A fold over values of type V: initial() gives the seed and combine merges the running result
	 * with one more value.
	 */
	public static interface Combinator<V> {
		V initial();
		V combine(V v1, V v2);
	}

	/**
	 * Identity for leaf filters is the display name: equals and hashCode use only name, so two
	 * filters with different logic but the same name compare equal unless a subclass overrides
	 * both.
	 */
	private static abstract class FilterBase<T> implements MiFilter<T> {

		private final String name;

		protected FilterBase(String name) {
			this.name = name;
		}

		@Override
		public String toString() {
			return name;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + (name == null ? 0 : name.hashCode());
			return result;
		}

		@SuppressWarnings("rawtypes")
		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			if (obj instanceof FilterBase) {
				FilterBase other = (FilterBase) obj;
				if (name == null) {
					if (other.name != null) {
						return false;
					}
				} else if (!name.equals(other.name)) {
					return false;
				}
				return true;
			} else if (obj instanceof MiFilter) {
				return obj.equals(this);
			}
			return false;
		}
	}

	/**
	 * Each constant carries its seed: AND starts from true and OR from false, so folding an empty
	 * run returns the seed.
	 */
	public static enum BooleanCombinator implements Combinator<Boolean> {
		AND(true) {
			@Override
			public Boolean combine(Boolean v1, Boolean v2) {
				if (v1 && v2) {
					return true;
				} else {
					return false;
				}
			}
		},

		OR(false) {
			@Override
			public Boolean combine(Boolean v1, Boolean v2) {
				if (!v1 && !v2) {
					return false;
				} else {
					return true;
				}
			}
		};

		private final boolean initial;

		@Override
		public Boolean initial() {
			return initial;
		}

		/**
		 * Returns !combine(v, true). For AND this is !v, so a fold stops at the first false; for
		 * OR combine(v, true) is always true, so this returns false and an OR fold visits every
		 * element.
		 */
		public Boolean shortcircuit(Boolean v) {
			return !combine(v, true);
		}

		private BooleanCombinator(boolean initial) {
			this.initial = initial;
		}
	}

	/**
	 * Applies a BooleanCombinator across filters or values; the three include overloads differ in
	 * what they fold and in what they return for empty input.
	 */
	public static enum FilterCombinator implements Combinator<Boolean> {
		ALL_OF(BooleanCombinator.AND),
		ANY_OF(BooleanCombinator.OR);

		private final BooleanCombinator bc;
		private FilterCombinator(BooleanCombinator bc) {
			this.bc = bc;
		}

		/**
		 * Chooses by the filter's no-argument answer: true gives ALL_OF, false gives ANY_OF;
		 * MultiValueFilterAdapter uses this as its default.
		 */
		public static FilterCombinator defaultFor(MiFilter<?> filter) {
			return filter.include() ? ALL_OF : ANY_OF;
		}

		public <T> boolean include(T value, Iterable<MiFilter<T>> filters) {
			boolean include;
			// An empty filter list includes every value, whichever combinator is used.
			if (filters.iterator().hasNext()) {
				include = bc.initial();
				for (MiFilter<T> filter : filters) {
					include = combine(include, filter.include(value));
					// Only ALL_OF can leave the loop early, at the first false; see shortcircuit.
					if (bc.shortcircuit(include)) {
						break;
					}
				}
			} else {
				include = true;
			}
			return include;
		}

		/**
		 * Tests one filter against many values; e.g. ANY_OF with a filter true only for 3 and
		 * values [1, 3] folds false, false, true to true.
		 */
		public <T> boolean include(MiFilter<T> filter, Iterable<T> values) {
			boolean include;
			if (values.iterator().hasNext()) {
				include = bc.initial();
				for (T value : values) {
					include = combine(include, filter.include(value));
					if (bc.shortcircuit(include)) {
						break;
					}
				}
			} else {
				// With no values the filter's own no-argument answer decides, not the combinator's
				// seed.
				include = filter.include();
			}
			return include;
		}

		/**
		 * Folds each filter's no-argument answer; composite filters use this for their own
		 * include().
		 */
		public <T> boolean include(Iterable<MiFilter<T>> filters) {
			boolean include;
			if (filters.iterator().hasNext()) {
				include = bc.initial();
				for (MiFilter<T> filter : filters) {
					include = combine(include, filter.include());
					if (bc.shortcircuit(include)) {
						break;
					}
				}
			} else {
				include = true;
			}
			return include;
		}

		@Override
		public Boolean initial() {
			return bc.initial();
		}

		@Override
		public Boolean combine(Boolean v1, Boolean v2) {
			return bc.combine(v1, v2);
		}
	}

	/**
	 * Constant filter whose answer ignores the value; ANY and NONE are the shared instances, told
	 * apart by name.
	 */
	private static final class InvariantFilter<T> extends FilterBase<T> {

		private final boolean value;

		InvariantFilter(String name, boolean value) {
			super(name);
			this.value = value;
		}

		@Override
		public boolean include(T value) {
			return include();
		}

		@Override
		public boolean include() {
			return value;
		}

	}

	/**
	 * The unchecked cast is sound because include never reads its argument.
	 */
	public static <T> MiFilter<T> any() {
		return (MiFilter<T>) ANY;
	}

	public static <T> MiFilter<T> none() {
		return (MiFilter<T>) NONE;
	}

	public static StringMatcher string() {
		return new StringMatcher();
	}

	public static NumberMatcher number() {
		return new NumberMatcher();
	}

	/**
	 * Empty input, or input made only of ANY, gives ANY; any NONE collapses the result to NONE; a
	 * single survivor comes back unwrapped, e.g. [ANY, f] simplifies to [f] and returns f itself.
	 */
	public static <T> MiFilter<T> allOf(Collection<MiFilter<T>> filters) {
		if (filters.isEmpty()) {
			return any();
		}
		Collection<MiFilter<T>> simplified = simplify(filters, any(), none());
		switch(simplified.size()) {
			case 0:
				return any();
			case 1:
				return simplified.iterator().next();
			default:
				return new ConjunctionFilter<T>(simplified);
		}
	}

	/**
	 * Mirror of allOf: ANY wins outright and NONE entries are dropped, so [NONE, NONE] yields
	 * NONE, while an empty input still yields ANY.
	 */
	public static <T> MiFilter<T> anyOf(Collection<MiFilter<T>> filters) {
		if (filters.isEmpty()) {
			return any();
		}
		Collection<MiFilter<T>> simplified = simplify(filters, none(), any());
		switch(simplified.size()) {
			case 0:
				return none();
			case 1:
				return simplified.iterator().next();
			default:
				return new DisjunctionFilter<T>(simplified);
		}
	}

	/**
	 * Through not, an empty input gives NONE, because anyOf returns ANY for it.
	 */
	public static <T> MiFilter<T> noneOf(Collection<MiFilter<T>> filters) {
		return not(anyOf(filters));
	}

	/**
	 * The constants negate to each other instead of being wrapped; the test uses equals, so any
	 * filter that equals ANY or NONE counts as that constant.
	 */
	public static <T> MiFilter<T> not(MiFilter<T> filter) {
		if (filter.equals(any())) {
			return none();
		} else if (filter.equals(none())) {
			return any();
		} else {
			return new NegationFilter<T>(filter);
		}
	}

	/**
	 * Returns a new list of the included values in iteration order; values is only read.
	 */
	public static <T, V extends T> List<V> filter(MiFilter<T> filter, Iterable<V> values) {
		List<V> included = new ArrayList<V>();
		for (V value : values) {
			if (filter.include(value)) {
				included.add(value);
			}
		}
		return included;
	}

	/**
	 * Shared constants; allOf, anyOf, not and the adapters recognise them through equals.
	 */
	private static final MiFilter<Object> ANY = new InvariantFilter<Object>("ANY", true);
	private static final MiFilter<Object> NONE = new InvariantFilter<Object>("NONE", false);

	/**
	 * Drops entries equal to ignore; the first entry equal to shortcircuit discards everything
	 * collected so far and ends the scan, leaving a one-element list. Survivors keep their order,
	 * duplicates included.
	 */
	private static <T> Collection<MiFilter<T>> simplify(Collection<MiFilter<T>> filters, MiFilter<T> ignore, MiFilter<T> shortcircuit) {
		Collection<MiFilter<T>> simplified = new ArrayList<MiFilter<T>>();
		for (MiFilter<T> filter : filters) {
			if (filter.equals(shortcircuit)) {
				simplified.clear();
				simplified.add(shortcircuit);
				break;
			} else if (!filter.equals(ignore)) {
				simplified.add(filter);
			}
		}
		return simplified;
	}

	/**
	 * Composite over a copied list of child filters. Its name is the combinator followed by the
	 * collection's toString, e.g. ALL_OF [a, b] for an ArrayList of children named a and b.
	 */
	abstract static class ReflectiveMultiFilter<T> extends FilterBase<T> {
		protected final FilterCombinator combinator;
		protected final List<MiFilter<T>> filters;

		protected ReflectiveMultiFilter(FilterCombinator combinator, Collection<MiFilter<T>> filters) {
			super(combinator + " " + filters);
			this.combinator = combinator;
			// Copied so that later changes to the caller's collection do not change this filter's
			// children.
			this.filters = new ArrayList<MiFilter<T>>(filters);
		}

		/**
		 * Order-insensitive view for equals: children sorted by hashCode. The sort is stable, so
		 * children with equal hash codes keep their list order.
		 */
		protected List<MiFilter<T>> sorted() {
			List<MiFilter<T>> sorted = new ArrayList<MiFilter<T>>(filters);
			Collections.sort(sorted, new Comparator<MiFilter<T>>() {
				@Override
				public int compare(MiFilter<T> o1, MiFilter<T> o2) {
					return Integer.compare(o1.hashCode(), o2.hashCode());
				}
			});
			return sorted;
		}

		@Override
		public boolean include(T value) {
			return combinator.include(value, filters);
		}

		@Override
		public boolean include() {
			return combinator.include(filters);
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + (filters == null ? 0 : filters.hashCode());
			// Mixes the child list's hash with the name-based hash from FilterBase.
			result = prime * result + super.hashCode();
			return result;
		}

		@SuppressWarnings("rawtypes")
		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			// Exact class match keeps a conjunction from equalling a disjunction of the same
			// children.
			if (getClass() != obj.getClass()) {
				return false;
			}
			ReflectiveMultiFilter other = (ReflectiveMultiFilter) obj;
			if (filters == null) {
				if (other.filters != null) {
					return false;
				}
			} else if (!sorted().equals(other.sorted())) {
				return false;
			}
			// Once the sorted children match, the FilterBase check compares names, which include
			// the combinator.
			return super.equals(obj);
		}
	}

	/**
	 * Includes a value only if every child does, stopping at the first child that rejects it.
	 */
	public static final class ConjunctionFilter<T> extends ReflectiveMultiFilter<T> {
		public ConjunctionFilter(Collection<MiFilter<T>> filters) {
			super(FilterCombinator.ALL_OF, filters);
		}
	}

	/**
	 * Includes a value if any child does; every child is evaluated.
	 */
	public static final class DisjunctionFilter<T> extends ReflectiveMultiFilter<T> {
		public DisjunctionFilter(Collection<MiFilter<T>> filters) {
			super(FilterCombinator.ANY_OF, filters);
		}
	}

	/**
	 * Inverts the wrapped filter's answers; its name is NOT plus the wrapped name, but equality
	 * and hash depend only on the wrapped filter.
	 */
	public static final class NegationFilter<T> extends FilterBase<T> {
		private final MiFilter<T> filter;

		public NegationFilter(MiFilter<T> filter) {
			super(new StringBuilder("NOT ").append(filter.toString()).toString());
			this.filter = filter;
		}

		@Override
		public boolean include(T value) {
			return !filter.include(value);
		}

		@Override
		public boolean include() {
			return !filter.include();
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + (filter == null ? 0 : filter.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			if (getClass() != obj.getClass()) {
				return false;
			}
			NegationFilter<?> other = (NegationFilter<?>) obj;
			if (filter == null) {
				if (other.filter != null) {
					return false;
				}
			} else if (!filter.equals(other.filter)) {
				return false;
			}
			return true;
		}

	}

	/**
	 * Fluent builder for numeric comparison filters; each create call builds a new filter from the
	 * current value and operator.
	 */
	public static final class NumberMatcher implements FilterFactory<Number> {
		/**
		 * LESS_THAN, EQUAL_TO and GREATER_THAN build NumberFilters directly, the two inclusive
		 * operators negate the opposite strict one, and ALL returns ANY.
		 */
		public static enum Operator {
			ALL {

				@Override
				public MiFilter<Number> filter(Number value) {
					return any();
				}
			},

			LESS_THAN {

				@Override
				public MiFilter<Number> filter(Number value) {
					return new NumberFilter(value, -1);
				}
			},

			LESS_OR_EQUAL {

				@Override
				public <T extends Number> MiFilter<T> filter(T value) {
					// Since the comparison yields exactly one of -1, 0 or 1, x <= v is built as
					// NOT (x > v); e.g. for v = 5, the value 5 compares 0, not 1, so it is
					// included.
					return FilterType.EXCLUDE.filter(GREATER_THAN.filter(value));
				}
			},

			EQUAL_TO {

				@Override
				public MiFilter<Number> filter(Number value) {
					return new NumberFilter(value, 0);
				}
			},

			GREATER_OR_EQUAL {

				@Override
				public <T extends Number> MiFilter<T> filter(T value) {
					return FilterType.EXCLUDE.filter(LESS_THAN.filter(value));
				}
			},

			GREATER_THAN {

				@Override
				public MiFilter<Number> filter(Number value) {
					return new NumberFilter(value, 1);
				}
			};

			public abstract <T extends Number> MiFilter<T> filter(T value);
		}

		private static final class NumberFilter extends FilterBase<Number> {

			/**
			 * All Number types compare by doubleValue, so Integer 2 and Double 2.0 are equal; long
			 * values above 2^53 can lose precision in the conversion.
			 */
			private static final Comparator<Number> comparator = new Comparator<Number>() {

				@Override
				public int compare(Number v1, Number v2) {
					return NumberUtils.compare(v1.doubleValue(), v2.doubleValue());
				}
			};

			private final Number filterValue;
			/**
			 * Normalised to -1, 0 or 1 in the constructor, the same range the comparator returns.
			 */
			private final int signMatch;

			/**
			 * Only the sign is read, so signMatch 7 is named GREATER_THAN.
			 */
			private static String signMatchToString(int signMatch) {
				if (signMatch > 0) {
					return Operator.GREATER_THAN.name();
				} else if (signMatch < 0) {
					return Operator.LESS_THAN.name();
				} else {
					return Operator.EQUAL_TO.name();
				}
			}

			public NumberFilter(Number filterValue, int signMatch) {
				super(String.format("%s %s", signMatchToString(signMatch), filterValue));
				this.filterValue = filterValue;
				this.signMatch = Integer.signum(signMatch);
			}

			@Override
			public boolean include(Number value) {
				// Includes when compare(value, filterValue) has the stored sign; e.g. GREATER_THAN
				// 5 with value 7 compares to 1, which equals signMatch 1.
				if (signMatch == comparator.compare(value, this.filterValue)) {
					return true;
				} else {
					return false;
				}
			}

			@Override
			public boolean include() {
				// The no-argument answer tests zero, so LESS_THAN 5 gives true and GREATER_THAN 5
				// gives false.
				return include(0);
			}

			@Override
			public int hashCode() {
				final int prime = 31;
				int result = 1;
				result = prime * result + (filterValue == null ? 0 : filterValue.hashCode());
				result = prime * result + signMatch;
				return result;
			}

			@Override
			public boolean equals(Object obj) {
				if (this == obj) {
					return true;
				}
				if (obj == null) {
					return false;
				}
				if (getClass() != obj.getClass()) {
					return false;
				}
				NumberFilter other = (NumberFilter) obj;
				if (filterValue == null) {
					if (other.filterValue != null) {
						return false;
					}
				} else if (filterValue.doubleValue() != other.filterValue.doubleValue()) {
					return false;
				}
				if (signMatch != other.signMatch) {
					return false;
				}
				return true;
			}
		}

		/**
		 * Defaults are value 0 with ALL, so an untouched builder creates ANY.
		 */
		private Number filterValue = 0;
		private Operator comparisonOperator = Operator.ALL;

		/**
		 * Setting a value while the operator is still ALL switches it to GREATER_OR_EQUAL so the
		 * value takes effect; an operator chosen earlier is kept, and all() afterwards restores
		 * ALL.
		 */
		public NumberMatcher value(Number value) {
			this.filterValue = value;
			if (comparisonOperator == Operator.ALL) {
				comparisonOperator = Operator.GREATER_OR_EQUAL;
			}
			return this;
		}

		public NumberMatcher all() {
			comparisonOperator = Operator.ALL;
			return this;
		}

		public NumberMatcher lessThan() {
			comparisonOperator = Operator.LESS_THAN;
			return this;
		}

		public NumberMatcher lessOrEqualTo() {
			comparisonOperator = Operator.LESS_OR_EQUAL;
			return this;
		}

		public NumberMatcher equalTo() {
			comparisonOperator = Operator.EQUAL_TO;
			return this;
		}

		public NumberMatcher greaterOrEqualTo() {
			comparisonOperator = Operator.GREATER_OR_EQUAL;
			return this;
		}

		public NumberMatcher greaterThan() {
			comparisonOperator = Operator.GREATER_THAN;
			return this;
		}

		public NumberMatcher operator(Operator operator) {
			comparisonOperator = operator;
			return this;
		}

		@Override
		public MiFilter<Number> create() {
			// e.g. value(3).lessOrEqualTo() creates a filter named NOT GREATER_THAN 3.
			return comparisonOperator.filter(filterValue);
		}
	}

	/**
	 * Fluent builder for case-insensitive string filters; create combines the pattern, pattern
	 * type, match type and filter type set so far.
	 */
	public static final class StringMatcher implements FilterFactory<String> {
		public static enum MatchType {
			MATCHES,
			CONTAINS;
		}

		/**
		 * Chooses how the pattern text is read: literally or as a Java regular expression.
		 */
		public static enum PatternType {
			STRING {

				@Override
				public MiFilter<String> filter(String string, MatchType type) {
					return new StringFilter(string, type);
				}

			},

			REGEX {

				@Override
				public MiFilter<String> filter(String regex, MatchType type) {
					return new RegexFilter(regex, type);
				}
			};

			public abstract MiFilter<String> filter(String pattern, MatchType type);
		}

		/**
		 * Regex leaf compiled once, case-insensitive for non-ASCII letters too; equality and
		 * hashing use the pattern text and match type.
		 */
		private static final class RegexFilter extends FilterBase<String> {
			private final Pattern pattern;
			private final MatchType matchType;

			RegexFilter(String regex, MatchType matchType) {
				super(String.format("%s /%s/", matchType, regex));
				// Compiling here makes an invalid regex throw PatternSyntaxException when the
				// filter is built, not on first use.
				this.pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
				this.matchType = matchType;
			}

			@Override
			public boolean include(String value) {
				switch (matchType) {
					case MATCHES:
						// MATCHES needs the whole value to match, CONTAINS accepts a match
						// anywhere in it; e.g. /b+/ finds a match in "abbc" but does not match it.
						return pattern.matcher(value).matches();
					case CONTAINS:
						return pattern.matcher(value).find();
					default:
						throw new UnsupportedOperationException(new StringBuilder("Unhandled match strategy: ").append(matchType).toString());
				}
			}

			@Override
			public boolean include() {
				return include("");
			}

			@Override
			public int hashCode() {
				final int prime = 31;
				int result = 1;
				result = prime * result + (matchType == null ? 0 : matchType.hashCode());
				result = prime * result + (pattern == null ? 0 : pattern.pattern().hashCode());
				return result;
			}

			@Override
			public boolean equals(Object obj) {
				if (this == obj) {
					return true;
				}
				if (obj == null) {
					return false;
				}
				if (getClass() != obj.getClass()) {
					return false;
				}
				RegexFilter other = (RegexFilter) obj;
				if (matchType != other.matchType) {
					return false;
				}
				if (pattern == null) {
					if (other.pattern != null) {
						return false;
					}
				} else if (!pattern.pattern().equals(other.pattern.pattern())) {
					return false;
				}
				return true;
			}

		}

		/**
		 * Literal leaf kept in lower case for comparison while the name keeps the given spelling,
		 * so filters on "Foo" and "foo" are equal but print differently.
		 */
		private static final class StringFilter extends FilterBase<String> {
			private final String pattern;
			private final MatchType matchType;

			StringFilter(String pattern, MatchType matchType) {
				super(String.format("%s \"%s\"", matchType, pattern));
				// A null pattern throws NullPointerException here, at build time.
				this.pattern = pattern.toLowerCase();
				this.matchType = matchType;
			}

			@Override
			public boolean include(String value) {
				switch (matchType) {
					case MATCHES:
						// MATCHES is case-insensitive equality and CONTAINS a case-insensitive
						// substring test; a null value gives false for both.
						return StringUtils.equalsIgnoreCase(value, pattern);
					case CONTAINS:
						return StringUtils.containsIgnoreCase(value, pattern);
					default:
						throw new UnsupportedOperationException(new StringBuilder("Unhandled match strategy: ").append(matchType).toString());
				}
			}

			@Override
			public boolean include() {
				// Against the empty string, both match types are true only when the pattern is
				// empty.
				return include("");
			}

			@Override
			public int hashCode() {
				final int prime = 31;
				int result = 1;
				result = prime * result + (matchType == null ? 0 : matchType.hashCode());
				result = prime * result + (pattern == null ? 0 : pattern.hashCode());
				return result;
			}

			@Override
			public boolean equals(Object obj) {
				if (this == obj) {
					return true;
				}
				if (obj == null) {
					return false;
				}
				if (getClass() != obj.getClass()) {
					return false;
				}
				StringFilter other = (StringFilter) obj;
				if (matchType != other.matchType) {
					return false;
				}
				if (pattern == null) {
					if (other.pattern != null) {
						return false;
					}
				} else if (!pattern.equals(other.pattern)) {
					return false;
				}
				return true;
			}
		}

		/**
		 * With these defaults create() gives CONTAINS "", which includes every non-null string.
		 */
		private String pattern = "";
		private PatternType patternType = PatternType.STRING;
		private MatchType matchType = MatchType.CONTAINS;
		private FilterType filterType = FilterType.INCLUDE;

		public StringMatcher value(String stringPattern) {
			this.pattern = stringPattern;
			return this;
		}

		public StringMatcher string() {
			this.patternType = PatternType.STRING;
			return this;
		}

		public StringMatcher regex() {
			this.patternType = PatternType.REGEX;
			return this;
		}

		public StringMatcher matches() {
			this.matchType = MatchType.MATCHES;
			return this;
		}

		public StringMatcher contains() {
			this.matchType = MatchType.CONTAINS;
			return this;
		}

		public StringMatcher pattern(PatternType type) {
			this.patternType = type;
			return this;
		}

		public StringMatcher match(MatchType type) {
			this.matchType = type;
			return this;
		}

		public StringMatcher filter(FilterType filter) {
			this.filterType = filter;
			return this;
		}

		@Override
		public MiFilter<String> create() {
			// The leaf is built from pattern type and match type, then wrapped by the filter type;
			// e.g. value("x").matches().filter(EXCLUDE) yields NOT MATCHES "x".
			return filterType.filter(patternType.filter(pattern, matchType));
		}
	}

	public static interface FilterFactory<T> {
		MiFilter<T> create();
	}

	/**
	 * INCLUDE returns the filter unchanged; EXCLUDE wraps it in a new NegationFilter, even for ANY
	 * or NONE, which not() would instead swap.
	 */
	public static enum FilterType {
		INCLUDE {

			@Override
			public <T> MiFilter<T> filter(MiFilter<T> filter) {
				return filter;
			}
		},
		EXCLUDE {

			@Override
			public <T> MiFilter<T> filter(MiFilter<T> filter) {
				return new NegationFilter<T>(filter);
			}
		};

		public abstract <T> MiFilter<T> filter(MiFilter<T> filter);
	}

	/**
	 * Applies a filter over TargetType to SourceType values; subclasses define how a source maps
	 * to targets. Hash and equality come from the target filter alone, so the name plays no part.
	 */
	public static abstract class FilterAdapter<SourceType, TargetType> extends FilterBase<SourceType> {
		protected final MiFilter<TargetType> targetFilter;

		protected FilterAdapter(String name, MiFilter<TargetType> targetFilter) {
			super(name);
			this.targetFilter = targetFilter;
		}

		@Override
		public boolean include() {
			// The no-argument answer is the target filter's, with no mapping.
			return targetFilter.include();
		}

		@Override
		public int hashCode() {
			return targetFilter.hashCode();
		}

		@SuppressWarnings("rawtypes")
		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			if (getClass() == obj.getClass()) {
				FilterAdapter other = (FilterAdapter) obj;
				return targetFilter.equals(other.targetFilter);
			} else if (!(obj instanceof MiFilter)) {
				return false;
			} else {
				// Through this branch an adapter equals its bare target, so an adapter over ANY
				// equals ANY, and allOf, anyOf and not treat it as that constant.
				return targetFilter.equals(obj);
			}
		}

	}

	/**
	 * Maps each source value to a single target value with getFilterValue.
	 */
	public static abstract class SingleValueFilterAdapter<SourceType, TargetType> extends FilterAdapter<SourceType, TargetType> {
		protected SingleValueFilterAdapter(String name, MiFilter<TargetType> targetFilter) {
			super(name, targetFilter);
		}

		protected abstract TargetType getFilterValue(SourceType value);

		@Override
		public final boolean include(SourceType value) {
			// Constant targets answer at once, so getFilterValue is not called for ANY or NONE.
			if (targetFilter.equals(any())) {
				return true;
			} else if (targetFilter.equals(none())) {
				return false;
			}
			return targetFilter.include(getFilterValue(value));
		}
	}

	/**
	 * Maps each source value to several target values and folds the target filter over them with
	 * the combinator.
	 */
	public static abstract class MultiValueFilterAdapter<SourceType, TargetType> extends FilterAdapter<SourceType, TargetType> {
		private final FilterCombinator combinator;

		protected MultiValueFilterAdapter(String name, MiFilter<TargetType> targetFilter) {
			super(name, targetFilter);
			// The default combinator follows the target's no-argument answer, via defaultFor.
			this.combinator = FilterCombinator.defaultFor(targetFilter);
		}

		protected MultiValueFilterAdapter(String name, FilterCombinator combinator, MiFilter<TargetType> targetFilter) {
			super(name, targetFilter);
			this.combinator = combinator;
		}

		protected abstract Iterable<TargetType> getFilterValues(SourceType value);

		@Override
		public final boolean include(SourceType value) {
			if (targetFilter.equals(any())) {
				return true;
			} else if (targetFilter.equals(none())) {
				return false;
			}
			// An empty value list falls back to targetFilter.include(), as FilterCombinator does.
			return combinator.include(targetFilter, getFilterValues(value));
		}
	}

	/**
	 * Keeps per-value results in a cache map keyed by the value, so keys need consistent equals
	 * and hashCode; the no-argument answer is passed straight through.
	 */
	public static class CachingFilter<T> implements MiFilter<T> {

		private final MiCacheMap<T, Boolean> cache = new McCacheMap<T, Boolean>();
		final MiFilter<T> filter;

		public CachingFilter(MiFilter<T> filter) {
			this.filter = filter;
		}

		@Override
		public boolean include(final T value) {
			// The initializer goes to the cache map, which decides when to run the wrapped filter
			// for this value; value is final so the anonymous class can capture it.
			return cache.get(value, McCacheInitializers.softCache(new MiReference.MiInitializer<Boolean>() {
				@Override
				public Boolean initialize() throws Error {
					return filter.include(value);
				}
			}));
		}

		@Override
		public boolean include() {
			return filter.include();
		}

		/**
		 * Hash and equality follow the wrapped filter, so a caching wrapper equals the filter it
		 * wraps.
		 */
		@Override
		public int hashCode() {
			return filter.hashCode();
		}

		@SuppressWarnings("rawtypes")
		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			if (getClass() == obj.getClass()) {
				CachingFilter other = (CachingFilter) obj;
				if (filter == null) {
					if (other.filter != null) {
						return false;
					}
				} else if (!filter.equals(other.filter)) {
					return false;
				}
				return true;
			} else if (!(obj instanceof MiFilter)) {
				return false;
			} else {
				return filter.equals(obj);
			}
		}

		@Override
		public String toString() {
			return String.format("CACHED [%s]", filter);
		}

	}
}
