/*
 * Serves margin rules from one of two MapRulesCache instances while the other waits to receive a
 * refresh. The constructor fills cache1 with defaults that XStream parses from classpath XML
 * files, marks cache1 active and copies it into cache2. It then builds an optional RuleDataSource
 * named by a system property, through Spring loaded by reflection or through an XStream bean file.
 * update asks that source to refresh and, on success, flips activeCache so the cache
 * getCacheToUpdate returned becomes the one read, then copies it back so both match. Each lookup
 * reads the active cache by a group prefix and two key parts.
 */
package com.mivirel.jasom.margins.service.rate.caching;

import com.mivirel.jasom.margins.service.exceptions.MarginsError;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import util.common.appsecurity.SanitizationUtil;

/**
 * Used to manage New Rules and Old Rules in a seamless
 * manner.
 *
 */
public class SwitchingRulesCache implements RulesCache {

    /**
     * Each default file is read from the classpath as CONFIG_DIR_LOCATION, the separator and a
     * name, for example resources/deployable/srorules-defaults.xml; all seven names follow that
     * pattern.
     */
    private static final String DEFAULT_SRO_RULES_FILENAME = "srorules-defaults.xml";
    private static final String DEFAULT_HOUSE_RULES_FILENAME = "houserules-defaults.xml";
    private static final String DEFAULT_MARGINSPROCESSING_RULES_FILENAME = "marginsprocessingrules-defaults.xml";
    private static final String DEFAULT_CONCENTRATION_RULES_FILENAME = "concentrations-defaults.xml";
    private static final String DEFAULT_OVERRIDE_RULES_FILENAME = "overrides-defaults.xml";
    private static final String DEFAULT_PM_RULE_FILENAME = "pmrule-defaults.xml";
    private static final String DEFAULT_FUTURES_RULES_FILENAME = "futuresrules-defaults.xml";

    private static final String CONFIG_DIR_LOCATION = "resources/deployable";
    private static final String DIR_SEPARATOR = "/";

    private static final Log log = LogFactory.getLog(SwitchingRulesCache.class);

    /**
     * Enum to define which cache group is being used.
     */
    enum Caches {
        /**
         * CACHE1 means lookups read cache1; CACHE2 means they read cache2.
         */
        CACHE1, CACHE2
    }

    private MapRulesCache cache1;
    private MapRulesCache cache2;

    /**
     * Volatile because lookups read it without locking while update, holding the object lock,
     * flips it, so reader threads see the flip.
     */
    private volatile Caches activeCache;

    /**
     * Stays null when no config file is set or building the source fails; update and stop then do
     * nothing.
     */
    private RuleDataSource ruleDataSource;

    /**
     * Constructor, which loads the defaults into the brand new unused Cache.
     */
    public SwitchingRulesCache() {
        cache1 = new MapRulesCache();

        // Set that cache1 is the one currently being used.
        // Other fallout is that cache2 is populated.
        loadDefaultValues(cache1);
        activeCache = Caches.CACHE1;

        //Initialize Cache2 with a copy of the default values from Cache1.
        cache2 = new MapRulesCache();
        // Runs after cache2 exists and activeCache is CACHE1, which makes this call
        // cache2.copy(cache1). With activeCache still null, getCacheToUpdate would return cache1
        // and getCache cache2, reversing the copy.
        copyCache();

        // Runs last so the data source's init receives this object only after both caches hold
        // defaults.
        initRuleDataSource();
    }

    /**
     * Loads the default values into the specified cache
     */
    private void loadDefaultValues(MapRulesCache cache) {
        // One try covers all seven loaders, and the only checked IOException any of them throws
        // comes from closing its stream, so a failed close skips every loader after it and those
        // groups stay empty. Runtime exceptions from XStream are not caught here and leave the
        // constructor.
        try {
            getDefaultSRORules(cache);
            getDefaultHouseRules(cache);
            getDefaultMarginsProcessingRules(cache);
            getDefaultConcentrations(cache);
            getDefaultOverrideRules(cache);
            getDefaultPMRule(cache);
            getDefaultFuturesRules(cache);
        } catch (IOException e) {
            log.info("Error occurred during the loading of Default Values " + e.getMessage());
        }

    }

