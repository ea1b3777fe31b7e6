/*
 * Set of Long values that adds removal by a primitive long to the long collection operations.
 */
package com.mivirel.jasom.margins.service.calculator.math;

import java.util.Set;

public interface LongSet extends LongCollection, Set<Long> {

    boolean remove(long k);
}
