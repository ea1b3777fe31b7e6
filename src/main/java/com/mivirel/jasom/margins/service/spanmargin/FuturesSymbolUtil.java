/*
 * Turns a futures symbol's month-and-year code into the first day of that contract month, using
 * the expiration timestamp both as the starting year and as the fallback result. A regex finds a
 * month letter followed by one or two year digits at the end of the symbol or before a colon. A
 * lookup table maps the letter to a Calendar month, and results are memoized in a small shared
 * Guava cache.
 */
package com.mivirel.jasom.margins.service.spanmargin;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.Arrays;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class FuturesSymbolUtil {
	/**
	 * Keyed by the matched code, such as "H5", together with the expiration passed.
	 */
	private final static Cache<String, Long> cache = CacheBuilder.newBuilder().maximumSize(100).build();

	/**
	 * Group 1 is the whole code, group 2 the month letter and group 3 the year digits; for example
	 * "ESZ4" matches with "Z4".
	 */
	private static final Pattern CONTRACT_DATE_PATTERN = Pattern.compile("(([FGHJKMNQUVXZ])(\\d{1,2}))(:|$)");
	/**
	 * Indexed by letter minus 'A'. The twelve futures month codes hold Calendar months 0 to 11,
	 * and every other letter holds -1.
	 */
	private static final int[] FUTURES_MONTH_CODE_TO_INDEX_ARRAY = new int[26];
	static {
		Arrays.fill(FUTURES_MONTH_CODE_TO_INDEX_ARRAY, -1);
		FUTURES_MONTH_CODE_TO_INDEX_ARRAY['F' - 'A'] = 0;
		FUTURES_MONTH_CODE_TO_INDEX_ARRAY['G' - 'A'] = 1;
		FUTURES_MONTH_CODE_TO_INDEX_ARRAY['H' - 'A'] = 2;
		FUTURES_MONTH_CODE_TO_INDEX_ARRAY['J' - 'A'] = 3;
		FUTURES_MONTH_CODE_TO_INDEX_ARRAY['K' - 'A'] = 4;
		FUTURES_MONTH_CODE_TO_INDEX_ARRAY['M' - 'A'] = 5;
		FUTURES_MONTH_CODE_TO_INDEX_ARRAY['N' - 'A'] = 6;
		FUTURES_MONTH_CODE_TO_INDEX_ARRAY['Q' - 'A'] = 7;
		FUTURES_MONTH_CODE_TO_INDEX_ARRAY['U' - 'A'] = 8;
		FUTURES_MONTH_CODE_TO_INDEX_ARRAY['V' - 'A'] = 9;
		FUTURES_MONTH_CODE_TO_INDEX_ARRAY['X' - 'A'] = 10;
		FUTURES_MONTH_CODE_TO_INDEX_ARRAY['Z' - 'A'] = 11;
	}

	private FuturesSymbolUtil() {
	}

	public final static long getContractMonth(final String symbol, final long expiration) {
		if (symbol == null || symbol.isEmpty()) {
			// Null or empty symbols, and symbols with no matching code, return the expiration
			// unchanged.
			return expiration;
		}

		final Matcher matcher = CONTRACT_DATE_PATTERN.matcher(symbol);

		if (matcher.find()) {
			// The expiration is part of the key because the same code resolves to different years
			// from different starting years.
			final String key = matcher.group(1) + ":" + expiration;
			Long result = cache.getIfPresent(key);
			if (result != null) {
				return result.longValue();
			}

			final String month = matcher.group(2);
			final String year = matcher.group(3);
			try {
				final Calendar calendar = Calendar.getInstance();
				calendar.setTimeInMillis(expiration);

				final int digits = Integer.parseInt(year);
				// One digit is matched against the year modulo 10 and two digits against the year
				// modulo 100, so the loop below runs fewer than 10 or 100 times.
				final int factor = year.length() == 1 ? 10 : 100;
				int actualYear = calendar.get(Calendar.YEAR);

				// First year on or after the expiration year whose trailing digits match the symbol
				while (actualYear % factor != digits) {
					actualYear++;
				}

				// Example: code "H5" with an expiration year ending in 8 advances seven years to
				// the next year ending in 5, then sets month 2 and day 1. The time of day of the
				// expiration is kept and the default time zone applies.
				calendar.set(Calendar.YEAR, actualYear);
				calendar.set(Calendar.MONTH, FUTURES_MONTH_CODE_TO_INDEX_ARRAY[month.charAt(0) - 'A']);
				calendar.set(Calendar.DAY_OF_MONTH, 1);
				result = calendar.getTimeInMillis();
				cache.put(key, result);
				return result.longValue();
			} catch (final NumberFormatException e) {
				return expiration;
			}
		}
		return expiration;
	}
}
