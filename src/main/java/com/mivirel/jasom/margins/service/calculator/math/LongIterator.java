/*
 * Iterator over Long values that can also return each element as a primitive long.
 */
package com.mivirel.jasom.margins.service.calculator.math;

import java.util.Iterator;

public interface LongIterator extends Iterator<Long> {

    long nextLong();
}
