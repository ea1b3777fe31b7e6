package com.mivirel.jasom.margins.service.rate.caching;

/**
 * A source the rules are reloaded from. Implementations are built by reflection from the config file
 * named by -Dmargins.rulesengine.configfilename, so they need a public no-argument constructor.
 */
public interface RuleDataSource {

	/** Starts the loading into the given cache. */
	void init(RulesCache cache);

	boolean stop();

	/** Loads every rule into the cache's idle map; true when the load succeeded. */
	boolean update(RulesCache cache);
}