    /**
     * Fetches the default with XStream from a XML file. Useful in the case that
     * the RuleDataSource is unavailable or is inaccessible.
     */
    @SuppressWarnings("unchecked")
    private void getDefaultHouseRules(MapRulesCache cache) throws IOException {
        // Each loader builds its own XStream: NONE first clears the permitted types, then null,
        // primitive types, Collection implementations and the listed rule classes are allowed. The
        // aliases read the root element as a List and each child element as a rule class.
        final XStream xs = new XStream(new DomDriver());
        xs.addPermission(NoTypePermission.NONE);
        xs.addPermission(NullPermission.NULL);
        xs.addPermission(PrimitiveTypePermission.PRIMITIVES);
        xs.allowTypeHierarchy(Collection.class);
        xs.allowTypes(new Class[]{HouseRule.class, HouseRulePart.class});
        xs.alias("houserules", List.class);
        xs.alias("houserule", HouseRule.class);
        xs.alias("part", HouseRulePart.class);

        String fname = CONFIG_DIR_LOCATION + DIR_SEPARATOR + DEFAULT_HOUSE_RULES_FILENAME;
        InputStream f = SwitchingRulesCache.class.getClassLoader().getResourceAsStream(fname);
        List<HouseRule> defaultHouseRules = (List<HouseRule>) xs.fromXML(f);

        for (HouseRule rule : defaultHouseRules) {
            // Stored under HOUSE with the security type as second key part and null as third;
            // getHouseRule passes its type and id in those same positions.
            cache.put(MapRulesCache.CacheGroupPrefix.HOUSE, rule.getSecurityType(), null, rule);
        }

        f.close();
    }

    /**
     * Fetches the default with XStream from a XML file. Useful in the case that
     * the RuleDataSource is unavailable or is inaccessible.
     */
    @SuppressWarnings("unchecked")
    private void getDefaultOverrideRules(MapRulesCache cache) throws IOException {
        final XStream xs = new XStream(new DomDriver());
        xs.addPermission(NoTypePermission.NONE);
        xs.addPermission(NullPermission.NULL);
        xs.addPermission(PrimitiveTypePermission.PRIMITIVES);
        xs.allowTypeHierarchy(Collection.class);
        xs.allowTypes(new Class[]{OverrideRule.class, OverridePart.class});
        xs.alias("overrides", List.class);
        xs.alias("override", OverrideRule.class);
        xs.alias("part", OverridePart.class);

        InputStream f = SwitchingRulesCache.class.getClassLoader().getResourceAsStream(CONFIG_DIR_LOCATION + DIR_SEPARATOR + DEFAULT_OVERRIDE_RULES_FILENAME);
        List<OverrideRule> defaultOverrideRules = (List<OverrideRule>) xs.fromXML(f);

        for (OverrideRule rule : defaultOverrideRules) {
            // Stored with a null second part and the CUSIP third, the positions getOverrideRule
            // uses, so a lookup by CUSIP alone finds it.
            cache.put(MapRulesCache.CacheGroupPrefix.OVERRIDE, null, rule.getCusip(), rule);
        }

        f.close();
    }

