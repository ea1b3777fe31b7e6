package com.mivirel.jasom.margins.service.calculator.math;

/**
 * The <code>NumberKeyIndexer</code> optimized for the case when each value can return its unique
 * key as a <code>number</code>.
 */
public abstract class NumberKeyIndexer<V> extends Indexer<Long, V> {

    private static int hash(long key) {
        // Folds the high and low 32 bits, the same way Long.hashCode does. Key lookups and value
        // lookups therefore land in the same bucket.
        return (int)(key ^ (key >>> 32));
    }

    protected NumberKeyIndexer() {}

    /**
     * See {@link Indexer#hashCodeByValue}
     */
    public int hashCodeByValue(final V value) {
        return hash(getNumberKey(value));
    }

    /**
     * See {@link Indexer#matchesByValue}
     */
    public boolean matchesByValue(final V new_value, final V old_value) {
        // Compares primitive keys, so no boxing is needed.
        return getNumberKey(new_value) == getNumberKey(old_value);
    }

    /**
     * See {@link Indexer#getObjectKey(Object)}
     */
    public Long getObjectKey(final V value) {
        return Long.valueOf(getNumberKey(value));
    }

    /**
     * See {@link Indexer#hashCodeByKey(Object)}
     */
    public int hashCodeByKey(final Long key) {
        return hash(key.longValue());
    }

    /**
     * See {@link Indexer#matchesByKey(Object, Object)}
     */
    public boolean matchesByKey(final Long key, final V value) {
        return key.longValue() == getNumberKey(value);
    }

    /**
     * Returns key of a value as a <code>number</code>.
     *
     * @see #getObjectKey(Object)
     */
    public abstract long getNumberKey(V value);

    /**
     * See {@link Indexer#hashCodeByKey(Object)}
     */
    public int hashCodeByKey(final long key) {
        // Primitive overload of hashCodeByKey; it lets callers avoid boxing a Long.
        return hash(key);
    }

    /**
     * See {@link Indexer#matchesByKey(Object, Object)}
     */
    public boolean matchesByKey(final long key, final V value) {
        return key == getNumberKey(value);
    }
}
