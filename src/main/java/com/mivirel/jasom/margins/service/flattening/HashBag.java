/*
 * Insertion-ordered map from a key to a running double quantity. add accumulates amounts, remove
 * adds the negated amount, and getTotalCount sums every non-null value.
 */
package com.mivirel.jasom.margins.service.flattening;

import com.mivirel.jasom.margins.service.calculator.DoubleMath;

import java.util.LinkedHashMap;
import java.util.Map;

public class HashBag<K> extends LinkedHashMap<K, Double> {

	private static final long serialVersionUID = 1L;

	public HashBag() {
		super();
	}

	public HashBag(int initialCapacity) {
		super(initialCapacity);
	}

	public void add(K key, double quantity) {
		Double value = this.get(key);
		// A missing key starts at the given quantity; otherwise DoubleMath.add combines old and
		// new. Entries are never dropped, so a quantity can reach zero or go negative and the key
		// stays.
		put(key, (value == null) ? quantity : DoubleMath.add(value, quantity));

	}

	public void remove(K key, double quantity) {
		this.add(key, -quantity);
	}

	public void compareAndReplace(K key, double quantity, boolean isMax) {
		Double value = this.get(key);
		put(key, (value == null) ? quantity : (isMax ? Math.max(value, quantity) : Math.min(value, quantity)));
	}
	
	public double getTotalCount() {
		double result = 0;
		for (Double v : this.values()) {
			if (v != null) {
				result = DoubleMath.add(result, v);
			}
		}
		
		return result;
	}

	
	public void addAll( HashBag<K> newBag) {
		for ( Map.Entry<K, Double> entry : newBag.entrySet() ) {
			this.add( entry.getKey(), entry.getValue());
		}
	}
	

}