    /**
     * Fetches the default with XStream from a XML file. Useful in the case that
     * the RuleDataSource is unavailable or is inaccessible.
     */
    @SuppressWarnings("unchecked")
    private void getDefaultMarginsProcessingRules(MapRulesCache cache) throws IOException {
        final XStream xs = new XStream(new DomDriver());
        xs.addPermission(NoTypePermission.NONE);
        xs.addPermission(NullPermission.NULL);
        xs.addPermission(PrimitiveTypePermission.PRIMITIVES);
        xs.allowTypeHierarchy(Collection.class);
        xs.allowTypes(new Class[]{MarginsProcessingRule.class});
        xs.alias("marginsprocessing", List.class);
        // The alias rule is also registered by the SRO and futures loaders, each on its own
        // XStream, so the same element name maps to a different class in each file.
        xs.alias("rule", MarginsProcessingRule.class);

        InputStream f = SwitchingRulesCache.class.getClassLoader().getResourceAsStream(CONFIG_DIR_LOCATION + DIR_SEPARATOR + DEFAULT_MARGINSPROCESSING_RULES_FILENAME);
        List<MarginsProcessingRule> defaultMarginsProcessingRules = (List<MarginsProcessingRule>) xs.fromXML(f);

        for (MarginsProcessingRule rule : defaultMarginsProcessingRules) {
            cache.put(MapRulesCache.CacheGroupPrefix.MARGINSPROCESSING, rule.getType(), null, rule);
        }

        f.close();
    }

    /**
     * Fetches the default with XStream from a XML file. Useful in the case that
     * the RuleDataSource is unavailable or is inaccessible.
     */
    @SuppressWarnings("unchecked")
    private void getDefaultSRORules(MapRulesCache cache) throws IOException {
        final XStream xs = new XStream(new DomDriver());
        xs.addPermission(NoTypePermission.NONE);
        xs.addPermission(NullPermission.NULL);
        xs.addPermission(PrimitiveTypePermission.PRIMITIVES);
        xs.allowTypeHierarchy(Collection.class);
        xs.allowTypes(new Class[]{SRORule.class});
        xs.alias("srorules", List.class);
        xs.alias("rule", SRORule.class);

        String fname = CONFIG_DIR_LOCATION + DIR_SEPARATOR + DEFAULT_SRO_RULES_FILENAME;
        InputStream f = SwitchingRulesCache.class.getClassLoader().getResourceAsStream(fname);
        List<SRORule> defaultSRORules = (List<SRORule>) xs.fromXML(f);

        for (SRORule rule : defaultSRORules) {
            // Every default SRO rule is forced to non-currency here, whatever the XML sets, then
            // stored by type with a null id, matching getSRORule's lookup.
            rule.setIsCurrency(false);
            cache.put(MapRulesCache.CacheGroupPrefix.SRO, rule.getType(), null, rule);
        }

        f.close();
    }

    /**
     * Fetches the default with XStream from a XML file. Useful in the case that
     * the RuleDataSource is unavailable or is inaccessible.
     */
    private void getDefaultConcentrations(MapRulesCache cache) throws IOException {
        final XStream xs = new XStream(new DomDriver());
        xs.addPermission(NoTypePermission.NONE);
        xs.addPermission(NullPermission.NULL);
        xs.addPermission(PrimitiveTypePermission.PRIMITIVES);
        xs.allowTypeHierarchy(Collection.class);
        xs.allowTypes(new Class[]{ConcentrationDefaults.class});
        // The file holds a single concentrationDefaults object rather than a list, so there is no
        // List alias and the result is cast directly; Collection types stay allowed for fields
        // inside it.
        xs.alias("concentrationDefaults", ConcentrationDefaults.class);

        InputStream f = SwitchingRulesCache.class.getClassLoader().getResourceAsStream(CONFIG_DIR_LOCATION + DIR_SEPARATOR + DEFAULT_CONCENTRATION_RULES_FILENAME);
        ConcentrationDefaults concentrationDefaults = (ConcentrationDefaults) xs.fromXML(f);

        // getConcentrationDefaults reads exactly this key: DEFAULT, "Concentration", null.
        // getSpecialRule also reads the DEFAULT group for EPR types, told apart by their key
        // parts.
        cache.put(MapRulesCache.CacheGroupPrefix.DEFAULT, "Concentration", null, concentrationDefaults);

        f.close();
    }

