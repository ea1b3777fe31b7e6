/*
 * Collection of Long values with primitive long overloads for membership, adding, iteration and
 * array export.
 */
package com.mivirel.jasom.margins.service.calculator.math;

import java.util.Collection;

public interface LongCollection extends Collection<Long> {

    LongIterator longIterator();

    boolean contains(long k);

    boolean add(long k);

    long[] toLongArray();
}
