/*
 * Marks rule objects as serializable and publicly cloneable.
 */
package com.mivirel.jasom.margins.service.rate.caching;

import java.io.Serializable;

public interface CacheableRule extends Cloneable, Serializable {

	public Object clone() throws CloneNotSupportedException;

}