    /**
     * Fetches the default PM rule, the one getPMRule falls back to, from a XML file.
     */
    private void getDefaultPMRule(MapRulesCache cache) throws IOException {
        final XStream xs = new XStream(new DomDriver());
        xs.addPermission(NoTypePermission.NONE);
        xs.addPermission(NullPermission.NULL);
        xs.addPermission(PrimitiveTypePermission.PRIMITIVES);
        // No Collection permission here; double[] is allowed instead so arrays of that type inside
        // the pmRule element can be read.
        xs.allowTypes(new Class[]{PMRule.class, double[].class});
        xs.alias("pmRule", PMRule.class);

        InputStream f = SwitchingRulesCache.class.getClassLoader().getResourceAsStream(CONFIG_DIR_LOCATION + DIR_SEPARATOR + DEFAULT_PM_RULE_FILENAME);
        // Stored with both key parts null, the entry getPMRule falls back to when no rule exists
        // for a symbol.
        cache.put(MapRulesCache.CacheGroupPrefix.PMRULE, null, null, (PMRule) xs.fromXML(f));

        f.close();
    }

    /**
     * Fetches the default futures rules, keyed by root symbol as getFuturesRule reads them, from a XML file.
     */
    @SuppressWarnings("unchecked")
    private void getDefaultFuturesRules(MapRulesCache cache) throws IOException {
        final XStream xs = new XStream(new DomDriver());
        xs.addPermission(NoTypePermission.NONE);
        xs.addPermission(NullPermission.NULL);
        xs.addPermission(PrimitiveTypePermission.PRIMITIVES);
        xs.allowTypeHierarchy(Collection.class);
        xs.allowTypes(new Class[]{FuturesRule.class});
        xs.alias("futuresrules", List.class);
        xs.alias("rule", FuturesRule.class);

        InputStream f = SwitchingRulesCache.class.getClassLoader().getResourceAsStream(CONFIG_DIR_LOCATION + DIR_SEPARATOR + DEFAULT_FUTURES_RULES_FILENAME);
        List<FuturesRule> defaultFuturesRules = (List<FuturesRule>) xs.fromXML(f);

        for (FuturesRule rule : defaultFuturesRules) {
            // Keyed by symbol in the third position with a null second, the same positions
            // getFuturesRule passes.
            cache.put(MapRulesCache.CacheGroupPrefix.FUTURES, null, rule.getSymbol(), rule);
        }

        f.close();
    }

    /**
     * Initializes the RuleDataSource generator if one exists in the user's
     * environment.
     */
    private void initRuleDataSource() {
        // Look to see if a proper RuleDataSource exists.  If YES, tell set the property "margins.rulesengine.configfilename" with the full path.
        final String propFile = SanitizationUtil.sanitizePath(System.getProperty("margins.rulesengine.configfilename"));

        // The property value passes through SanitizationUtil.sanitizePath first; when the result
        // is null only defaults are used. Both Spring's ClassPathResource and fetchXML resolve the
        // path against the classpath.
        if (propFile != null) {
            try {
                // Spring is tried first; only ClassNotFoundException, thrown by Class.forName when
                // Spring classes are absent, switches to the XStream reader with the same path.
                // Any other exception from either path reaches the outer catch and leaves
                // ruleDataSource null.
                try {
                    // ASSUME that the Spring Framework is accessible in this classpath.
                    ruleDataSource = instantiateRuleDataSourceBean(propFile);
                    log.info("Instantiated RuleDataSource : " + ruleDataSource.getClass().getName() + " using Spring API.");
                } catch (ClassNotFoundException e) {
                    // This is okay, Spring may not be installed
                    // Spring has not been found in the classpath
                    log.error("The Spring Framework (Core/Beans) was not found on your CLASSPATH.", e);

                    // Use XStream to fetch the data source.
                    ruleDataSource = fetchXML(propFile);
                    // When the beans file lists no bean, fetchXML returns null and this getClass
                    // call throws NullPointerException, which the outer catch reports as a config
                    // error; ruleDataSource stays null.
                    log.info("Instantiated RuleDataSource : " + ruleDataSource.getClass().getName() + " using XStream.");
                }
            } catch (Exception e) {
                final String message = "[ERROR] Can't get correct config xml file for accessing Rule Data Source, will use default values.";
                System.err.println(message);
                log.error(message, e);
            }
        } else {
            final String message = "[Info] No config xml file set for accessing Rule Data Source, will use default values.";
            System.out.println(message);
            log.info(message);
        }

        // init is called only when a source was built.
        if (ruleDataSource != null) {
            // Now that the RDS has been loaded, send it a reference to this object.
            ruleDataSource.init(this);
        }
    }

