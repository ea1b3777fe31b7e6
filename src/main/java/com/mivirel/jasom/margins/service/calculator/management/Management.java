package com.mivirel.jasom.margins.service.calculator.management;

import java.lang.management.ManagementFactory;
import javax.management.ObjectName;
import javax.management.StandardMBean;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Registers beans in the platform MBean server.
 */
public final class Management {

    private static final Log log = LogFactory.getLog(Management.class);

    private Management() {}

    /**
     * Registers mbean under objectName. A null interface means the standard convention (the
     * class's own &lt;Name&gt;MBean interface). Never throws: it runs in static initializers, so a
     * failure is only logged.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void registerMBean(Object mbean, Class<?> mbeanInterface, String objectName) {
        try {
            final Object bean = mbeanInterface == null ? mbean : new StandardMBean(mbean, (Class) mbeanInterface);
            ManagementFactory.getPlatformMBeanServer().registerMBean(bean, new ObjectName(objectName));
        } catch (Exception e) {
            log.error("Cannot register MBean " + objectName, e);
        }
    }
}
