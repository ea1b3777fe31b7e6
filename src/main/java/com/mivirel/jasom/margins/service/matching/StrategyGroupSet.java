/*
 * Holds strategies grouped by underlying cusip in a list multimap, while also presenting them as a
 * Set. add merges a strategy into an equal one already held for the same underlying, by growing
 * that one's quantity and zeroing the newcomer. A strategy with no underlying is split and its
 * pieces are added one by one. Iteration walks cusips in sorted order and each cusip's list in
 * insertion order.
 */
package com.mivirel.jasom.margins.service.matching;

import com.mivirel.jasom.margins.service.domain.Security;
import com.mivirel.jasom.margins.service.domain.Strategy;
import com.mivirel.jasom.margins.service.matching.strategy.Naked;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ForwardingMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.TreeSet;

public class StrategyGroupSet extends ForwardingMultimap<String, Strategy> implements Set<Strategy>{

	/**
	 * Starts sized for two keys with one value each. ArrayListMultimap keeps each cusip's values
	 * in an ordered list that allows duplicates, which the List casts in getByCusip and
	 * removeByCusip depend on.
	 */
	private final Multimap<String, Strategy> map = ArrayListMultimap.create(2, 1);
	
	protected Multimap<String, Strategy> delegate() {
		return map;
	}

	public boolean add(Strategy o) {
		String cusip = getUnderlyingCusip(o);
		if( cusip != null ) {
			Strategy sameStrategy = o.findSameStrategy(getByCusip( cusip ));
			if( sameStrategy != null ) {
				// The existing strategy grows by the rounded total underlying units of o, and o is
				// set to zero quantity instead of being stored.
				sameStrategy.increaseStrategyQuantity(StrategyList.round(o.getTotalUnderlyingUnit()));
				o.setQuantity(0);
			}
			else {
				put(cusip, o);
			}
		}
		else {
			// A strategy without an underlying must be a Naked, or the cast throws; each split
			// piece goes back through add, so it can merge or be stored under its own cusip.
			addAll( ((Naked) o).splitStrategy() );
		}	
		// Returns true even when o was merged and nothing new was stored, so callers cannot tell a
		// merge from an insertion.
		return true;
	}
	public boolean addAll(Collection<? extends Strategy> c) {
		for( Strategy o : c ) {
			add( o );
		}
		return true;
	}
	
	public boolean contains(Object o) {
		String cusip;
		// Objects that are not strategies, or that have no underlying, are reported as absent.
		return ((cusip = getUnderlyingCusip( o )) != null)? containsEntry(cusip, o) : false;
	}
	public boolean containsAll(Collection<?> c) {
		for( Object o: c ) {
			if( !contains(o)) {
				return false;
			}
		}
		return true;
	}

	public Iterator<Strategy> iterator() {
		return new StrategyIterator();
	}
	public boolean remove(Object o) {
		String cusip;
		return ((cusip = getUnderlyingCusip( o )) != null)? remove(cusip, o) : false;
	}

	public boolean removeAll(Collection<?> c) {
		boolean result = false;
		for(Object o: c) {
			result |= remove(o);
		}
		return result;
	}

	public boolean retainAll(Collection<?> c) {
		// Works through the multimap's values view, so entries are removed directly from the
		// backing lists.
		return values().retainAll(c);
	}

	public Object[] toArray() {
		return Lists.newArrayList(iterator()).toArray();
	}

	public <T> T[] toArray(T[] a) {
		return Lists.newArrayList(iterator()).toArray(a);
	}
	
	public void addByCusip(String cusip, List<Strategy> list) {
		putAll( cusip, list );
	}

	public List<Strategy> removeByCusip(String cusip) {
		return (List<Strategy>) removeAll(cusip);
	}

	public List<Strategy> getByCusip(String cusip) {
		return  (List<Strategy>) get(cusip);
	}
	
	public Set<String> getCusips() {
		// Copied into a TreeSet, so callers get sorted cusips and can change the map while
		// iterating over the copy.
		return new TreeSet<String>(keySet());
	}

	private String getUnderlyingCusip(Object o) {
		Security underlyingSecurity;
		return (o instanceof Strategy && ((underlyingSecurity = ((Strategy) o).getComponentStrategy().getUnderlyingSecurity()) != null )) ? underlyingSecurity.getCusip() : null;
	}
	public void removeZeroQuantityStrategy() {
		StrategyFilters.clearZeroQuantity(this);
	}
	private class StrategyIterator implements Iterator<Strategy> {
		Iterator<String> mapiterator;
		Iterator<Strategy> listiterator;

		StrategyIterator() {
			// For an empty map mapiterator stays null, which getNextEntry treats as exhausted.
			if( !map.isEmpty() ) {
				mapiterator = getCusips().iterator();
			}
		}

		private boolean getNextEntry() {
			listiterator = null;
			// Returns true even when a cusip's list is empty, so hasNext keeps looping to the next
			// cusip instead of stopping early.
			if( mapiterator != null && mapiterator.hasNext() ) {
				List<Strategy> list = getByCusip(mapiterator.next());
				if( !list.isEmpty() ) {
					listiterator = list.iterator();
				}
				return true;
			}
			else {
				return false;
			}
		}

		public boolean hasNext() {
			while( listiterator == null || !listiterator.hasNext() )  {
				if( !getNextEntry() ) {
					return false;
				}
			} 
			return true;
		}

		public Strategy next() {
			if( hasNext() ) {
				return listiterator.next();
			}
			else {
				throw new NoSuchElementException();
			}
		}

		public void remove() {
			// Removes the element last returned, through the current list's own iterator; if no
			// list has been reached yet, IllegalStateException is thrown.
			if( listiterator != null ) {
				listiterator.remove();
			}
			else {
				throw new IllegalStateException();
			}
		}
	}	
}