    /**
     * Retrieves a SpringBean from an XML file.
     */
    @SuppressWarnings("unchecked")
    private RuleDataSource fetchXML(String fileName) throws Exception {
        // SpringDomDriver parses this config with external entities, external DTDs, XInclude and
        // entity expansion turned off. The aliases read a layout of beans, bean elements with id
        // and class attributes, and property children with name and value attributes; class maps
        // to the clazz field because class is a Java keyword, and the implicit collection lets
        // property elements sit directly under bean with no wrapper.
        final XStream xs = new XStream(new SpringDomDriver());
        xs.addPermission(NoTypePermission.NONE);
        xs.addPermission(NullPermission.NULL);
        xs.addPermission(PrimitiveTypePermission.PRIMITIVES);
        xs.allowTypeHierarchy(Collection.class);
        xs.allowTypes(new Class[]{Bean.class, Property.class});
        xs.alias("beans", List.class);
        xs.alias("bean", Bean.class);
        xs.useAttributeFor(Bean.class, "id");
        xs.useAttributeFor(Bean.class, "clazz");
        xs.aliasField("class", Bean.class, "clazz");
        xs.aliasAttribute("clazz", "class");
        xs.addImplicitCollection(Bean.class, "properties");
        xs.alias("property", Property.class);
        xs.useAttributeFor(Property.class, "name");
        xs.useAttributeFor(Property.class, "value");

        InputStream f = null;
        RuleDataSource result = null;
        try {
            // Resolved through the class loader, so fileName is a classpath path; a missing
            // resource gives null and becomes an IOException, which initRuleDataSource catches.
            f = SwitchingRulesCache.class.getClassLoader().getResourceAsStream(fileName);
            if (f == null) {
                throw new IOException("Can't find configuation file " + fileName);
            }
            final List<Bean> springBeans = (List<Bean>) xs.fromXML(f);
            Bean bean;
            // Only the first bean in the file is used.
            Iterator it = springBeans.iterator();
            // An empty list skips this block and the method returns null.
            if (it.hasNext()) {
                bean = (Bean) it.next();
                // Create an instance of the RDS object.
                final Class classType = Class.forName(bean.clazz);
                // The named class must be a RuleDataSource with a public no-argument constructor;
                // otherwise reflection or the cast throws out of fetchXML.
                result = (RuleDataSource) classType.getConstructor().newInstance();
                // A bean with no property elements leaves the implicit collection null.
                for (final Property property : bean.properties == null ? Collections.<Property>emptyList() : bean.properties) {
                    try {
                        // getDeclaredField finds only fields declared by that class itself, not
                        // inherited ones; an unknown name is logged and skipped.
                        final Field field = classType.getDeclaredField(property.name);
                        if (field != null) {
                            field.setAccessible(true);
                            final String value = property.value;
                            final Class fieldType = field.getType();
                            // Text values are converted by field type: value "30" on an int field
                            // sets 30, and on a boolean field anything but "true" in any case sets
                            // false. A malformed number throws NumberFormatException, a kind of
                            // IllegalArgumentException, so that property is logged and skipped.
                            if (fieldType == String.class) {
                                field.set(result, value);
                            } else if (fieldType == boolean.class) {
                                field.set(result, Boolean.parseBoolean(value));
                            } else if (fieldType == int.class) {
                                field.set(result, Integer.parseInt(value));
                            } else if (fieldType == long.class) {
                                field.set(result, Long.parseLong(value));
                            } else if (fieldType == double.class) {
                                field.set(result, Double.parseDouble(value));
                            } else if (fieldType == float.class) {
                                field.set(result, Float.parseFloat(value));
                            } else {
                                // Other types need a public static valueOf(String), as wrapper
                                // classes and enums have; a type without one throws
                                // NoSuchMethodException, which none of the catches below handle,
                                // so it leaves fetchXML.
                                field.set(result, fieldType.getMethod("valueOf", String.class).invoke(null, value));
                            }
                            field.setAccessible(false);
                        }
                    } catch (NoSuchFieldException nsfe) {
                        log.info("XML Rule Fetching - No Such Field " + nsfe.getMessage());
                    } catch (IllegalArgumentException iae) {
                        log.info("XML Rule Fetching - Illegal Argument " + iae.getMessage());
                    } catch (SecurityException se) {
                        log.info("XML Rule Fetching - Security Exception " + se.getMessage());
                    } catch (IllegalAccessException iae) {
                        log.info("XML Rule Fetching - Illegal Access Exception " + iae.getMessage());
                    }
                }
            }
        } finally {
            // Closes the stream whether parsing succeeded or threw; a failed close is only logged.
            if (f != null) {
                try {
                    f.close();
                } catch (Exception e) {
                    log.info("Unable to close input stream file " + e.getMessage());
                }
            }
        }
        return result;
    }

