/*
 * Keeps one process-wide rules cache behind an eagerly created singleton. Building the singleton
 * first logs the main manifest attributes found next to this class, then installs a
 * SwitchingRulesCache. setCache later replaces the cache, ignoring null and stopping the old cache
 * when it is a SwitchingRulesCache.
 */
package com.mivirel.jasom.margins.service.rate.caching;

import java.io.InputStream;
import java.net.URL;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import util.common.appsecurity.SanitizationUtil;

public class RulesCacheManager {
	private static final Log LOG = LogFactory.getLog(RulesCacheManager.class);

	private static final RulesCacheManager instance = new RulesCacheManager();

	private RulesCache cache;

	private RulesCacheManager() {
		// Load the manifest.
		getVersion();
		setCache(new SwitchingRulesCache());
	}

	public static RulesCacheManager getInstance() {
		return instance;
	}

	public void setCache(RulesCache newCache) {
		if (newCache != null) {
			// During construction the field is still null, so instanceof fails and nothing is
			// stopped.
			if (this.cache instanceof SwitchingRulesCache)
				((SwitchingRulesCache) this.cache).stop();

			this.cache = newCache;
		}
	}

	public RulesCache getCache() {
		return cache;
	}

	/* ****************************
	 * PRIVATE AREA
	 *****************************/

	/**
	 * Logs the main attributes of the library manifest.
	 */
	private void getVersion() {
		// Prefix of the logged manifest attributes or warning.
		final String className = getClass().getName();
		// Resource name of this class, such as a/b/C.class, used to locate its jar or directory.
		final String classFileName = className.replace('.', '/') + ".class";
		String msg = "Margin Library Manifest $ ";
		try {
			final ClassLoader cl = getClass().getClassLoader();
			final URL classPath = cl.getResource(classFileName);
			if (classPath == null) {
				LOG.warn(msg + "(no manifest)");
				return;
			}

			// Replaces the class path inside the URL with META-INF/MANIFEST.MF, so a jar URL
			// points at that jar's own manifest.
			final URL manifestPath = new URL(classPath, classPath.getProtocol()
					+ ":"
					+ classPath.getPath().replace(classFileName,
							"META-INF/MANIFEST.MF"));

			final InputStream is = manifestPath.openStream();
			final Manifest mf = new Manifest(is);
			final Attributes attrs = mf.getMainAttributes();

			for (final Map.Entry<Object, Object> attr : attrs.entrySet()) {
				msg += attr.getKey() + " : " + attr.getValue() + " $ ";
			}

			LOG.info(SanitizationUtil.sanitizeCRLF(msg));
			is.close();
		} catch (final Exception ex) {
			// Any failure, including a missing manifest file, only logs a warning, and
			// construction continues.
			LOG.warn(SanitizationUtil.sanitizeCRLF(msg + ex.toString()));
		}
	}
}
