/*
 * Checks that McParsers turns filter text into MiFilter predicates for strings and numbers, in
 * SIMPLE single-term and COMPOUND boolean modes. Each test parses an expression and probes the
 * resulting filter with values that should and should not pass, while assertInvalid covers text
 * that must be rejected with IllegalArgumentException.
 */
package com.zalralix.mpm.filters;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zalralix.mpm.filters.McParsers.ParserType;

import org.junit.Test;

public class McParsersTest {

	/**
	 * fail throws an AssertionError, which the catch below does not catch, so a parse that
	 * succeeds ends the test with the offending text as its message.
	 */
	private static void assertInvalid(final McParsers.FilterExpressionParser<?> parser, final String text) {
		try {
			parser.parse(text);
			fail(text);
		} catch (IllegalArgumentException e) {
			// expected
		}
	}

	@Test
	public void filtersAreBuiltFromText() {
		final MiFilter<String> names = McParsers.string(ParserType.COMPOUND).parse("contains order OR matches regex ^pay.*");
		assertTrue(names.include("PlaceOrder"));
		assertTrue(names.include("payment"));
		// "prepay" contains "pay" but not at the start, so the anchored regex rejects it, and it
		// does not contain "order".
		assertFalse(names.include("prepay"));
		final MiFilter<Number> times = McParsers.number(ParserType.SIMPLE).parse("<= 2.5");
		assertTrue(times.include(2.5));
		assertFalse(times.include(2.6));
	}

	@Test
	public void stringExpressions() {
		final McParsers.FilterExpressionParser<String> parser = McParsers.string(ParserType.SIMPLE);
		assertTrue(parser.parse("ord").include("ORDER"));
		assertFalse(parser.parse("match ord").include("order"));
		final MiFilter<String> quoted = parser.parse("matches \"a\\tb c\"");
		// The escaped \t becomes a real tab inside the quotes and matching ignores case; the next
		// line shows the raw backslash text no longer matches.
		assertTrue(quoted.include("A\tB C"));
		assertFalse(quoted.include("a\\tb c"));
		assertInvalid(parser, "two words");
		assertInvalid(parser, "  ");
	}

	@Test
	public void compoundExpressionsBindAndBeforeOrAndNotFirst() {
		final McParsers.FilterExpressionParser<String> parser = McParsers.string(ParserType.COMPOUND);
		// Read as (a AND b) OR c, with keywords accepted in either case: "a" alone fails the AND
		// branch and is not "c".
		final MiFilter<String> andOr = parser.parse("a AND b or c");
		assertTrue(andOr.include("ab"));
		assertTrue(andOr.include("c"));
		assertFalse(andOr.include("a"));
		// NOT binds only to a, giving (NOT a) AND b.
		final MiFilter<String> notAnd = parser.parse("NOT a and b");
		assertTrue(notAnd.include("b"));
		assertFalse(notAnd.include("ab"));
		assertFalse(notAnd.include("c"));
	}

	@Test
	public void numberOperators() {
		final McParsers.FilterExpressionParser<Number> parser = McParsers.number(ParserType.SIMPLE);
		assertTrue(parser.parse("<5").include(4));
		assertFalse(parser.parse("<5").include(5));
		assertFalse(parser.parse("<=5").include(6));
		assertTrue(parser.parse("> 5").include(6));
		assertFalse(parser.parse("> 5").include(5));
		assertTrue(parser.parse(">= 5").include(5));
		assertFalse(parser.parse(">= 5").include(4.9));
		assertTrue(parser.parse("= 5").include(5.0));
		assertFalse(parser.parse("= 5").include(6));
		assertTrue(parser.parse("5").include(5));
		assertFalse(parser.parse("5").include(4));
		// 3000000000 is above the int range, so both the bound and the long value must be compared
		// without narrowing to int.
		assertTrue(parser.parse("< 3000000000").include(2500000000L));
		assertInvalid(parser, "=> 5");
		assertInvalid(parser, "fast");
		assertInvalid(parser, "1.2.3");
	}
}