    /**
     * Instantiates the "ruleDataSource" bean through the Spring API, loaded reflectively.
     */
    private RuleDataSource instantiateRuleDataSourceBean(String fileName) throws Exception {
        // Spring is reached only by reflection, so this class compiles and loads without it;
        // Class.forName throws ClassNotFoundException when it is missing, the signal
        // initRuleDataSource uses to fall back. The config must define a bean named
        // ruleDataSource, fetched from an XmlBeanFactory over a ClassPathResource for fileName;
        // exceptions from getBean arrive wrapped by invoke.
        Object resource = Class.forName("org.springframework.core.io.ClassPathResource").getConstructor(String.class)
                .newInstance(fileName);
        Class<?> factoryClass = Class.forName("org.springframework.beans.factory.xml.XmlBeanFactory");
        Object factory = factoryClass.getConstructor(Class.forName("org.springframework.core.io.Resource"))
                .newInstance(resource);
        return (RuleDataSource) factoryClass.getMethod("getBean", String.class).invoke(factory, "ruleDataSource");
    }

    /**
     * XStream fills these by field name, so the names must match the strings given to
     * useAttributeFor, aliasField and addImplicitCollection in fetchXML.
     */
    private static class Bean {
        @SuppressWarnings("unused")
        private String id;
        /**
         * Fully qualified class name from the class attribute, passed to Class.forName.
         */
        private String clazz;

        private List<Property> properties;
    }

    private static class Property {
        /**
         * Must name a field declared by the bean class; fetchXML converts value to that field's
         * type.
         */
        String name;
        String value;
    }

    private static class SpringDomDriver extends DomDriver {
        @Override
        protected DocumentBuilderFactory createDocumentBuilderFactory() {
            final DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

            // Holds the feature being set so the log names the one that failed; a failure skips
            // the settings after it, yet the factory is still returned.
            String FEATURE = null;
            try {
                // Disable external general entities
                FEATURE = "http://xml.org/sax/features/external-general-entities";
                dbf.setFeature(FEATURE, false);

                // Disable external parameter entities
                FEATURE = "http://xml.org/sax/features/external-parameter-entities";
                dbf.setFeature(FEATURE, false);

                // Disable external DTDs as well
                FEATURE = "http://apache.org/xml/features/nonvalidating/load-external-dtd";
                dbf.setFeature(FEATURE, false);

                dbf.setXIncludeAware(false);
                dbf.setExpandEntityReferences(false);

            } catch (ParserConfigurationException e) {
                // This should catch a failed setFeature feature
                log.info("ParserConfigurationException was thrown. The feature '" + FEATURE
                        + "' is probably not supported by your XML processor.");
            }

            return dbf;
        }
    }

