/*
 * Loads margin rules from a database through stored procedures and refreshes them on a background
 * timer. init registers the JDBC driver and schedules a fixed-delay task that asks a
 * SwitchingRulesCache to update. update fills the map returned by getCacheToUpdate by running the
 * create* loaders in a fixed order over one shared connection. The connection and a cache of
 * prepared calls are kept between refreshes and are closed together, either after an SQLException
 * or in stop. update is synchronized, and stop takes the same lock to close the connection, so
 * closing never overlaps a refresh.
 */
package com.mivirel.jasom.margins.service.rate.caching;

import com.mivirel.jasom.margins.service.calculator.RiskBasedMarginCalculator;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BOSRuleDataSource implements RuleDataSource {

    /**
     * Passed to setQueryTimeout when each call is first prepared. JDBC reads this value as
     * seconds, so each procedure call gets 20 seconds.
     */
    private static final int DEFAULT_TIMEOUT = 20;

    // global types
    private static final String ACCT_CUSIP_RULE_TYPE = "REGT ACCT/CUSIP";

    /**
     * Rule-type labels compared case-insensitively in getSpecialRuleType. Each PM label maps to
     * the same SpecialRuleType as the REGT label of the same scope, so "PM ACCT" and "REGT ACCT"
     * both give ACCT.
     */
    private static final String ACCT_RULE_TYPE = "REGT ACCT";

    private static final String CUSIP_RULE_TYPE = "REGT CUSIP";

    private static final String FIRM_RULE_TYPE = "REGT FIRM";

    private static final String FIRM_CUSIP_RULE_TYPE = "REGT FIRM/CUSIP";

    private static final String BRANCH_RULE_TYPE = "REGT BRANCH";

    private static final String BRANCH_CUSIP_RULE_TYPE = "REGT BRANCH/CUSIP";

    private static final String EPR_ACCT_CUSIP_RULE_TYPE = "REGT SHORTFALL ACCT/CUSIP";

    private static final String EPR_ACCT_RULE_TYPE = "REGT SHORTFALL ACCT";

    private static final String PM_ACCT_CUSIP_RULE_TYPE = "PM ACCT/CUSIP";

    private static final String PM_ACCT_RULE_TYPE = "PM ACCT";

    private static final String PM_CUSIP_RULE_TYPE = "PM CUSIP";

    private static final String PM_EPR_ACCT_CUSIP_RULE_TYPE = "PM EPR ACCT/CUSIP";

    private static final String PM_EPR_CUSIP_RULE_TYPE = "PM EPR CUSIP";

    /**
     * Labels matched by the String overload of getPMSpecialRuleType; any other label gives
     * ACCOUNT.
     */
    private static final String STOCK_TYPE = "STOCK";

    private static final String INDEX_TYPE = "INDEX";

    private static final String PRODUCT_GROUP_TYPE = "PRODUCT_GROUP";

    private static final String SECURITY_TYPE = "SECURITY";

    private static final Log log = LogFactory.getLog(BOSRuleDataSource.class);

    /**
     * Connection settings supplied through the setters. getConnection reads url, username and
     * password each time it has to open a new connection.
     */
    private String driver;

    private String url;

    private String username;

    private String password;

    /**
     * Delay in milliseconds between the end of one refresh and the start of the next. It is
     * unboxed in init, so it must be set before init is called.
     */
    private Integer period;

    /**
     * Handle of the scheduled refresh task; stop cancels it. It stays null if init failed to load
     * the driver.
     */
    private ScheduledFuture<?> timeHandle;

    private ScheduledExecutorService scheduler;

    /**
     * Opened lazily by getConnection and reused across refreshes until closeConnection sets it
     * back to null.
     */
    private Connection conn;

    /**
     * Prepared calls keyed by the stmtID passed to prepareCall, not by SQL text. They belong to
     * conn, so closeConnection closes and clears them together with it. Otherwise a later refresh
     * would reuse calls from a closed connection.
     */
    private final Map<String, CallableStatement> statementCache = new HashMap<String, CallableStatement>();


    @Override
    public void init(final RulesCache cache) {
        try {
            // If the driver class is missing, the error is logged and no timer is scheduled, so
            // this source never refreshes the cache.
            Class.forName(driver);
            // A daemon thread, so the refresh timer does not keep the JVM alive.
            scheduler = Executors.newSingleThreadScheduledExecutor(r -> { Thread t = new Thread(r); t.setDaemon(true); return t; });
            // The initial delay is 0, so the first refresh starts at once on the scheduler thread.
            // Fixed delay means runs never overlap; each waits period ms after the previous one
            // ends.
            timeHandle = scheduler.scheduleWithFixedDelay(new Runnable() {
                @Override
                public void run() {
                    try {
                        log.info("Rules timer Started.");
                        // Only a SwitchingRulesCache is refreshed; with any other cache each run
                        // just logs its start and end.
                        if (cache instanceof SwitchingRulesCache) {
                            ((SwitchingRulesCache)cache).update();
                        }
                        log.info("Rules timer completed.");
                    }
                    catch (Throwable e) {
                        // Catching Throwable keeps the task scheduled, because a
                        // ScheduledExecutorService suppresses all later runs of a task that
                        // throws.
                        log.warn("Error occured when timer was running :" + e.getMessage(), e);
                    }
                }
            }, 0, period.intValue(), TimeUnit.MILLISECONDS);
        }
        catch (ClassNotFoundException e) {
            // init returns normally here, so the caller is not told that refreshes will not
            // happen.
            log.error("The JDBC drive " + driver + " was not found on your CLASSPATH.",
                e);
        }
    }

    @Override
    public boolean stop() {
        // A null handle (init never scheduled the task) counts as cancelled. cancel(true)
        // interrupts a refresh that is running.
        boolean cancelled = timeHandle == null ? true : timeHandle.cancel(true);
        if (scheduler != null) {
            scheduler.shutdownNow();
        }

        // The lock waits for a refresh in progress, so a connection it opened is closed too.
        synchronized (this) {
            closeConnection();
        }
        // Reports only whether the timer was cancelled; closing the connection does not affect the
        // result.
        return cancelled;
    }

    @Override
    public synchronized boolean update(RulesCache theCache) {

        // Other cache types are rejected before a connection is opened.
        if (!(theCache instanceof SwitchingRulesCache)) {
            return false;
        }

        // The loaders write into this map only, so they do not touch the map being read while it
        // fills.
        MapRulesCache cache = ((SwitchingRulesCache)theCache).getCacheToUpdate();

        // Stays false unless every loader finishes.
        boolean result = false;
        Connection connection = null;
        // The connection is obtained before cache.clear(), so a failure to connect leaves the old
        // contents in place. createConcentrationDefaults must run before createSpecialRules,
        // because its result supplies the fallback tier rates.
        try {
            connection = getConnection();
            // clear cache map
            cache.clear();

            // create concentration defaults
            ConcentrationDefaults concentrationDefaults = createConcentrationDefaults(connection, cache);

            // create SRO rules
            createSRORules(connection, cache);

            // create margins processing rules
            createMarginsProcessingRules(connection, cache);

            // create house rules
            createHouseRules(connection, cache);

            // create specialRules
            createSpecialRules(connection, cache, concentrationDefaults);

            // create override rules
            createOverrideRules(connection, cache);

            // create PM rules
            createPMRules(connection, cache);

            // create PM special rules
            createPMSpecialRules(connection, cache);

            // Any SQLException from a loader skips this line, leaving the map cleared and partly
            // filled. Exceptions that are not SQL exceptions pass out of update to the caller.
            result = true;
        }
        catch (SQLException e) {
            log.warn("SQL Exception occurred on url " + url);
            printSqlException(e);
            // Dropping the connection and its cached calls makes the next refresh reconnect
            // through getConnection.
            closeConnection();
        }

        return result;
    }

    /**
     * Each row builds a new defaults object and stores it under the same DEFAULT/"Concentration"
     * key. The last row therefore wins and is the one returned; with no rows the result is null.
     */
    private ConcentrationDefaults createConcentrationDefaults(Connection connection, MapRulesCache cache) throws SQLException {
        CallableStatement proc = null;
        ResultSet results = null;

        ConcentrationDefaults concentrationDefaults = null;
        try {
            // Only the result set is closed in finally. The statement stays open in statementCache
            // for the next refresh.
            proc = prepareCall(connection, "{ call Margin.SpecialRules_getConcentrationRules() }","ConcentrationDefaults");
            results = proc.executeQuery();

            if (results != null) {
                while (results.next()) {
                    concentrationDefaults = new ConcentrationDefaults();
                    concentrationDefaults.setLwrPercentage(results.getDouble("LOWTHRESHOLD"));
                    concentrationDefaults.setMidPercentage(results.getDouble("MIDDLETHRESHOLD"));
                    concentrationDefaults.setUprPercentage(results.getDouble("UPPERTHRESHOLD"));
                    concentrationDefaults.setLwrRate(results.getDouble("LOWRATE"));
                    concentrationDefaults.setMidRate(results.getDouble("MIDDLERATE"));
                    concentrationDefaults.setUprRate(results.getDouble("UPPERRATE"));
                    cache.put(MapRulesCache.CacheGroupPrefix.DEFAULT, "Concentration", null, concentrationDefaults);                    
                }
            }
        }
        finally {
            closeResult(results);
        }

        return concentrationDefaults;
    }

    /**
     * For every row, makes one SRORule per SRORuleType, reading each rate from the column named by
     * that type. Later rows overwrite earlier ones under the same key. Unlike the
     * margins-processing loader, a missing column here aborts the whole update.
     */
    private void createSRORules(Connection connection, MapRulesCache cache) throws SQLException {
        CallableStatement proc = null;
        ResultSet results = null;
        try {

            proc = prepareCall(connection, "{ call Margin.SpecialRules_getSRORules() }","SRORules");
            results = proc.executeQuery();

            if (results != null) {
                while (results.next()) {
                    for (SRORule.SRORuleType type : SRORule.SRORuleType.values()) {
                        SRORule rule = new SRORule();
                        rule.setType(type);
                        rule.setRate(results.getDouble(type.toString()));
                        cache.put(MapRulesCache.CacheGroupPrefix.SRO, type, null, rule);
                    }
                }
            }
        }
        finally {
            closeResult(results);
        }
    }

    /**
     * Builds one MarginsProcessingRule per row and per MarginsProcessingRuleType, reading each
     * rate from the column named by the type.
     */
    private void createMarginsProcessingRules(Connection connection, MapRulesCache cache) throws SQLException {
        CallableStatement proc = null;
        ResultSet results = null;
        try {
            proc = prepareCall(connection, "{ call Margin.SpecialRules_getMarginProcessRules(?) }","MarginsProcessingRules");
            proc.setString(1, "");
            results = proc.executeQuery();

            if (results != null) {
                while (results.next()) {
                    String firmId = results.getString("FIRMID");
                    for (MarginsProcessingRule.MarginsProcessingRuleType type : MarginsProcessingRule.MarginsProcessingRuleType.values()) {
                        try {
                            double value = results.getDouble(type.toString());
                            MarginsProcessingRule rule = new MarginsProcessingRule();
                            rule.setType(type);
                            rule.setRate(value);
                            String groupKey = null;
                            // FIRMID null, empty or "DEFAULT" gives a firm-wide rule with a null
                            // group key. Otherwise the id is parsed as an integer: "12" gives
                            // market segment 12 and group key "12". A non-numeric id throws
                            // NumberFormatException, which is not caught here.
                            if (!(firmId == null || "".equals(firmId) || "DEFAULT".equals(firmId))) {
                                rule.setMarketSegment(new Integer(firmId));
                                groupKey = firmId;
                            }
                            cache.put(MapRulesCache.CacheGroupPrefix.MARGINSPROCESSING, type, groupKey, rule);
                        }
                        catch (SQLException e) {
                            // column missing for this type; skip it
                        }
                    }
                }
            }
        }
        finally {
            closeResult(results);
        }
    }

    /**
     * Groups rows by house-rule type and firm. The first row for a pair creates the HouseRule, and
     * every row, including that one, adds a HouseRulePart. For example, two rows with the same
     * type and firm "5" give one rule with two parts.
     */
    private void createHouseRules(Connection connection, MapRulesCache cache) throws SQLException {
        CallableStatement proc = null;
        ResultSet results = null;
        try {
            proc = prepareCall(connection, "{ call Margin.SpecialRules_getHouseRules() }","HouseRules");
            results = proc.executeQuery();
            if (results != null) {
                while (results.next()) {
                    HouseRule.SecurityType type = null;

                    String firmId = results.getString("FIRMID");
                    String houseRuletType = results.getString("HOUSERULESTYPE");
                    // Rows with a null or empty type are skipped entirely.
                    if (houseRuletType != null && !"".equals(houseRuletType)) {
                        // valueOf is case-sensitive and throws IllegalArgumentException for a
                        // label that is not an enum constant name.
                        type = HouseRule.SecurityType.valueOf(houseRuletType);
                        HouseRule rule = (HouseRule)cache.get(MapRulesCache.CacheGroupPrefix.HOUSE, type,
                            firmId);
                        if (rule == null) {
                            //not found, so create
                            rule = new HouseRule();
                            rule.setSecurityType(type);

                            // The raw firmId, null included, is used as the group key. The market
                            // segment is set only when the id is non-empty.
                            if (!(firmId == null || "".equals(firmId))) {
                                rule.setMarketSegment(new Integer(firmId));
                            }
                            cache.put(MapRulesCache.CacheGroupPrefix.HOUSE, type, firmId, rule);
                        }

                        // now add the rule parts
                        HouseRulePart part = new HouseRulePart();
                        part.setCurrency(results.getBoolean("ISCURRENCY"));
                        part.setMaxPrice(results.getDouble("MAXIMUM"));
                        part.setMinPrice(results.getDouble("MINIMUM"));
                        part.setRate(results.getDouble("RATE"));

                        rule.addPart(part);
                    }
                }
            }
        }
        finally {
            closeResult(results);
        }
    }

    /**
     * Builds one SpecialRule per row. The three tier rates fall back to the concentration defaults
     * when the row has none. The cache prefix and group key are chosen from the rule's type.
     */
    private void createSpecialRules(Connection connection, MapRulesCache cache, ConcentrationDefaults concentrationDefaults) throws SQLException {
        CallableStatement proc = null;
        ResultSet results = null;
        try {

            proc = prepareCall(connection, "{ call Margin.SpecialRules_getRulesByDateTime(?,?) }","SpecialRules");
            proc.setDate(1, null);
            proc.setDate(2, null);
            results = proc.executeQuery();

            if (results != null) {

                // With no concentration defaults, the fallbacks are 0, so each missing tier rate
                // becomes the normal RATE.
                double lwrRate = 0.0d;
                double midRate = 0.0d;
                double uprRate = 0.0d;
                if (concentrationDefaults != null) {
                    lwrRate = concentrationDefaults.getLwrRate();
                    midRate = concentrationDefaults.getMidRate();
                    uprRate = concentrationDefaults.getUprRate();
                }

                while (results.next()) {
                    String accountKey = results.getString("ACCOUNTKEY");
                    String securityKey = results.getString("SECURITYKEY");
                    SpecialRule rule = new SpecialRule();
                    rule.setAccountId(accountKey);
                    rule.setCusip(securityKey);

                    if (results.getObject("templateID") != null) {
                        rule.setId(results.getInt("templateID"));
                    }

                    double normalRate = results.getDouble("RATE");
                    rule.setRate(normalRate);
                    if (results.getObject("LWRRATE") != null) {
                        rule.setLowerRate(results.getDouble("LWRRATE"));
                    }
                    else {
                        // A missing tier rate is never below the normal rate. For example, RATE
                        // 0.30 with default 0.25 gives 0.30, and with default 0.50 gives 0.50.
                        rule.setLowerRate(Math.max(normalRate, lwrRate));
                    }
                    if (results.getObject("MIDRATE") != null) {
                        rule.setMidRate(results.getDouble("MIDRATE"));
                    }
                    else {
                        rule.setMidRate(Math.max(normalRate, midRate));
                    }
                    if (results.getObject("UPRRATE") != null) {
                        rule.setUpperRate(results.getDouble("UPRRATE"));
                    }
                    else {
                        rule.setUpperRate(Math.max(normalRate, uprRate));
                    }

                    // These three columns are optional: a missing column or a NULL value leaves
                    // the setting untouched. DISPLAY, ISCURRENCY, FIRMID and BRANCHID below are
                    // required, and a missing one aborts the update.
                    try {
                        if (results.getObject("IGNORECONC") != null) {
                            rule.setIgnoreConcentration(results.getInt("IGNORECONC") != 0);
                        }
                    }
                    catch (SQLException e) {
                    }// do nothing
                    try {
                        if (results.getObject("SLOPESTARTPOINT") != null) {
                            rule.setStartPoint(results.getDouble("SLOPESTARTPOINT"));
                        }
                    }
                    catch (SQLException e) {
                    }// do nothing
                    try {
                        if (results.getObject("SLOPEENDPOINT") != null) {
                            rule.setEndPoint(results.getDouble("SLOPEENDPOINT"));
                        }
                    }
                    catch (SQLException e) {
                    }// do nothing
                    rule.setDisplay(results.getInt("DISPLAY") != 0);
                    rule.setCurrency(results.getInt("ISCURRENCY") != 0);
                    // getInt returns 0 for SQL NULL, so a missing firm or branch becomes 0.
                    rule.setMarketSegment(results.getInt("FIRMID"));
                    rule.setOfficeCode(results.getInt("BRANCHID"));
                    rule.setType(getSpecialRuleType(results.getString("SPECIALRULESTYPE"), accountKey,
                        securityKey));

                    // check special rule type to derive key group prefix
                    MapRulesCache.CacheGroupPrefix prefix = MapRulesCache.CacheGroupPrefix.ACCOUNT;
                    String groupKey = accountKey;
                    // A null type comes from an unknown label with no account or security key.
                    // Switching on it throws NullPointerException.
                    switch (rule.getType()) {
                        case BRANCH:
                        case BRANCH_CUSIP:
                            prefix = MapRulesCache.CacheGroupPrefix.BRANCH;
                            // Branch rules are grouped by branch id, for example BRANCHID 7 gives
                            // group key "7".
                            groupKey = rule.getOfficeCode().toString();
                            break;
                        case FIRM:
                        case FIRM_CUSIP:
                            prefix = MapRulesCache.CacheGroupPrefix.FIRM;
                            groupKey = rule.getMarketSegment().toString();
                            break;
                        case EPR_ACCT:
                        case EPR_ACCT_CUSIP:
                        case EPR_CUSIP:
                            // EPR rules keep the account key as group key but go under the DEFAULT
                            // prefix.
                            prefix = MapRulesCache.CacheGroupPrefix.DEFAULT;
                            break;
                        case ACCT:
                        case ACCT_CUSIP:
                        case CUSIP:
                        default:
                            break;
                    }
                    // The security key is the inner key, so a later row with the same prefix,
                    // group and security replaces an earlier one.
                    cache.put(prefix, groupKey, securityKey, rule);
                }
            }
        }
        finally {
            closeResult(results);
        }

    }

    /**
     * Groups rows by CUSIP under the OVERRIDE prefix with a null group key. Each row adds one
     * OverridePart to that CUSIP's rule, and rows with a blank CUSIP are skipped.
     */
    private void createOverrideRules(Connection connection, MapRulesCache cache) throws SQLException {
        CallableStatement proc = null;
        ResultSet results = null;
        try {
            proc = prepareCall(connection, "{ call Margin.SpecialRules_getOverrideRules() }","OverrideRules");
            results = proc.executeQuery();
            if (results != null) {
                while (results.next()) {
                    String cusip = results.getString("CUSIP");
                    if (!(cusip == null || "".equals(cusip))) {
                        OverrideRule rule = (OverrideRule)cache.get(MapRulesCache.CacheGroupPrefix.OVERRIDE, null,
                            cusip);

                        if (rule == null) {
                            // lookup failed, so create
                            rule = new OverrideRule();
                            rule.setCusip(cusip);
                            cache.put(MapRulesCache.CacheGroupPrefix.OVERRIDE, null, cusip, rule);
                        }
                        // now add the rule parts
                        OverridePart part = new OverridePart();
                        part.setCurrency(results.getBoolean("ISCURRENCY"));
                        part.setMaxPrice(results.getDouble("MAXIMUM"));
                        part.setMinPrice(results.getDouble("MINIMUM"));
                        part.setRate(results.getDouble("RATE"));
                        rule.addPart(part);
                    }
                }
            }
        }
        finally {
            closeResult(results);
        }
    }

    /**
     * Builds one PMRule per row that has an underlying symbol. minimum and offset are set only
     * when present. Price moves come from the comma-separated pricePoints column, with no count
     * and NaN bounds.
     */
    private void createPMRules(Connection connection, MapRulesCache cache) throws SQLException {
        CallableStatement proc = null;
        ResultSet results = null;
        try {

            proc = prepareCall(connection, "{ call OCC_CPM.Underlying_getRBMPParameters() }","PMRules");
            results = proc.executeQuery();

            if (results != null) {
                while (results.next()) {
                    // create PM rules (symbol, groups, minimum, offset and price moves)
                    String symbol = results.getString("underlyingSymbol");
                    if (symbol != null) {
                        PMRule pmRule = new PMRule();
                        pmRule.setUnderlyingSymbol(symbol);
                        pmRule.setClassGroup(results.getString("classGroup"));
                        pmRule.setProductGroup(results.getString("productGroup"));
                        if (results.getObject("minimum") != null) {
                            pmRule.setMinimumValue(results.getDouble("minimum"));
                        }
                        if (results.getObject("offset") != null) {
                            pmRule.setOffset(results.getDouble("offset"));
                        }
                        pmRule.setPriceMoves(RiskBasedMarginCalculator.calcPriceMoves(
                            results.getString("pricePoints"), ",", null, Double.NaN, Double.NaN));

                        // cache entries using PMRULE group. Use the security CUSIP when it differs from the underlying
                        String securityCusip = results.getString("securityCUSIP");
                        // A rule for a security other than its underlying is keyed by the security
                        // CUSIP. When securityCUSIP is null or equals underlyingCUSIP, it is keyed
                        // by symbol, so a later row with the same key replaces it.
                        if (securityCusip != null && !securityCusip.equals(results.getString("underlyingCUSIP"))) {
                            pmRule.setSecurityCusip(securityCusip);
                            cache.put(MapRulesCache.CacheGroupPrefix.PMRULE, null, securityCusip,
                                pmRule);
                        }
                        else {
                            // the security is the underlying itself, so key by symbol
                            cache.put(MapRulesCache.CacheGroupPrefix.PMRULE, null, symbol, pmRule);
                        }
                    }
                }
            }
        }
        finally {
            closeResult(results);
        }
    }

    /**
     * Builds one PMSpecialRule per row. Each optional numeric column is copied only when non-NULL.
     * The cache prefix comes from the numeric ruleType, and the group key combines the
     * special-rule type with the account.
     */
    private void createPMSpecialRules(Connection connection, MapRulesCache cache) throws SQLException {
        CallableStatement proc = null;
        ResultSet results = null;
        // now create PM special rules
        try {

            proc = prepareCall(connection, "{ call Margin.SpecialRules_getPMRulesByDateTime(?,?) }","PMSpecialRules");
            proc.setDate(1, null);
            proc.setDate(2, null);
            results = proc.executeQuery();

            if (results != null) {
                while (results.next()) {
                    // getInt gives 0 for a NULL ruleType, which maps to ACCOUNT.
                    PMSpecialRule.PMSpecialRuleType ruleType = getPMSpecialRuleType(results.getInt("ruleType"));
                    String accountKey = "";
                    if (results.getObject("AccountID") != null) {
                        // The account id is read as an int and turned into text, so 1234 becomes
                        // "1234". When absent, the key stays "".
                        accountKey = String.valueOf(results.getInt("AccountID"));
                    }
                    String securityKey = "";
                    if (results.getObject("ID") != null) {
                        securityKey = results.getString("ID");
                    }

                    PMSpecialRule pmSpecialRule = new PMSpecialRule();
                    pmSpecialRule.setPMType(ruleType);
                    pmSpecialRule.setAccountID(accountKey);
                    pmSpecialRule.setSecurityId(securityKey);
                    if (results.getObject("templateID") != null) {
                        pmSpecialRule.setId(results.getInt("templateID"));
                    }
                    if (results.getObject("Excluded") != null) {
                        pmSpecialRule.setExcluded(results.getBoolean("Excluded"));
                    }
                    if (results.getObject("Add-OnRequirementPercent") != null) {
                        pmSpecialRule.setAddOnReqPerc(results.getDouble("Add-OnRequirementPercent"));
                    }
                    if (results.getObject("Add-OnRequirementPerUnit") != null) {
                        pmSpecialRule.setAddOnPerUnit(results.getDouble("Add-OnRequirementPerUnit"));
                    }
                    if (results.getObject("VolatilitySmileBaseAdjust") != null) {
                        pmSpecialRule.setSmileBaseAdj(results.getDouble("VolatilitySmileBaseAdjust"));
                    }
                    if (results.getObject("VolatilitySmileDelta1Adjust") != null) {
                        pmSpecialRule.setSmile1Adj(results.getDouble("VolatilitySmileDelta1Adjust"));
                    }
                    if (results.getObject("VolatilitySmileDelta2Adjust") != null) {
                        pmSpecialRule.setSmile2Adj(results.getDouble("VolatilitySmileDelta2Adjust"));
                    }
                    // A null count and NaN loss/gain bounds are passed when these columns are
                    // absent, matching the values createPMRules passes.
                    Integer number = null;
                    if (results.getObject("PricePoint") != null) {
                        number = results.getInt("PricePoint");
                    }

                    double maxLoss = Double.NaN;
                    if (results.getObject("MaxLoss") != null) {
                        maxLoss = results.getDouble("MaxLoss");
                    }

                    double maxGain = Double.NaN;
                    if (results.getObject("MaxGain") != null) {
                        maxGain = results.getDouble("MaxGain");
                    }

                    pmSpecialRule.setPriceMoves(RiskBasedMarginCalculator.calcPriceMoves(
                        results.getString("riskArray"), ",", number, maxLoss, maxGain));
                    if (results.getObject("Offset") != null) {
                        pmSpecialRule.setOffSet(results.getDouble("Offset"));
                    }
                    // Empty account and security keys count as absent when the type is derived
                    // from the keys.
                    pmSpecialRule.setType(getSpecialRuleType(results.getString("SPECIALRULESTYPE"),
                        accountKey, securityKey));

                    // check pm special rule type to derive key group prefix
                    MapRulesCache.CacheGroupPrefix prefix = null;
                    switch (pmSpecialRule.getPmType()) {
                        case STOCK:
                            prefix = MapRulesCache.CacheGroupPrefix.PMSTOCK;
                            break;
                        case INDEX:
                            prefix = MapRulesCache.CacheGroupPrefix.PMINDEX;
                            break;
                        case PRODUCT_GROUP:
                            prefix = MapRulesCache.CacheGroupPrefix.PMGROUP;
                            break;
                        case SECURITY:
                            prefix = MapRulesCache.CacheGroupPrefix.PMSECURITY;
                            break;
                        case ACCOUNT:
                            prefix = MapRulesCache.CacheGroupPrefix.PMACCOUNT;
                            break;
                        default:
                            break;
                    }
                    // The group key joins the type name and the account, for example ACCT_CUSIP
                    // and "1234" give "ACCT_CUSIP1234". A null type gives just the account key.
                    cache.put(prefix, (pmSpecialRule.getType() == null ? "" : pmSpecialRule.getType().toString()) + accountKey, securityKey, pmSpecialRule);
                }
            }
        }
        finally {
            closeResult(results);
        }
    }

    /**
     * Opens a connection only when none is held. It is called only from the synchronized update,
     * so conn is not opened twice.
     */
    private Connection getConnection() throws SQLException {
        if (conn == null) {
            conn = DriverManager.getConnection(url, username, password);
        }

        return conn;
    }

    /**
     * Maps a rule-type label to a SpecialRuleType. A null label fails every comparison and falls
     * through to the key-based branch.
     */
    private SpecialRule.SpecialRuleType getSpecialRuleType(String specialRuleType, String accountId,
            String cusip) {
        SpecialRule.SpecialRuleType type = null;
        if (ACCT_RULE_TYPE.equalsIgnoreCase(specialRuleType)) {
            type = SpecialRule.SpecialRuleType.ACCT;
        }
        else if (ACCT_CUSIP_RULE_TYPE.equalsIgnoreCase(specialRuleType)) {
            type = SpecialRule.SpecialRuleType.ACCT_CUSIP;
        }
        else if (CUSIP_RULE_TYPE.equalsIgnoreCase(specialRuleType)) {
            type = SpecialRule.SpecialRuleType.CUSIP;
        }
        else if (FIRM_RULE_TYPE.equalsIgnoreCase(specialRuleType)) {
            type = SpecialRule.SpecialRuleType.FIRM;
        }
        else if (FIRM_CUSIP_RULE_TYPE.equalsIgnoreCase(specialRuleType)) {
            type = SpecialRule.SpecialRuleType.FIRM_CUSIP;
        }
        else if (BRANCH_RULE_TYPE.equalsIgnoreCase(specialRuleType)) {
            type = SpecialRule.SpecialRuleType.BRANCH;
        }
        else if (BRANCH_CUSIP_RULE_TYPE.equalsIgnoreCase(specialRuleType)) {
            type = SpecialRule.SpecialRuleType.BRANCH_CUSIP;
        }
        else if (EPR_ACCT_CUSIP_RULE_TYPE.equalsIgnoreCase(specialRuleType)) {
            type = SpecialRule.SpecialRuleType.EPR_ACCT_CUSIP;
        }
        else if (EPR_ACCT_RULE_TYPE.equalsIgnoreCase(specialRuleType)) {
            type = SpecialRule.SpecialRuleType.EPR_ACCT;
        }
        else if (PM_ACCT_RULE_TYPE.equalsIgnoreCase(specialRuleType)) {
            type = SpecialRule.SpecialRuleType.ACCT;
        }
        else if (PM_ACCT_CUSIP_RULE_TYPE.equalsIgnoreCase(specialRuleType)) {
            type = SpecialRule.SpecialRuleType.ACCT_CUSIP;
        }
        else if (PM_CUSIP_RULE_TYPE.equalsIgnoreCase(specialRuleType)) {
            type = SpecialRule.SpecialRuleType.CUSIP;
        }
        else if (PM_EPR_ACCT_CUSIP_RULE_TYPE.equalsIgnoreCase(specialRuleType)) {
            type = SpecialRule.SpecialRuleType.EPR_ACCT_CUSIP;
        }
        else if (PM_EPR_CUSIP_RULE_TYPE.equalsIgnoreCase(specialRuleType)) {
            type = SpecialRule.SpecialRuleType.EPR_CUSIP;
        }
        else {
            // unknown type: derive it from which keys are present
            boolean hasSecurity = cusip != null && !cusip.equals("");
            // For example, account "A1" with security "" gives ACCT; both with values gives
            // ACCT_CUSIP; neither gives null.
            type = (accountId != null && !accountId.equals("")) ? (hasSecurity ? SpecialRule.SpecialRuleType.ACCT_CUSIP
                : SpecialRule.SpecialRuleType.ACCT)
                : (hasSecurity ? SpecialRule.SpecialRuleType.CUSIP : null);
        }

        return type;
    }

    /**
     * Maps a label to a PM rule type case-insensitively; null and unknown labels give ACCOUNT.
     */
    private PMSpecialRule.PMSpecialRuleType getPMSpecialRuleType(String specialRuleType) {
        PMSpecialRule.PMSpecialRuleType type = null;
        if (STOCK_TYPE.equalsIgnoreCase(specialRuleType)) {
            type = PMSpecialRule.PMSpecialRuleType.STOCK;
        }
        else if (INDEX_TYPE.equalsIgnoreCase(specialRuleType)) {
            type = PMSpecialRule.PMSpecialRuleType.INDEX;
        }
        else if (PRODUCT_GROUP_TYPE.equalsIgnoreCase(specialRuleType)) {
            type = PMSpecialRule.PMSpecialRuleType.PRODUCT_GROUP;
        }
        else if (SECURITY_TYPE.equalsIgnoreCase(specialRuleType)) {
            type = PMSpecialRule.PMSpecialRuleType.SECURITY;
        }
        else {
            type = PMSpecialRule.PMSpecialRuleType.ACCOUNT;
        }

        return type;
    }

    /**
     * Maps codes 1 to 4 to STOCK, INDEX, PRODUCT_GROUP and SECURITY; every other code gives
     * ACCOUNT.
     */
    private PMSpecialRule.PMSpecialRuleType getPMSpecialRuleType(int specialRuleType) {
        PMSpecialRule.PMSpecialRuleType type = null;
        if (specialRuleType == 1) {
            type = PMSpecialRule.PMSpecialRuleType.STOCK;
        }
        else if (specialRuleType == 2) {
            type = PMSpecialRule.PMSpecialRuleType.INDEX;
        }
        else if (specialRuleType == 3) {
            type = PMSpecialRule.PMSpecialRuleType.PRODUCT_GROUP;
        }
        else if (specialRuleType == 4) {
            type = PMSpecialRule.PMSpecialRuleType.SECURITY;
        }
        else {
            type = PMSpecialRule.PMSpecialRuleType.ACCOUNT;
        }
        
        return type;
    }

    /**
     * The sql is used only the first time a stmtID is seen; later calls return the cached
     * statement whatever sql is passed. The query timeout is set once, at creation.
     */
    private CallableStatement prepareCall(Connection connection, String sql, String stmtID) throws SQLException {
        CallableStatement stmt = statementCache.get(stmtID);
        
        if (stmt == null) {
            stmt = connection.prepareCall(sql);
            stmt.setQueryTimeout(DEFAULT_TIMEOUT);
            statementCache.put(stmtID, stmt);
        }

        return stmt;
    }
    
    /**
     * Close failures are logged rather than thrown, so closing in a finally block does not replace
     * an exception already raised by a loader.
     */
    private void closeResult(ResultSet results) {
        if (results != null) {
            try {
                results.close();
            }
            catch (SQLException e) {
                printSqlException(e);
            }
        }
    }

    /**
     * Statements are closed before their connection. conn is nulled in finally even when close
     * fails, so getConnection opens a new one next time.
     */
    private void closeConnection() {
        for (CallableStatement stmt : statementCache.values()) {
            try {
                stmt.close();
            }
            catch (SQLException e) {
                printSqlException(e);
            }
        }
        statementCache.clear();
        
        if (conn != null) {
            try {
                conn.close();
            }
            catch (SQLException e) {
                printSqlException(e);
            }
            finally {
                conn = null;
            }
        }
    }

    /**
     * Logs the message, SQLState and vendor error code together with the stack trace.
     */
    private void printSqlException(SQLException e) {
        log.warn("SQLException exception: \n" + "Message:....."
            + e.getMessage() + "\n" + "SQLState:...."
            + e.getSQLState() + "\n" + "Vendor Code:."
            + e.getErrorCode(), e);
    }

    /**
     * driver and period are read once, in init. url, username and password are read by
     * getConnection whenever a new connection is opened.
     */
    public void setDriver(String driver) {
        this.driver = driver;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setPeriod(Integer period) {
        this.period = period;
    }
}
