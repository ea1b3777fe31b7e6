package com.mivirel.jasom.margins.service.calculator.math;

/**
 * MBean interface of the option pricing models for run-time management.
 */
public interface OptionsModelMBean {

    /**
     * Returns size of cache. If the cache size is zero, then no cache is used and this
     * method returns zero.
     *
     * @return size of cache
     */
    int getSize();

    /**
     * Returns cumulative number of cache hits. If the cache size is zero, then this
     * method returns zero.
     *
     * @return cumulative number of cache hits
     */
    long getHit();

    /**
     * Returns cumulative number of cache misses. If the cache size is zero, then this
     * method returns zero.
     *
     * @return cumulative number of cache misses
     */
    long getMiss();
}