    /**
     * Tells the RuleDataSource to start reloading everything from the data
     * source. Once that is completed the "swapCache" method is called.
     */
    public synchronized void update() {
        // Swaps only when a source exists and its update returns true; a false return leaves the
        // active cache untouched. With CACHE1 active, whatever went into cache2, the cache
        // getCacheToUpdate returned, becomes active, then copyCache copies cache2 into cache1 so
        // the next refresh starts from current rules. Synchronized so two updates cannot
        // interleave their swaps and copies.
        if (ruleDataSource != null && ruleDataSource.update(this)) {
            log.info("Swaping of Rules Cache Started at : " + MarginsError.getCurrentDateTimeString());
            swapCache();
            copyCache();
            log.info("Swaping of Rules Cache Completed at : " + MarginsError.getCurrentDateTimeString());
        }
    }

    /**
     * Called by the System to stop the updating.
     */
    public void stop() {
        // Without a data source there is nothing to stop.
        if (ruleDataSource != null) {
            ruleDataSource.stop();
        }
    }

    /**
     * Swaps one cache with another.
     */
    private void swapCache() {
        // Only flips the flag; the caches are not touched, so lookups move to the other one on
        // their next getCache call.
        if (activeCache.equals(Caches.CACHE1)) {
            activeCache = Caches.CACHE2;
        } else {
            activeCache = Caches.CACHE1;
        }
    }

    private void copyCache() {
        // Direction depends on activeCache: the inactive cache's copy method receives the active
        // one.
        getCacheToUpdate().copy(getCache());
    }

    /**
     * Returns the cache that is not currently being used by the system.
     */
    public MapRulesCache getCacheToUpdate() {
        // Being public, it gives code holding this object, such as the data source passed to init
        // and update, access to the inactive cache; it always returns the opposite of getCache.
        return activeCache != Caches.CACHE1 ? cache1 : cache2;
    }

    /**
     * Returns the cache that is currently being used by the system.
     */
    private MapRulesCache getCache() {
        // Called on every lookup, so each call sees whichever cache activeCache names at that
        // moment; two lookups in one request may straddle a swap.
        return activeCache == Caches.CACHE1 ? cache1 : cache2;
    }

    @Override
    public ConcentrationDefaults getConcentrationDefaults() {
        // Reads the single concentration entry stored by getDefaultConcentrations.
        return (ConcentrationDefaults) getCache().get(MapRulesCache.CacheGroupPrefix.DEFAULT, "Concentration", null);
    }

    @Override
    public HouseRule getHouseRule(HouseRule.SecurityType type, String id) {
        return (HouseRule) getCache().get(MapRulesCache.CacheGroupPrefix.HOUSE, type, id);
    }

    @Override
    public MarginsProcessingRule getMarginsProcessingRule(MarginsProcessingRule.MarginsProcessingRuleType type, String id) {
        return (MarginsProcessingRule) getCache().get(MapRulesCache.CacheGroupPrefix.MARGINSPROCESSING, type, id);
    }

    @Override
    public OverrideRule getOverrideRule(String cusip) {
        return (OverrideRule) getCache().get(MapRulesCache.CacheGroupPrefix.OVERRIDE, null, cusip);
    }

    @Override
    public SRORule getSRORule(SRORule.SRORuleType type) {
        return (SRORule) getCache().get(MapRulesCache.CacheGroupPrefix.SRO, type, null);
    }

