package com.mivirel.jasom.margins.service.calculator.math;

import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;

/**
 * A type-specific set of longs.
 *
 * <P>
 * This class provides a basic but complete type-specific skeletal
 * implementation of a set.
 *
 * <P>
 * To create a set, it is necessary to implement size, clear, contains,
 * remove and longIterator.
 */

public abstract class AbstractLongSet extends AbstractSet<Long>
		implements LongSet {

	@Override
	public abstract int size();

	@Override
	public abstract void clear();

	@Override
	public abstract boolean contains(long k);

	@Override
	public abstract boolean remove(long k);

	@Override
	public abstract LongIterator longIterator();

	/**
	 * {@inheritDoc}
	 *
	 * <P>
	 * This implementation delegates to the type-specific
	 * {@link #contains(long)} method.
	 */
	@Override
	public final boolean containsAll(Collection<?> c) {
		// Uses the primitive iterator so elements are not boxed. An empty argument yields true.
		if (c instanceof LongCollection) {
			final LongCollection lc = (LongCollection) c;
			LongIterator e = lc.longIterator();
			while (e.hasNext())
				if (!contains(e.nextLong()))
					return false;
			return true;
		} else
			return super.containsAll(c);
	}

	/**
	 * {@inheritDoc}
	 *
	 * <P>
	 * This implementation delegates to the type-specific
	 * {@link #add(long)} method.
	 */
	@Override
	public final boolean addAll(Collection<? extends Long> c) {
		// add(long) throws UnsupportedOperationException unless a subclass overrides it, so a
		// non-empty argument throws here. An empty argument returns false.
		if (c instanceof LongCollection) {
			final LongCollection lc = (LongCollection) c;
			boolean modified = false;
			LongIterator e = lc.longIterator();
			while (e.hasNext())
				if (add(e.nextLong()))
					modified = true;
			return modified;
		} else
			return super.addAll(c);
	}

	/**
	 * {@inheritDoc}
	 *
	 * <P>
	 * This implementation delegates to the type-specific
	 * {@link #remove(long)} method.
	 */
	@Override
	public final boolean removeAll(Collection<?> c) {
		if (c instanceof LongCollection) {
			final LongCollection lc = (LongCollection) c;
			boolean modified = false;
			// Iterates whichever side is smaller. If this set is larger, each argument element is
			// removed by value.
			if (size() > lc.size()) {
				for (final LongIterator i = lc.longIterator(); i.hasNext();)
					modified |= remove(i.nextLong());
			} else {
				// Otherwise this set is scanned and matches are dropped through the iterator,
				// which must support remove.
				for (final LongIterator i = longIterator(); i.hasNext();)
					if (lc.contains(i.nextLong())) {
						i.remove();
						modified = true;
					}

			}
			return modified;
		} else
			return super.removeAll(c);
	}

	/**
	 * {@inheritDoc}
	 *
	 * <P>
	 * This implementation delegates to the type-specific
	 * {@link #contains(long)} method.
	 */
	@Override
	public final boolean retainAll(Collection<?> c) {
		if (c instanceof LongCollection) {
			final LongCollection lc = (LongCollection) c;
			boolean modified = false;
			// Scans this set and drops what the argument lacks through the iterator; an empty
			// argument empties this set.
			LongIterator e = longIterator();
			while (e.hasNext())
				if (!lc.contains(e.nextLong())) {
					e.remove();
					modified = true;
				}
			return modified;
		} else
			return super.retainAll(c);
	}

	/**
	 * {@inheritDoc}
	 *
	 * <p>
	 * This implementation throws an {@link UnsupportedOperationException}.
	 */

	@Override
	public boolean add(long k) {
		throw new UnsupportedOperationException();
	}

	@Override
	public final boolean contains(Object o) {
		// Null and non-Long objects give false, so an Integer 1 never matches the long 1.
		return o instanceof Long && contains(((Long) (o)).longValue());
	}

	@Override
	public final Iterator<Long> iterator() {
		return longIterator();
	}

	@Override
	public final boolean add(Long ok) {
		// A null Long throws NullPointerException on unboxing.
		return add(ok.longValue());
	}

	@Override
	public final boolean remove(Object ok) {
		return ok instanceof Long && remove(((Long) ok).longValue());
	}

	@Override
	public long[] toLongArray() {
		// The array is sized from size() up front, so the iterator must yield exactly size()
		// elements.
		final long[] r = new long[size()];
		int i = 0;
		for (LongIterator e = longIterator(); e.hasNext();)
			r[i++] = e.nextLong();
		return r;
	}

}
