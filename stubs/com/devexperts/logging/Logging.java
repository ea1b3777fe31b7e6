/*
 * Stand-in for the outside logging class com.devexperts.logging.Logging, which no reachable
 * registry serves. Only the members this project calls; it hands each message on to commons-logging.
 */
package com.devexperts.logging;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Logging {

    private final Log log;

    private Logging(Log log) {
        this.log = log;
    }

    public static Logging getLogging(Class<?> clazz) {
        return new Logging(LogFactory.getLog(clazz));
    }

    public void error(Object message) {
        log.error(message);
    }

    public void info(Object message) {
        log.info(message);
    }
}