    @Override
    public SpecialRule getSpecialRule(SpecialRule.SpecialRuleType type, String id, String cusip) {
        MapRulesCache.CacheGroupPrefix prefix = null;
        // The rule type chooses only the group and is not part of the key, so ACCT and ACCT_CUSIP
        // with the same id and cusip reach the same entry. CUSIP shares the ACCOUNT group, EPR
        // types use DEFAULT, an unlisted type leaves prefix null for get, and a null type throws
        // NullPointerException at the switch.
        switch (type) {
            case CUSIP:
            case ACCT:
            case ACCT_CUSIP:
                prefix = MapRulesCache.CacheGroupPrefix.ACCOUNT;
                break;
            case BRANCH:
            case BRANCH_CUSIP:
                prefix = MapRulesCache.CacheGroupPrefix.BRANCH;
                break;
            case FIRM:
            case FIRM_CUSIP:
                prefix = MapRulesCache.CacheGroupPrefix.FIRM;
                break;
            case EPR_ACCT:
            case EPR_ACCT_CUSIP:
            case EPR_CUSIP:
                prefix = MapRulesCache.CacheGroupPrefix.DEFAULT;
                break;
            default:
                break;
        }
        return (SpecialRule) getCache().get(prefix, id, cusip);
    }

    @Override
    public PMRule getPMRule(String id, boolean isUnderlyingSymbol) {
        // Search by underlying symbol to be sure we find the rule
        CacheableRule pmRule = getCache().get(MapRulesCache.CacheGroupPrefix.PMRULE, null, id);

        // If rule isn't found, get the default
        if (pmRule == null && isUnderlyingSymbol) {
            // The fallback returns the default, stored with both key parts null, only when the
            // symbol lookup misses, isUnderlyingSymbol is true and id is non-empty: a missing
            // "XYZ" gets the default with true and null with false, and "" gets null. A null id
            // makes the first lookup the same call as the fallback.
            if (id != null && !"".equals(id)) {
                pmRule = getCache().get(MapRulesCache.CacheGroupPrefix.PMRULE, null, null);
            }
        }
        return (PMRule) pmRule;
    }

    @Override
    public PMSpecialRule getPMSpecialRule(PMSpecialRule.PMSpecialRuleType pmtype, SpecialRule.SpecialRuleType type, String id, String cusip) {
        MapRulesCache.CacheGroupPrefix prefix = null;

        switch (pmtype) {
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
        // The second key part joins the special-rule type's string form and id: with the default
        // enum toString, type ACCT and id "123" give "ACCT123", and a null id gives "ACCTnull". An
        // unlisted pmtype leaves prefix null.
        return (PMSpecialRule) getCache().get(prefix, type.toString() + id, cusip);
    }

    @Override
    public FuturesRule getFuturesRule(String symbol) {
        return (FuturesRule) getCache().get(MapRulesCache.CacheGroupPrefix.FUTURES, null, symbol);
    }

    @Override
    public FuturesSpecialRule getFuturesSpecialRule(FuturesSpecialRule.FuturesSpecialRuleType futuresType, SpecialRule.SpecialRuleType type, String id, String symbol) {
        MapRulesCache.CacheGroupPrefix prefix = null;
        switch (futuresType) {
            case REGULAR:
                prefix = MapRulesCache.CacheGroupPrefix.FUTURES_REGULAR;
                break;
            case REGULAR_OPTION:
                prefix = MapRulesCache.CacheGroupPrefix.FUTURES_REGULAR_OPTION;
                break;
            case IRA:
                prefix = MapRulesCache.CacheGroupPrefix.FUTURES_IRA;
                break;
            case IRA_OPTION:
                prefix = MapRulesCache.CacheGroupPrefix.FUTURES_IRA_OPTION;
                break;
            case INTRADAY:
                prefix = MapRulesCache.CacheGroupPrefix.FUTURES_INTRADAY;
                break;
            default:
                break;
        }
        // Keyed like getPMSpecialRule, type string plus id, with the symbol third; each listed
        // FuturesSpecialRuleType maps to its own futures group.
        return (FuturesSpecialRule) getCache().get(prefix, type.toString() + id, symbol);
    }
}
