/*
 * Turns filter expression text into MiFilter objects. The string and number parsers each read a
 * single condition. The optional compound wrapper first splits the text on OR, then on AND, then
 * strips a leading NOT, recursing into itself for each part and handing the leaves to the wrapped
 * parser. ParserType decides whether the factories return the bare parser or the wrapped one.
 * Syntax errors surface as IllegalArgumentException.
 */
package com.zalralix.mpm.filters;

import com.zalralix.util.errorhandling.McError;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringEscapeUtils;

public class McParsers {

	/*************************************************************************************************
	*** Api
	*************************************************************************************************/

	public static interface FilterExpressionParser<T> {
		/**
		 * Implementations reject text they cannot read with IllegalArgumentException, and the
		 * compound parser lets these propagate from any sub-expression.
		 */
		MiFilter<T> parse(String src) throws IllegalArgumentException;
	}

	/**
	 * For example, string(ParserType.COMPOUND) accepts 'foo OR contains bar', while SIMPLE accepts
	 * only one condition.
	 */
	public static FilterExpressionParser<String> string(ParserType type) {
		return type.create(new StringExpressionParser());
	}

	public static FilterExpressionParser<Number> number(ParserType type) {
		return type.create(new NumberExpressionParser());
	}

	public static <T> FilterExpressionParser<T> compound(FilterExpressionParser<T> parser) {
		return new CompoundFilterExpressionParser<T>(parser);
	}

	/*************************************************************************************************
	*** Implementation details
	*************************************************************************************************/

	public static enum ParserType {
		SIMPLE {
			@Override
			<T> FilterExpressionParser<T> create(FilterExpressionParser<T> innerParser) {
				return innerParser;
			}
		},
		COMPOUND {
			@Override
			<T> FilterExpressionParser<T> create(FilterExpressionParser<T> innerParser) {
				return compound(innerParser);
			}
		};
		abstract <T> FilterExpressionParser<T> create(FilterExpressionParser<T> innerParser);
	}

	public static class CompoundFilterExpressionParser<T> implements FilterExpressionParser<T> {
		private final FilterExpressionParser<T> filterParser;

		public CompoundFilterExpressionParser(FilterExpressionParser<T> filterParser) {
			this.filterParser = filterParser;
		}

		@Override
		public MiFilter<T> parse(String src) throws IllegalArgumentException {
			// Trimming lets the NOT test below require the keyword at the very start, and keeps
			// outer spaces from reaching the leaf parser.
			String expr = src.trim();
			// OR is split first, so AND binds tighter: 'a AND b OR NOT c' becomes anyOf(allOf(a,
			// b), not(c)). The separator needs whitespace on both sides but may be in any case, so
			// 'xorb' stays whole.
			String[] exprOR = expr.split("(?i)\\sOR\\s");
			if (exprOR.length > 1) {
				List<MiFilter<T>> disjunctions = new ArrayList<MiFilter<T>>();
				for (String disjunction : exprOR) {
					// Each part goes back through this same method, so it may still contain AND or
					// NOT.
					disjunctions.add(parse(disjunction));
				}
				return McFilters.anyOf(disjunctions);
			}
			String[] exprAND = expr.split("(?i)\\sAND\\s");
			if (exprAND.length > 1) {
				List<MiFilter<T>> conjunctions = new ArrayList<MiFilter<T>>();
				for (String conjunction : exprAND) {
					conjunctions.add(parse(conjunction));
				}
				return McFilters.allOf(conjunctions);
			}
			// substring(4) drops the three letters of NOT plus the one whitespace character the
			// pattern requires; any further spaces are removed by the trim in the recursive call.
			if (expr.matches("(?i)NOT\\s.*")) {
				return McFilters.not(parse(expr.substring(4)));
			}
			// Reached only when no operator remains, so the leaf parser sees one trimmed
			// condition.
			return filterParser.parse(expr);
		}

	}

