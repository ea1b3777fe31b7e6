package com.mivirel.jasom.margins.service.calculator.math;

/**
 * Tells a hashed container how to find values by their keys.
 */
public abstract class Indexer<K, V> {

    public abstract K getObjectKey(V value);

    public abstract int hashCodeByKey(K key);

    public abstract boolean matchesByKey(K key, V value);

    public abstract int hashCodeByValue(V value);

    public abstract boolean matchesByValue(V new_value, V old_value);
}
