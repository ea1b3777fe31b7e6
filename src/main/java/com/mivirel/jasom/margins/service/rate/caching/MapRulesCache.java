package com.mivirel.jasom.margins.service.rate.caching;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Rules keyed by group prefix, type and id. The type may be an enum, a String or null, and a null id
 * is a key of its own, distinct from "".
 */
public class MapRulesCache {

	public enum CacheGroupPrefix {
		DEFAULT, SRO, MARGINSPROCESSING, HOUSE, OVERRIDE, ACCOUNT, BRANCH, FIRM, PMRULE, PMSTOCK, PMINDEX, PMGROUP, PMSECURITY, PMACCOUNT, FUTURES, FUTURES_REGULAR, FUTURES_REGULAR_OPTION, FUTURES_IRA, FUTURES_IRA_OPTION, FUTURES_INTRADAY
	}

	private final Map<List<Object>, CacheableRule> rules = new HashMap<List<Object>, CacheableRule>();

	public void put(CacheGroupPrefix prefix, Object type, String id, CacheableRule rule) {
		rules.put(Arrays.asList(prefix, type, id), rule);
	}

	/**
	 * A null prefix finds nothing.
	 */
	public CacheableRule get(CacheGroupPrefix prefix, Object type, String id) {
		return prefix == null ? null : rules.get(Arrays.asList(prefix, type, id));
	}

	public void clear() {
		rules.clear();
	}

	/**
	 * Replaces the content with a clone of every rule of the given cache.
	 */
	public void copy(MapRulesCache from) {
		clear();
		try {
			for (Map.Entry<List<Object>, CacheableRule> entry : from.rules.entrySet()) {
				rules.put(entry.getKey(), (CacheableRule) entry.getValue().clone());
			}
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}
}