	public static class StringExpressionParser implements
			FilterExpressionParser<String> {
		/**
		 * An optional keyword contain, contains, match or matches, then an optional regex, each
		 * followed by spaces, then the value as either one whitespace-free token or a
		 * double-quoted string; the whole input must match. A keyword needs a space after it, so
		 * the bare input 'contains' is taken as the value.
		 */
		private static Pattern stringPattern = Pattern.compile(
				"\\s*(?:(contain|contains|match|matches)[ ]+)?(?:(regex)[ ]+)?([^\\s]+|\".*\")\\s*",
				Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);

		@Override
		public MiFilter<String> parse(String src)
				throws IllegalArgumentException {
			Matcher matcher = stringPattern.matcher(src);
			if (matcher.matches()) {
				McFilters.StringMatcher.MatchType matchType = McFilters.StringMatcher.MatchType.CONTAINS;
				McFilters.StringMatcher.PatternType patternType = McFilters.StringMatcher.PatternType.STRING;
				String patternValue = "";
				if (matcher.groupCount() == 3) {
					// Optional groups that did not match come back null, which the helpers map to
					// defaults: 'foo' gives CONTAINS, STRING, foo, and 'matches regex "a b"' gives
					// MATCHES, REGEX, a b.
					matchType = parseMatchType(matcher.group(1));
					patternType = parsePatternType(matcher.group(2));
					patternValue = parsePatternValue(matcher.group(3));
					return McFilters.string().match(matchType).pattern(patternType).value(patternValue).create();
				}
				// The message lists each captured group's text in quotes after the count.
				StringBuilder msg = new StringBuilder(String.format("Unexpected group count from matcher (%s) on input '%s': expected 3 but got %d", matcher, src, matcher.groupCount()));
				String delim = ": ";
				for (int n = 1; n <= matcher.groupCount(); ++n) {
					msg.append(delim).append('"').append(matcher.group(n)).append('"');
					delim = ", ";
				}
				throw McError.create(msg.toString());
			}
			throw new IllegalArgumentException(String.format("Invalid string filter syntax '%s'", src));
		}

		// ***********************************************************************
		// *** implementation details
		static McFilters.StringMatcher.MatchType parseMatchType(String src) {
			// Null means the keyword group did not match, so plain containment is the default.
			if (src == null) {
				return McFilters.StringMatcher.MatchType.CONTAINS;
			}
			switch (src.toLowerCase()) {
			case "contain":
			case "contains":
				return McFilters.StringMatcher.MatchType.CONTAINS;
			case "match":
			case "matches":
				return McFilters.StringMatcher.MatchType.MATCHES;
			default:
				break;
			}
			throw new IllegalArgumentException(String.format("Invalid match type: %s", src));
		}

		static McFilters.StringMatcher.PatternType parsePatternType(String src) {
			if (src == null) {
				return McFilters.StringMatcher.PatternType.STRING;
			}
			switch (src.toLowerCase()) {
			case "regex":
				return McFilters.StringMatcher.PatternType.REGEX;
			default:
				break;
			}
			throw new IllegalArgumentException(String.format("Invalid pattern type: %s", src));
		}

		static String parsePatternValue(String src) {
			if (src == null || src.isEmpty()) {
				return "";
			}
			// Quotes are stripped only when both ends carry one; the length check keeps a lone
			// quote character from reaching substring(1, 0), which would throw.
			if (src.length() >= 2 && src.startsWith("\"") && src.endsWith("\"")) {
				src = src.substring(1, src.length()-1);
			}
			// Java escape sequences are then resolved, so a backslash followed by t becomes a tab
			// character.
			return StringEscapeUtils.unescapeJava(src);
		}

	}

	public static class NumberExpressionParser implements
			FilterExpressionParser<Number> {
		/**
		 * Operator characters in any order and count, optional spaces, then digits and dots;
		 * whether the dots form a valid number is only checked later by parseDouble.
		 */
		private static Pattern numberPattern = Pattern.compile(
				"([<=>]*)[ ]*([\\d.]+)");

		public static FilterExpressionParser<Number> create() {
			return new NumberExpressionParser();
		}

		@Override
		public MiFilter<Number> parse(String src)
				throws IllegalArgumentException {
			// These defaults mean that a bare '5' is read as greater than or equal to 5.
			McFilters.NumberMatcher.Operator operator = McFilters.NumberMatcher.Operator.GREATER_OR_EQUAL;
			Number value = Integer.valueOf(0);
			Matcher matcher = numberPattern.matcher(src);
			// find rather than matches: the first operator and number run anywhere in the text is
			// used and the rest is ignored, so 'size > 10 kb' reads as > 10.
			if (matcher.find()) {
				switch (matcher.groupCount()) {
				case 1:
					break;
				case 2: {
					// Only these exact operator strings are allowed; '=>' or '<>' fit the pattern
					// but are rejected here.
					switch (matcher.group(1)) {
					case "":
						break;
					case "<":
						operator = McFilters.NumberMatcher.Operator.LESS_THAN;
						break;
					case "<=":
						operator = McFilters.NumberMatcher.Operator.LESS_OR_EQUAL;
						break;
					case ">":
						operator = McFilters.NumberMatcher.Operator.GREATER_THAN;
						break;
					case ">=":
						operator = McFilters.NumberMatcher.Operator.GREATER_OR_EQUAL;
						break;
					case "=":
						operator = McFilters.NumberMatcher.Operator.EQUAL_TO;
						break;
					default:
						throw new IllegalArgumentException(String.format(
								"Invalid operator '%s' in number filter '%s'",
								matcher.group(1), src));
					}
				}
					break;
				default:
					return McFilters.number().operator(operator).value(value).create();
				}
				try {
					// The last group holds the numeric text. Input such as '1.2.3' or '.' passes
					// the pattern but fails here and is rethrown as IllegalArgumentException. A
					// valid result is then normalized so whole numbers become Integer.
					value = normalize(Double.parseDouble(matcher.group(matcher
							.groupCount())));
				} catch (NumberFormatException e) {
					throw new IllegalArgumentException(String.format(
							"Invalid number format in filter syntax '%s': %s",
							src, e.getMessage()));
				}
				return McFilters.number().operator(operator).value(value).create();
			}
			throw new IllegalArgumentException(String.format(
					"Invalid number filter syntax '%s'", src));
		}

		// *************************************************************************
		// *** implementation details
		private Number normalize(Number number) {
			// Whole numbers within the Integer range become Integer: 5.0 gives 5, while 2.5 and
			// 3000000000 stay Doubles.
			double d = number.doubleValue();
			if (d == Math.floor(d) && d >= Integer.MIN_VALUE && d <= Integer.MAX_VALUE) {
				return Integer.valueOf(number.intValue());
			}
			return number;
		}
	}

}
