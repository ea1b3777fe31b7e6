/*
 * Runs database-backed rule tests against a local database over one JDBC connection and records
 * the table and generated key of each row it inserts. install() adds a sentinel override row and
 * notes the other connections of the same user. It then builds a SwitchingRulesCache from the
 * deployable config, waits until the sentinel appears in it, and puts it into RulesCacheManager.
 * killDataSourceConnection() compares against that note, so it needs install() to have run first.
 * close() puts back the cache captured at construction, stops the installed cache and deletes the
 * recorded rows, newest first.
 */
package com.mivirel.jasom.margins.service.rate.caching;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.Set;

/**
 * Test rows in the local rules database (.ci/db.sh), and a cache refreshed from them that is
 * RulesCacheManager's until close(), which stops it, restores the default cache and deletes the rows.
 */
public final class RulesDb implements AutoCloseable {
    private static final String PROPERTY = "margins.rulesengine.configfilename";
    private static final String SENTINEL = "RULESDB-LOADED";

    private final Connection conn;
    /**
     * Stack of {table, generated key} pairs. push and pop make close() delete the rows in reverse
     * order of insertion.
     */
    private final Deque<Object[]> rows = new ArrayDeque<Object[]>();
    /**
     * Captured when the object is built, so it holds whatever cache the manager had before
     * install() replaced it.
     */
    private final RulesCache saved = RulesCacheManager.getInstance().getCache();
    /**
     * IDs of the user's connections that existed before the cache was built. It is null until
     * install() runs.
     */
    private Set<Long> otherConnections;
    private SwitchingRulesCache cache;

    public RulesDb() throws SQLException {
        conn = DriverManager.getConnection("jdbc:mariadb://localhost:3306/Margin", "margin", "margin");
    }

    /** Inserts a row, e.g. insert("Margin.HouseRules", "HOUSERULESTYPE,RATE", "LONGEQUITY", 0.3); gives its key. */
    public long insert(String table, String columns, Object... values) throws SQLException {
        // Builds one placeholder per value, e.g. three values give "?,?,?". With no values,
        // repeat(-1) throws IllegalArgumentException, so at least one value is required.
        String sql = "INSERT INTO " + table + " (" + columns + ") VALUES (" + "?,".repeat(values.length - 1) + "?)";
        try (PreparedStatement ps = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            for (int i = 0; i < values.length; i++)
                ps.setObject(i + 1, values[i]);
            ps.executeUpdate();
            ResultSet keys = ps.getGeneratedKeys();
            keys.next();
            // The key is recorded before it is returned, so close() deletes the row even if the
            // caller ignores the key.
            rows.push(new Object[] { table, keys.getLong(1) });
            return keys.getLong(1);
        }
    }

    public void execute(String sql, Object... values) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++)
                ps.setObject(i + 1, values[i]);
            ps.execute();
        }
    }

    /** Builds the cache of rulesengine-config.xml and waits for its first refresh (at once, then every minute). */
    public SwitchingRulesCache install() throws Exception {
        // The sentinel is inserted through insert(), so close() removes it like any test row.
        insert("Margin.OverrideRules", "CUSIP,RATE", SENTINEL, 1.0);
        // The snapshot is taken before the cache exists, so any connection the cache's data source
        // opens afterwards is not in it.
        otherConnections = marginConnections();
        // The property is set only for the constructor and is cleared in finally even if
        // construction throws, so later caches built in the same JVM do not pick it up.
        System.setProperty(PROPERTY, "resources/deployable/rulesengine-config.xml");
        try {
            cache = new SwitchingRulesCache();
        } finally {
            System.clearProperty(PROPERTY);
        }
        // Polls at most 500 times at 20 ms, about ten seconds, and stops as soon as the first
        // refresh has loaded the sentinel.
        for (int i = 0; i < 500 && cache.getOverrideRule(SENTINEL) == null; i++)
            Thread.sleep(20);
        if (cache.getOverrideRule(SENTINEL) == null)
            throw new IllegalStateException("the rules database did not load");
        // The cache goes into the manager only after the database rows are known to be loaded.
        RulesCacheManager.getInstance().setCache(cache);
        return cache;
    }

    /** Drops the data source's connection, as when the database goes away. */
    public void killDataSourceConnection() throws SQLException {
        // Every connection of the user that is neither in the snapshot nor this object's own is
        // killed. That covers those the cache's data source opened after install().
        for (long id : marginConnections())
            if (!otherConnections.contains(id))
                execute("KILL CONNECTION ?", id);
    }

    private Set<Long> marginConnections() throws SQLException {
        Set<Long> ids = new HashSet<Long>();
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT ID FROM information_schema.PROCESSLIST WHERE USER = ? AND ID <> CONNECTION_ID()")) {
            ps.setString(1, "margin");
            ResultSet rs = ps.executeQuery();
            while (rs.next())
                ids.add(rs.getLong(1));
        }
        return ids;
    }

    @Override
    public void close() throws SQLException {
        // The saved cache goes back first. cache is null when install() never ran or failed before
        // constructing it.
        RulesCacheManager.getInstance().setCache(saved);
        if (cache != null)
            cache.stop();
        while (!rows.isEmpty()) {
            Object[] row = rows.pop();
            String table = (String) row[0];
            // Tables ending in PMSpecialRules are keyed by RULEKEY and all others by ID. For
            // example, {"Margin.SRORules", 7} becomes "DELETE FROM Margin.SRORules WHERE ID = ?"
            // with 7 bound.
            execute("DELETE FROM " + table + " WHERE " + (table.endsWith("PMSpecialRules") ? "RULEKEY" : "ID") + " = ?", row[1]);
        }
        conn.close();
    }
}
