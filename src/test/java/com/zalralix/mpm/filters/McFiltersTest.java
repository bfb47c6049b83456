/*
 * Tests the filter builders and combinators: string and number matching, allOf, anyOf, noneOf and
 * not. It checks how combinations reduce to the shared any and none constants. It also tests a
 * caching wrapper that asks the wrapped filter once per distinct value.
 */
package com.zalralix.mpm.filters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class McFiltersTest {
	private final MiFilter<String> a = McFilters.string().value("a").create();
	private final MiFilter<String> b = McFilters.string().value("b").create();

	@Test
	public void filtersAreBuiltAndCombined() {
		// matches works here as equality ignoring case, so a and A pass but ab does not. A plain
		// value keeps strings that contain it, and regex finds a match anywhere, as with ab1.
		final MiFilter<String> exactA = McFilters.string().matches().value("A").create();
		final MiFilter<String> notDigits = McFilters.string().regex().value("\\d").filter(McFilters.FilterType.EXCLUDE).create();
		assertEquals(Arrays.asList("a", "A"), McFilters.filter(exactA, Arrays.asList("a", "ab", "A")));
		assertEquals(Arrays.asList("ab"), McFilters.filter(McFilters.allOf(Arrays.asList(this.a, this.b, notDigits)), Arrays.asList("ab", "a", "ab1")));
		assertEquals(Arrays.asList("a", "b"), McFilters.filter(McFilters.anyOf(Arrays.asList(this.a, this.b)), Arrays.asList("a", "b", "c")));
		assertEquals(Arrays.asList("c"), McFilters.filter(McFilters.noneOf(Arrays.asList(this.a, this.b)), Arrays.asList("a", "b", "c")));
		assertEquals(Arrays.asList("b"), McFilters.filter(McFilters.not(this.a), Arrays.asList("a", "b")));
		// Greater than 1 and up to 3; Integer and Double values compare alike.
		final MiFilter<Number> between = McFilters.allOf(Arrays.asList(
				McFilters.number().greaterThan().value(1).create(),
				McFilters.number().lessOrEqualTo().value(3).create()));
		assertEquals(Arrays.asList(2, 3.0), McFilters.filter(between, Arrays.<Number>asList(1, 2, 3.0, 4)));
		// A number filter with no value includes everything.
		assertTrue(McFilters.number().create().include(-1));
	}

	@Test
	public void combinationsSimplifyTheConstants() {
		final MiFilter<String> any = McFilters.any();
		final MiFilter<String> none = McFilters.none();
		// Empty allOf and anyOf give any, and empty noneOf gives none. any drops out of allOf and
		// none out of anyOf, while the other constant decides the whole result.
		assertSame(any, McFilters.allOf(Collections.<MiFilter<String>>emptyList()));
		assertSame(this.a, McFilters.allOf(Arrays.asList(any, this.a)));
		assertSame(none, McFilters.allOf(Arrays.asList(any, this.a, none)));
		assertSame(any, McFilters.allOf(Arrays.asList(any, any)));
		assertSame(any, McFilters.anyOf(Collections.<MiFilter<String>>emptyList()));
		assertSame(this.a, McFilters.anyOf(Arrays.asList(none, this.a)));
		assertSame(any, McFilters.anyOf(Arrays.asList(this.a, any)));
		assertSame(none, McFilters.anyOf(Arrays.asList(none, none)));
		assertSame(none, McFilters.noneOf(Collections.<MiFilter<String>>emptyList()));
		assertSame(none, McFilters.not(any));
		assertSame(any, McFilters.not(none));
		// EXCLUDE inverts the filter it wraps.
		assertFalse(McFilters.FilterType.EXCLUDE.filter(any).include("x"));
	}

	@Test
	public void aCachingFilterAsksTheWrappedFilterOncePerValue() {
		final AtomicInteger calls = new AtomicInteger();
		final McFilters.CachingFilter<String> cached = new McFilters.CachingFilter<>(new MiFilter<String>() {
			@Override
			public boolean include() {
				return false;
			}

			@Override
			public boolean include(final String value) {
				calls.incrementAndGet();
				return value.startsWith("a");
			}
		});
		assertTrue(cached.include("ab"));
		assertTrue(cached.include("ab"));
		assertFalse(cached.include("b"));
		assertFalse(cached.include("b"));
		// Two distinct values mean two calls; the repeated values are answered from the cache.
		assertEquals(2, calls.get());
	}
}
