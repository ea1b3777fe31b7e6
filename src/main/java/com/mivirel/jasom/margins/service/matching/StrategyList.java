package com.mivirel.jasom.margins.service.matching;

import com.mivirel.jasom.margins.service.calculator.DoubleMath;
import com.mivirel.jasom.margins.service.domain.Component;
import com.mivirel.jasom.margins.service.domain.ComponentStrategy;
import com.mivirel.jasom.margins.service.domain.Equity;
import com.mivirel.jasom.margins.service.domain.Option;
import com.mivirel.jasom.margins.service.domain.Order;
import com.mivirel.jasom.margins.service.domain.Requirement;
import com.mivirel.jasom.margins.service.domain.Security;
import com.mivirel.jasom.margins.service.domain.Strategy;
import com.mivirel.jasom.margins.service.domain.SubAccount;
import com.mivirel.jasom.margins.service.flattening.HashBag;
import com.mivirel.jasom.margins.service.matching.strategy.AbstractCovered;
import com.mivirel.jasom.margins.service.matching.strategy.AbstractMarried;
import com.mivirel.jasom.margins.service.matching.strategy.AbstractSpread;
import com.mivirel.jasom.margins.service.matching.strategy.ShortStraddle;
import com.mivirel.jasom.margins.service.matching.strategyfactory.AbstractCoveredFactory;
import com.mivirel.jasom.margins.service.matching.strategyfactory.AbstractStrategyFactory;
import com.mivirel.jasom.margins.service.matching.strategyfactory.ShortStraddleFactory;
import com.google.common.base.Function;
import com.google.common.base.Functions;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.Iterators;
import com.google.common.collect.Ordering;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Sorting list of strategies
 */
public class StrategyList {
	/**
	 * Returned by every get*Iterator method whose bucket was never created; hasNext on it is
	 * always false.
	 */
	public static final Iterator<Strategy> EMPTY_ITERATOR = Collections
			.<Strategy> emptyList().iterator();
	/**
	 * Underlying CUSIPs checked in initMatchingLists; when the first option strategy's underlying
	 * is in this list, isVolatilityIndex is set and spread analysis is switched off for the whole
	 * list.
	 */
	private static final List<String> volatilityCusips = Arrays.asList(
			"12497K100", "1248X5106", "1248W0108", "VIX", "VXN", "RVX");
	/**
	 * Order inside one strike key of the long call multimap (see checkLongCallList): first the
	 * type comparator built with false, then spread strike, then the naked/common tiebreak.
	 */
	private static final Ordering<Strategy> CallComparator = Ordering
			.compound(Arrays.asList(
					SortingFormula.getTypeComparator(false),
					SortingFormula.SpreadStrikeComparator,
					SortingFormula.NakedCommonComparator));
	/**
	 * Long put counterpart of CallComparator: the type comparator is built with true and spread
	 * strike is reversed, so within one strike key the order runs the other way.
	 */
	private static final Ordering<Strategy> PutComparator = Ordering.compound(Arrays
			.asList(SortingFormula.getTypeComparator(true),
					SortingFormula.SpreadStrikeComparator.reverse(),
					SortingFormula.NakedCommonComparator));
	/**
	 * Whole-list order for shortCallList: expiration first, then strike, type, spread strike and
	 * other attributes, so iteration groups short calls by expiration.
	 */
	private static final Ordering<Strategy> CallExpirationComparator = Ordering
			.compound(Arrays.asList(SortingFormula.ExpirationComparator,
					SortingFormula.StrikeComparator,
					SortingFormula.getTypeComparator(false),
					SortingFormula.SpreadStrikeComparator,
					SortingFormula.OtherAttributeComparator));
	/**
	 * Order for shortPutList: the same keys as CallExpirationComparator, with strike and spread
	 * strike reversed relative to the call ordering.
	 */
	private static final Ordering<Strategy> PutExpirationComparator = Ordering
			.compound(Arrays
					.asList(SortingFormula.ExpirationComparator,
							SortingFormula.StrikeComparator.reverse(),
							SortingFormula.getTypeComparator(true),
							SortingFormula.SpreadStrikeComparator.reverse(),
							SortingFormula.OtherAttributeComparator));
	/**
	 * Order for both debit spread lists: SpreadComparator, with ties broken by
	 * SpreadCommonComparator.
	 */
	private static final Ordering<Strategy> SpreadDescOrdering = SortingFormula.SpreadComparator
			.compound(SortingFormula.SpreadCommonComparator);
	/**
	 * SpreadComparator reversed with the same tiebreak, giving the opposite spread order to
	 * SpreadDescOrdering.
	 */
	private static final Ordering<Strategy> SpreadAscOrdering = SortingFormula.SpreadComparator
			.reverse().compound(SortingFormula.SpreadCommonComparator);
	/**
	 * Gate used by initMatchingLists. It keeps non-zero quantities that are not complex
	 * strategies, and among single-item strategies drops only a sold non-option in the Margin
	 * sub-account. A sold equity in another sub-account passes, while the same sale in Margin gets
	 * no bucket but stays in originalList.
	 */
	private static final Predicate<Strategy> MatchableStrategyFilter = Predicates
			.and(StrategyFilters.NotZeroQuantityPredicate,
					new Predicate<Strategy>() {
						@Override
						public boolean apply(Strategy input) {
							Component component = input.getComponentStrategy().getItem();
							return !input.isComplexStrategy()
									&& (!input.isSingleItemStrategy()
												|| component.getSecurity().isOption()
												|| component.isBuy()
												|| component.getSubAccountType() != SubAccount.SubAccountType.Margin);
						}
					});
	/**
	 * Order for both equity lists: highest calculated price first, then other attributes;
	 * doAnalysis takes the first element as the equity to pair with.
	 */
	private static final Ordering<Strategy> ShortAgainstBoxComparator = Ordering
			.natural()
			.onResultOf(new Function<Strategy, Double>() {
				@Override
				public Double apply(Strategy from) {
					return from.getComponentStrategy().getItem()
							.getCalculatedPrice();
				}
			}).reverse()
			.compound(SortingFormula.OtherAttributeComparator);
	/**
	 * True for naked strategies whose item is marginable and whose security is an Equity.
	 */
	private static final Predicate<Strategy> ShortAgainstBoxPredicate = new Predicate<Strategy>() {
		@Override
		public boolean apply(Strategy input) {
			Component item = input.getComponentStrategy().getItem();
			Security security = item.getSecurity();
			return input.isNakedStrategy()
					&& item.isMarginable() && (security instanceof Equity);
		}
	};
	/**
	 * Short spread ranking in five keys. Highest per-unit maintenance requirement comes first; the
	 * spread width stands in when no requirement is set, which needs an AbstractSpread. Spreads
	 * come before other strategies, because reversing Boolean order puts true first. Then strike
	 * ascending for calls and descending for puts, then calendar spreads first, then other
	 * attributes.
	 */
	private static final Ordering<Strategy> ShortSpreadComparator = Ordering
			.compound(Arrays.asList(
					Ordering.natural()
							.onResultOf(new Function<Strategy, Double>() {
								@Override
								public Double apply(Strategy from) {
									Requirement maintRequirement = from.getMaintRequirement();
									return maintRequirement != null ?
											maintRequirement.getPerUnit() : ((AbstractSpread) from).getSpread();
								}
							}).reverse(),
					Ordering.natural()
							.onResultOf(new Function<Strategy, Boolean>() {
								@Override
								public Boolean apply(Strategy from) {
									return from instanceof AbstractSpread;
								}
							}).reverse(),
					Ordering.natural()
							.onResultOf(new Function<Strategy, Double>() {
								@Override
								public Double apply(Strategy from) {
									double strike = from.getComponentStrategy()
											.getComponentStrike();
									// Negating put strikes lets one ascending comparison serve
									// both sides: put strikes 40 and 50 give keys -40 and -50, so
									// the 50 put sorts first.
									return from.isPut() ? -strike : strike;
								}
							}),
					// calendar spread takes priority
					Ordering.natural().onResultOf(new Function<Strategy, Boolean>() {
						@Override
						public Boolean apply(Strategy from) {
							return ((AbstractSpread) from).isCalendar();
						}
					}).reverse(),
					SortingFormula.OtherAttributeComparator));
	/**
	 * Maintenance requirement amount with the argument 100. A null strategy maps to 0, so
	 * compositions whose inner function yields null still compare.
	 */
	private static final Function<Strategy, Double> MaintRequiementAmountFunction = new Function<Strategy, Double>() {
		@Override
		public Double apply(Strategy from) {
			return from == null ? 0 : from.getMaintRequirementAmount(100);
		}
	};
	/**
	 * Highest maintenance requirement first; on ties the short-option predicate becomes a Boolean
	 * and is reversed, so short options (true) come before other strategies.
	 */
	private static final Ordering<Strategy> ShortOptionComparator = Ordering
			.natural().onResultOf(MaintRequiementAmountFunction).reverse()
			.compound(
					Ordering.natural()
							.onResultOf(
									Functions
											.forPredicate(StrategyFilters.IsShortOptionPredicate))
							.reverse());
	/**
	 * Covered strategies ordered by the maintenance requirement of their option side, lowest
	 * first, then other attributes.
	 */
	private static final Ordering<Strategy> CoveredComparator = Ordering
			.natural()
			.onResultOf(
					Functions.compose(MaintRequiementAmountFunction,
							AbstractCoveredFactory.GetOptionSideFunction))
							.compound(SortingFormula.OtherAttributeComparator);
	/**
	 * Candidate order for both straddle sides. Married strategies come first, then equity, then
	 * single-item strategies, each true-first through the reversal. Then comes the larger total
	 * requirement, then the larger requirement on the short option picked by ShortStraddleFactory,
	 * then other attributes.
	 */
	private static final Ordering<Strategy> ShortStraddleComparator = Ordering.compound(Arrays
			.asList(Ordering
					.natural()
					.onResultOf(
							Functions
									.forPredicate(StrategyFilters.IsMarriedPredicate))
					.reverse(),
					Ordering.natural()
					.onResultOf(
							Functions
									.forPredicate(StrategyFilters.IsEquityPredicate)).reverse(),
					Ordering
							.natural()
							.onResultOf(
									Functions
											.forPredicate(StrategyFilters.IsSingleItemPredicate))
							.reverse(),
					Ordering.natural()
							.onResultOf(MaintRequiementAmountFunction)
							.reverse(),
					Ordering
					.natural()
					.onResultOf(
							Functions.compose(MaintRequiementAmountFunction,
									ShortStraddleFactory.GetShortOptionFunction))
					.reverse(),
									SortingFormula.OtherAttributeComparator));
	/**
	 * ShortStraddle instances come first, then by strike.
	 */
	//ShortStraddle will put ahead of other strategies
	private static final Ordering<Strategy> BuldupComparator = Ordering.natural()
			.onResultOf(new Function<Strategy, Boolean>() {
				@Override
				public Boolean apply(Strategy from) {
					// Boolean order puts false first, so negating the instanceof test sorts
					// ShortStraddle instances ahead; StrikeComparator then breaks ties.
					return !(from instanceof ShortStraddle);
				}
			})
			.compound(SortingFormula.StrikeComparator);
	/**
	 * Unwraps a map entry to its component so componentComparator can use component-level keys.
	 */
	private static final Function<Map.Entry<Component, Double>, Component> EntryToComponentFunction = new Function<Map.Entry<Component, Double>, Component>() {
		@Override
		public Component apply(Map.Entry<Component, Double> from) {
			return from.getKey();
		}
	};
	/**
	 * Tiebreak key for componentComparator; component types compare in enum declaration order.
	 */
	private static final Function<Component, Component.ComponentType> ComponentTypeFunction = new Function<Component, Component.ComponentType>() {
		@Override
		public Component.ComponentType apply(Component from) {
			return from.getComponentType();
		}
	};
	/**
	 * Key for the long call and long put multimaps. Equity has no strike, so long equity gets
	 * Double.MAX_VALUE and short equity 0. Long equity therefore sits at the far end of the
	 * ascending long call map, and short equity at the far end of the descending long put map.
	 */
	private static final Function<Strategy, Double> StrikeFunction = new Function<Strategy, Double>() {
		@Override
		public Double apply(Strategy from) {
			if (StrategyFilters.IsEquityPredicate.apply(from)) {
				//0 is a little wierd because it may conflict with Strike 0. But I think nobody will try to use different option classes and give strike 0 to
				//both options.
				return from.getComponentStrategy().getItem().isBuy() ? Double.MAX_VALUE : 0d;
			}
			return SortingFormula.StrikeFunction.apply(from);
		}
	};
	//instance fields
	private Security underlying;
	/**
	 * Set from the first option strategy routed; stays false when none was seen, so
	 * canMatchShortBoxSpread then answers true.
	 */
	private boolean isAmericanStyle;
	private boolean isVolatilityIndex;
	private boolean isFRO;
	/**
	 * The caller's list: read during routing, extended by addResultStrategy and stripped of
	 * zero-quantity strategies in processResultLists.
	 */
	private final List<Strategy> originalList;
	private List<Strategy> tempList;//saves complex strategy to temporary, add back to specific list after checking with benefit.
	private Collection<Strategy> filteredList;
	private SortedList<Strategy> longEquityList;
	private SortedList<Strategy> shortEquityList;
	/**
	 * Keyed by StrikeFunction ascending. Holds long calls, AbstractMarried strategies whose isPut
	 * is true, and long equity once addEquityToList runs.
	 */
	private SortedMultiMap<Strategy> longCallList;
	/**
	 * Besides short calls, receives short equity from addEquityToReverseList and covered puts
	 * expiring on or before marriedCallExpiration from addCoveredPutToList.
	 */
	private SortedList<Strategy> shortCallList;
	/**
	 * Keyed by StrikeFunction descending. Holds long puts, AbstractMarried strategies whose isPut
	 * is false, and short equity once addEquityToList runs.
	 */
	private SortedMultiMap<Strategy> longPutList;
	/**
	 * Besides short puts, receives long equity, covered calls expiring on or before
	 * marriedPutExpiration, and cash-covered replacements swapped in by addCashCoveredPutToList.
	 */
	private SortedList<Strategy> shortPutList;
	/**
	 * Debit spreads with a non-zero spread, ordered by SpreadDescOrdering.
	 */
	private SortedList<Strategy> debitSpreadWithCallsList;
	/**
	 * Credit spreads keyed by SortingFormula.SpreadFunction in descending order, so
	 * iterator(value) can start at a given spread.
	 */
	private SortedMultiMap<Strategy> creditSpreadWithCallsList;
	private SortedList<Strategy> debitSpreadWithPutsList;
	private SortedMultiMap<Strategy> creditSpreadWithPutsList;
	private SortedList<Strategy> shortStraddleList;
	private SortedList<Strategy> coveredCallList;
	private SortedList<Strategy> coveredPutList;
	/**
	 * Maps a short put (the cash-covered put's first original strategy) to the cash-covered put
	 * that replaces it in shortPutList; cleared and set back to null after the swap.
	 */
	private Map<Strategy, Strategy> cashCoveredPutMap;
	/**
	 * Staging list for covered strategies registered after routing; moved into a covered list and
	 * emptied by analysisList.
	 */
	private List<Strategy> coveredList;
	/**
	 * Every strategy accepted by addNewStrategy; membership is what isNewlyCreatedStrategy tests.
	 */
	private Set<Strategy> newlyMatchedSet;
	/**
	 * One UnderlyingCount per expiration millis, with the null key holding equity. The TreeMap
	 * sorts null first and then expirations from latest to earliest, which is the order
	 * analysisList relies on.
	 */
	private Map<Long, StrategyList.UnderlyingCount> underlyingCounts;
	/**
	 * Set by analysisList; short equity joins shortCallList only when this is non-null, and
	 * covered puts join it only when they expire on or before it.
	 */
	private Long marriedCallExpiration = null;
	private Long marriedPutExpiration = null;
	/**
	 * Remaining units useExtraLongQuantity may hand out. It is Integer.MAX_VALUE when spread
	 * analysis is off, is reduced on each call, and stays 0 when analysisList never sets it, which
	 * caps useExtraLongQuantity at 0.
	 */
	private int marriedCallQuantity;
	private int marriedPutQuantity;
	
	/**
	 * Built once, from the underlying fixed during routing.
	 */
	private final Ordering<Map.Entry<Component, Double>> componentComparator;
	private final Predicate<Strategy> isNewlyCreatedStrategy;
	private final String accountId;
	/**
	 * Passed through to OptionChainProcess in doAnalysis.
	 */
	private final boolean allowNaked;
	/**
	 * Starts as the constructor flag, and initMatchingLists may switch it off. While off, the use*
	 * methods return the requested quantity uncapped by the per-strategy records, and doAnalysis
	 * does nothing.
	 */
	private boolean allowSpreadAnalysis;

	/**
	 * initMatchingLists must run before setComponentComparator, because routing sets underlying
	 * and the comparator captures it. The predicate calls the instance method, so it sees
	 * newlyMatchedSet as it grows.
	 */
	public StrategyList(List<Strategy> originalList, String accountId,
			boolean allowNaked, boolean allowSpread) {
		this.accountId = accountId;
		this.allowNaked = allowNaked;
		this.allowSpreadAnalysis = allowSpread;
		this.originalList = originalList;
		initMatchingLists();
		componentComparator = setComponentComparator(underlying);
		isNewlyCreatedStrategy = new Predicate<Strategy>() {
			@Override
			public boolean apply(Strategy input) {
				return StrategyList.this.isNewlyCreatedStrategy(input);
			}
		};
	}

	/**
	 * Routes each strategy that passes MatchableStrategyFilter into its bucket in list order.
	 * Along the way it fixes the underlying, the style and index flags, and whether spread
	 * analysis stays on.
	 */
	private void initMatchingLists() {
		boolean isTypeSet = false;
		Order firstOrder = null;
		Iterator<Strategy> iterator = Iterators.filter(
				originalList.iterator(), MatchableStrategyFilter);
		while (iterator.hasNext()) {
			Strategy strategy = iterator.next();
			// underlying is re-read from each strategy until the first option strategy is found;
			// after that it and the flags stay fixed.
			if (!isTypeSet) {
				ComponentStrategy componentStrategy = strategy.getComponentStrategy();
				Security security = componentStrategy.getItem().getSecurity();
				underlying = componentStrategy.getUnderlyingSecurity();
				if (security.isOption()) {
					Option option = (Option) security;
					isAmericanStyle = !option.isEuropeanStyleOption();
					isVolatilityIndex = volatilityCusips.contains(componentStrategy
							.getUnderlyingSecurity().getCusip());
					isFRO = option.isFROOption();
					if (isVolatilityIndex) {
						allowSpreadAnalysis = false;
					}
					isTypeSet = true;
				}
			}
			// Flatten orders are compared by identity. The first non-null one becomes the
			// reference, and any different instance, such as an order from another strategy
			// source, switches spread analysis off for the whole list.
			if (allowSpreadAnalysis) {
				Order secondOrder = strategy.getFlattenOrder();
				if (secondOrder != null) {
					if (firstOrder == null) {
						firstOrder = secondOrder;
					} else if (firstOrder != secondOrder) {
						allowSpreadAnalysis = false;
					}
				}
			}
			if (strategy.isSingleItemStrategy()) {
				Boolean isPut = strategy.isPut();
				boolean isLong = strategy.getComponentStrategy().getItem().isBuy();
				// A null isPut marks a non-option item, which goes to the equity lists.
				if (isPut == null) {
					if (isLong) {
						addLongEquityList(strategy);
					} else {
						addShortEquityList(strategy);
					}
				} else if (isPut) {
					if (isLong) {
						addLongPutList(strategy);
					} else {
						// Passing true subtracts the short units from this expiration's PUT tally.
						addShortPutList(strategy, true);
					}
				} else {
					if (isLong) {
						addLongCallList(strategy);
					} else {
						addShortCallList(strategy, true);
					}
				}
			} else {
				// A ShortStraddle is bucketed when its last leg is a put, or when box matching is
				// allowed and both legs share an expiration; otherwise it stays only in
				// originalList.
				if (strategy instanceof ShortStraddle) {
					Component lastComponent = strategy.getLastComponentStrategy().getItem();
					if (((Option) lastComponent.getSecurity()).isPut()
							|| (canMatchShortBoxSpread() &&
									lastComponent.getComponentExpireMillis().equals(
											strategy.getComponentStrategy().getItem().getComponentExpireMillis()))) {
						addShortStraddleList(strategy);
					}
				} else {
					addSpreadToList(strategy);
				}
			}
		}
		//The adjusting of UnderlyingCount couldn't be done at this time. And the count should adding the extra equity quantity.
	}
	
	/**
	 * Orders component entries by strike relative to the captured underlying, highest first, then
	 * by component type in enum order.
	 */
	private Ordering<Map.Entry<Component, Double>> setComponentComparator(final Security underlying) {
		return Ordering
				.natural()
				.onResultOf(
							Functions.compose(new Function<Component, Double>() {
								@Override
								public Double apply(Component from) {
									return from.getComponentStrike(underlying);
								}
							}, EntryToComponentFunction))
				.reverse()
				.compound(
							Ordering.natural().onResultOf(
									Functions.compose(ComponentTypeFunction,
											EntryToComponentFunction)));
	}

	public Ordering<Map.Entry<Component, Double>> getComponentComparator() {
		return componentComparator;
	}

	/**
	 * Routes multi-leg strategies by class and side. Covered and spread strategies go to the side
	 * given by isPut, and AbstractMarried goes to the opposite long list. Credit spreads are
	 * always kept, debit spreads only with a non-zero spread, and other classes are not bucketed.
	 */
	private void addSpreadToList(Strategy strategy) {
		Boolean isPut = strategy.isPut();
		if (strategy instanceof AbstractCovered) {
			if (!isPut) {
				addCoveredCallList(strategy);
			} else {
				addCoveredPutList(strategy);
			}
		} else if (strategy instanceof AbstractMarried) {
			if (!isPut) {
				addLongPutList(strategy);
			} else {
				addLongCallList(strategy);
			}
		} else if (strategy instanceof AbstractSpread) {
			if (((AbstractSpread) strategy).isCredit()) {
				if (isPut) {
					addCreditSpreadWithPutsList(strategy);
				} else {
					addCreditSpreadWithCallsList(strategy);
				}
			} else if (((AbstractSpread) strategy).getSpread() != 0) {
				if (isPut) {
					addDebitSpreadWithPutsList(strategy);
				} else {
					addDebitSpreadWithCallsList(strategy);
				}
			}
		}
	}

	/**
	 * Runs after the married expirations are known. The equity lists are appended straight to the
	 * backing lists so the short tallies do not change. isSorted is cleared so the next iteration
	 * re-sorts the mixed list.
	 */
	private void addEquityToReverseList() {
		if (marriedCallExpiration != null && hasShortEquity()) {
			checkShortCallList();
			shortCallList.list.addAll(shortEquityList.list);
			shortCallList.isSorted = false;
		}
		if (marriedPutExpiration != null && hasLongEquity()) {
			checkShortPutList();
			shortPutList.list.addAll(longEquityList.list);
			shortPutList.isSorted = false;
		}
	}

	/**
	 * Copies equity into the long option multimaps so it can pair with short options like a long
	 * option, and removes zero-quantity equity from its equity list. Each add raises the CALL or
	 * PUT tally under the equity's expiration key; analysisList treats the null key as the equity
	 * tally.
	 */
	private void addEquityToList() {
		if (hasLongEquity()) {
			Iterator<Strategy> iterator = getLongEquityIterator();
			while (iterator.hasNext()) {
				Strategy strategy = iterator.next();
				if (strategy.getComponentStrategy().getQuantity() != 0) {
					addLongCallList(strategy);
				} else {
					// The removal goes through the backing ArrayList iterator that
					// SortedList.iterator returns.
					iterator.remove();
				}
			}
		}
		if (hasShortEquity()) {
			Iterator<Strategy> iterator = getShortEquityIterator();
			while (iterator.hasNext()) {
				Strategy strategy = iterator.next();
				if (strategy.getComponentStrategy().getQuantity() != 0) {
					addLongPutList(strategy);
				} else {
					iterator.remove();
				}
			}
		}
	}

	/**
	 * Replaces, in place, each short put that has a cash-covered counterpart, since
	 * ListIterator.set keeps the position. Expects shortPutList to exist whenever the map does.
	 * Drops the map afterwards so the swap runs only once.
	 */
	private void addCashCoveredPutToList() {
		if (cashCoveredPutMap != null) {
			ListIterator<Strategy> listIterator = shortPutList.list.listIterator();
			while (listIterator.hasNext()) {
				Strategy cashCoveredPut = cashCoveredPutMap.get(listIterator.next());
				if (cashCoveredPut != null) {
					listIterator.set(cashCoveredPut);
				}
			}
			cashCoveredPutMap.clear();
			cashCoveredPutMap = null;
		}
	}
	
	protected boolean analysisList() {
		addCashCoveredPutToList();
		addEquityToList();
		boolean result = false;
		//Do the extra equity subtraction and other work.
		if (underlyingCounts != null) {
			UnderlyingCount equityCount = null;
			UnderlyingCount previousExpirationCount = null;
			boolean needMarriedCall = false;
			boolean needMarriedPut = false;
			// Example: long equity tally 100 and short calls of 300 units at one expiration (CALL
			// -300). useEquityIfNeeded uses all 100 equity units, records 200 as naked and returns
			// -200, so marriedCallExpiration stays null and the equity call tally ends at 0.
			for (Map.Entry<Long, UnderlyingCount> entry : underlyingCounts
					.entrySet()) {
				Long expirationDate = entry.getKey();
				UnderlyingCount underlyingCount = entry.getValue();
				if (expirationDate != null) {
					if (allowSpreadAnalysis) {
						//At last, we will get marriedCallExpiration, marriedPutExpiration.
						int count = useEquityIfNeeded(underlyingCount, previousExpirationCount, equityCount,
								true);
						// A non-positive count resets the expiration, and an earlier expiration
						// may set it again, but only when needMarriedCall holds. The surviving
						// value is the latest expiration of the final run of positive counts, and
						// it is null if the earliest expiration's count is not positive.
						if (count <= 0) {
							marriedCallExpiration = null;
						} else if (marriedCallExpiration == null && needMarriedCall) {
							marriedCallExpiration = expirationDate;
						}
						count = useEquityIfNeeded(underlyingCount, previousExpirationCount, equityCount, false);
						if (count <= 0) {
							marriedPutExpiration = null;
						} else if (marriedPutExpiration == null && needMarriedPut) {
							marriedPutExpiration = expirationDate;
						}
						previousExpirationCount = underlyingCount;
					} else {
						marriedCallExpiration = expirationDate;
						marriedPutExpiration = expirationDate;
						marriedCallQuantity = marriedPutQuantity = Integer.MAX_VALUE;
					}
				} else {
					// A copy, so consuming equity in useEquityIfNeeded leaves the map's null entry
					// untouched until leftovers are added back below. needMarriedCall depends on
					// PUT units in the equity tally, and needMarriedPut on CALL units.
					equityCount = new UnderlyingCount();
					equityCount.add(underlyingCount);
					needMarriedCall = equityCount.getPutCount() > 0;
					needMarriedPut = equityCount.getCallCount() > 0;
					//The flag means that whether we have sold short more shares than we own available.
					result = equityCount.getCallCount() > equityCount.getPutCount();
				}
			}
			// previousExpirationCount ends as the earliest expiration, whose extras hold
			// everything carried down, so its surplus becomes the married quantity.
			if (previousExpirationCount != null) {
				if (marriedCallExpiration != null) {
					marriedCallQuantity = previousExpirationCount.getExtraCallCount();
				}
				if (marriedPutExpiration != null) {
					marriedPutQuantity = previousExpirationCount.getExtraPutCount();
				}
			}
			// Equity left unused is added as extra on the map's null entry, which doAnalysis reads
			// to decide whether unused equity remains.
			if (equityCount != null) {
				UnderlyingCount underlyingCount = underlyingCounts.get(null);
				if (equityCount.getCallCount() > 0) {
					underlyingCount.addExtraCallCount(equityCount.getCallCount());
				}
				if (equityCount.getPutCount() > 0) {
					underlyingCount.addExtraPutCount(equityCount.getPutCount());
				}
			}
		}
		// Equity and covered moves come last because they depend on the married expirations just
		// computed.
		addEquityToReverseList();
		addCoveredPutToList();
		addCoveredCallToList();
		return result;
	}

	/**
	 * First moves staged covered strategies into coveredPutList and clears the stage. Then each
	 * covered put expiring on or before marriedCallExpiration moves to shortCallList with doCount
	 * false, leaving the short CALL tally unchanged.
	 */
	public void addCoveredPutToList() {
		if (coveredList != null && !coveredList.isEmpty()) {
			checkCoveredPutList();
			coveredPutList.list.addAll(coveredList);//For one security couldn't be long option and short equity, so it's safe to use addAll.
			coveredPutList.isSorted = false;
			coveredList.clear();
		}
		if (marriedCallExpiration != null && hasCoveredPut()) {
			Iterator<Strategy> iterator = coveredPutList.list.iterator();
			while (iterator.hasNext()) {
				Strategy strategy = iterator.next();
				if (strategy.getComponentStrategy().getItem()
						.getComponentExpireMillis() <= marriedCallExpiration) {
					addShortCallList(strategy, false);
					iterator.remove();
				}
			}
		}
	}

	/**
	 * Mirror of addCoveredPutToList: staged strategies go to coveredCallList, and covered calls
	 * expiring on or before marriedPutExpiration move to shortPutList with the PUT tally
	 * unchanged.
	 */
	public void addCoveredCallToList() {
		//coveredCallList would be used twice. One copy full when adding to call list, another send to covered put list.
		if (coveredList != null && !coveredList.isEmpty()) {
			checkCoveredCallList();
			coveredCallList.list.addAll(coveredList);
			coveredCallList.isSorted = false;
			coveredList.clear();
		}
		if (marriedPutExpiration != null && hasCoveredCall()) {
			Iterator<Strategy> iterator = coveredCallList.list.iterator();
			while (iterator.hasNext()) {
				Strategy strategy = iterator.next();
				if (strategy.getComponentStrategy().getItem()
						.getComponentExpireMillis() <= marriedPutExpiration) {
					addShortPutList(strategy, false);
					iterator.remove();
				}
			}
		}
	}

	/**
	 * Nets one side of an expiration: its own tally plus the extras carried from the later
	 * expiration. A surplus is stored as this expiration's extra and returned. A shortfall draws
	 * on the shared equity tally; the equity used is recorded, and any part equity cannot cover is
	 * recorded as naked and returned as a negative value.
	 */
	private int useEquityIfNeeded(UnderlyingCount currentCount,
			UnderlyingCount extraCount, UnderlyingCount equityCount,
			boolean isCall) {
		int count = isCall ?
				currentCount.getCallCount() : currentCount.getPutCount();
		if (extraCount != null) {
			count += isCall ?
					extraCount.getExtraCallCount() : extraCount.getExtraPutCount();
		}
		if (count < 0) {//sell shares more than we have.
			if (equityCount != null) {
				int theEquityCount = isCall ?
						equityCount.getCallCount() : equityCount.getPutCount();
				int total = theEquityCount + count;
				// Example: equity 100 and count -300 give total -200. Equity is zeroed, 100 is
				// recorded as used, 200 is left naked, and -200 is returned.
				if (total <= 0) { // not enough equity, the rest stays naked
					if (isCall) {
						equityCount.clearCallCount();
						currentCount.addUsedLongEquityCount(theEquityCount);
						currentCount.addLeftNakedCallCount(-total);
					} else {
						equityCount.clearPutCount();
						currentCount.addUsedShortEquityCount(theEquityCount);
						currentCount.addLeftNakedPutCount(-total);
					}
					count = total;
				} else {
					if (isCall) {
						equityCount.addCallCount(count);
						currentCount.addUsedLongEquityCount(-count);
					} else {
						equityCount.addPutCount(count);
						currentCount.addUsedShortEquityCount(-count);
					}
					count = 0;
				}
			} else {//Naked.
				// With no equity tally at all, the whole shortfall is naked and the negative count
				// is returned.
				if (isCall) {
					currentCount.addLeftNakedCallCount(-count);
				} else {
					currentCount.addLeftNakedPutCount(-count);
				}
			}
		} else if (isCall) {
			currentCount.addExtraCallCount(count);
		} else {
			currentCount.addExtraPutCount(count);
		}
		return count;
	}

	/**
	 * Appends the non-zero, non-complex, non-straddle newly matched strategies to originalList,
	 * then strips zero-quantity strategies from it; does nothing while nothing has been matched.
	 */
	public void processResultLists() {
		if (newlyMatchedSet != null) {
			Iterator<Strategy> iterator = Iterators.filter(
					newlyMatchedSet.iterator(),
					Predicates.not(StrategyFilters.ZeroQuantityPredicate));
			while (iterator.hasNext()) {
				Strategy strategy = iterator.next();
				if (!strategy.isComplexStrategy() &&
						!(strategy instanceof ShortStraddle)) {//Complex strategy and shortStraddle is saved in original list.
					addResultStrategy(strategy);
				}
			}
			StrategyFilters.clearZeroQuantity(originalList);
		}
	}
	
	/**
	 * Box matching is allowed unless the first option routed was American style.
	 */
	public boolean canMatchShortBoxSpread() {
		return !isAmericanStyle;
	}
	
	public boolean isVolatilityIndex() {
		return isVolatilityIndex;
	}
	
	public boolean isFRO() {
		return isFRO;
	}
	
	public Collection<Strategy> getOriginalList() {
		return originalList;
	}

	/**
	 * Each addStrategyTo* method first registers the strategy through addNewStrategy, which also
	 * reduces its originals. Only a strategy that was not merged into an existing one is routed
	 * onward.
	 */
	public void addStrategyToSpreadList(Strategy strategy) {
		if (addNewStrategy(strategy)) {
			addSpreadToList(strategy);
		}
	}

	public void addStrategyToCoveredList(Strategy strategy) {
		if (addNewStrategy(strategy)) {
			addCoveredList(strategy);
		}
	}

	/**
	 * Cash-covered puts wait in cashCoveredPutMap until analysisList swaps them into shortPutList.
	 */
	public void addStrategyToPutList(Strategy strategy) {
		if (addNewStrategy(strategy)) {
			addCashCoveredPutList(strategy);
		}
	}
	
	/**
	 * Held aside until addTemporaryStrategyToList routes the list.
	 */
	public void addStrategyToTemporaryList(Strategy strategy) {
		if (addNewStrategy(strategy)) {
			addTemporaryList(strategy);
		}
	}

	/**
	 * Goes straight to originalList rather than to a bucket.
	 */
	public void addStrategy(Strategy strategy) {
		if (addNewStrategy(strategy)) {
			addResultStrategy(strategy);
		}
	}

	/**
	 * Linking happens before adjustOriginalStrategy flattens the original-strategy references.
	 */
	private void addResultStrategy(Strategy strategy) {
		originalList.add(strategy);
		strategy.linkComponent();
		adjustOriginalStrategy(strategy);
	}

	/**
	 * Offset of 0.0005 compared with option quantities, and subtracted after scaling by the
	 * multiplier, in addNewStrategy.
	 */
	private static final double ROUND_TWO_DIGIT = 0.0005;

	/**
	 * Registers a new strategy, returning false for null or for one already registered. It first
	 * takes the new strategy's units out of each original strategy. It then merges into an equal
	 * registered strategy and returns false, or adds to newlyMatchedSet and returns true.
	 */
	private boolean addNewStrategy(Strategy strategy) {
		if (strategy != null && !isNewlyCreatedStrategy(strategy)) {
			HashBag<Strategy> originalStrategies = strategy.getOriginalStrategies();
			double totalUnderlyingUnit = strategy.getTotalUnderlyingUnit();
			boolean needRoundHalfDown = false;
			// Flags the case where, for any option leg, total units over the effective multiplier
			// equal quantity plus 0.0005. For example, multiplier 100, quantity 2 and total 200.05
			// give 2.0005.
			for (ComponentStrategy cs : strategy.getStrategies()) {
				if (!cs.getItem().getSecurity().isOption()) {
					continue;
				}
				double multiplier = cs.getMultiplierDivideByPercentage();
				if (cs.getRatio() != 1.0) {
					multiplier = DoubleMath.div(multiplier, cs.getRatio());
				}
				if (DoubleMath.div(totalUnderlyingUnit, multiplier) == DoubleMath.add(cs.getQuantity(), ROUND_TWO_DIGIT)) {
					needRoundHalfDown = true;
					break;
				}
			}
			for (Map.Entry<Strategy, Double> entry : originalStrategies.entrySet()) {
				// A weight of 1 keeps the exact units. Other weights are multiplied, rounded to 10
				// decimals and then to a whole number: 250 units at 0.5 give 125, and at 0.333
				// give 83 (from 83.25).
				double newUnit = entry.getValue() == 1.0 ?
						totalUnderlyingUnit : Math.round(DoubleMath.round(
								DoubleMath.mul(totalUnderlyingUnit, entry.getValue()), 10));
				Strategy oriStrategy = entry.getKey();
				// When flagged, each single-option original loses 0.0005 times its multiplier from
				// newUnit, so with multiplier 100 the reduction is 0.05 units smaller.
				if (needRoundHalfDown && oriStrategy.isSingleItemStrategy() &&
						oriStrategy.getComponentStrategy().getItem().getSecurity().isOption()) {
					newUnit = DoubleMath.sub(newUnit, DoubleMath.mul(
							ROUND_TWO_DIGIT, oriStrategy.getComponentStrategy().getMultiplierDivideByPercentage()));
				}
				oriStrategy.reduceQuantity(newUnit);
			}
			//found or add.
			Strategy sameStrategy = strategy.findSameStrategy(newlyMatchedSet);
			// The search runs after the originals were reduced, so a strategy merged here still
			// consumes original units.
			if (sameStrategy != null) {
				//Actually, sameStrategy here could only be complex strategy, which will be added directly to the original list, so the precise
				//strategy quantity is not neccesary.
				sameStrategy.increaseStrategyQuantity(round(strategy.getTotalUnderlyingUnit()));
				return false;
			}
			// Set.add returns false for a strategy already present.
			return addNewlyMatchedSet(strategy);
		}
		return false;
	}

	/**
	 * Rewrites the original-strategy bag so that it names no strategy created here. Each newly
	 * created original is removed and replaced by its own originals with multiplied weights.
	 * Replacements are gathered in a separate bag and added after the loop, because the bag is
	 * being iterated.
	 */
	private void adjustOriginalStrategy(Strategy strategy) {
		HashBag<Strategy> oriStrategies = strategy.getOriginalStrategies();
		HashBag<Strategy> newStrategies = new HashBag<Strategy>(2);
		for (Iterator<Map.Entry<Strategy, Double>> iterator = oriStrategies.entrySet().iterator(); iterator.hasNext(); ) {
			Map.Entry<Strategy, Double> entry = iterator.next();
			Strategy oriStrategy = entry.getKey();
			if (isNewlyCreatedStrategy(oriStrategy)) {
				iterator.remove();
				adjustOriginalStrategy(oriStrategy, entry.getValue(), newStrategies);
			}
		}
		if (!newStrategies.isEmpty()) {
			oriStrategies.addAll(newStrategies);
		}
	}
	
	/**
	 * Recursive step that walks a newly created strategy's originals at ratio times weight,
	 * descending further through newly created ones. Weight 0.5 on N, whose originals are A at 1.0
	 * and B at 2.0, yields A at 0.5 and B at 1.0. A strategy with no originals is kept itself.
	 */
	private void adjustOriginalStrategy(Strategy oriStrategy, double ratio, HashBag<Strategy> oriStrategies) {
		HashBag<Strategy> orioriStrategies = oriStrategy.getOriginalStrategies();
		if (!orioriStrategies.isEmpty()) {
			for (Iterator<Map.Entry<Strategy, Double>> iterator = orioriStrategies.entrySet().iterator(); iterator.hasNext(); ) {
				Map.Entry<Strategy, Double> entry = iterator.next();
				Strategy orioriStrategy = entry.getKey();
				double newRatio = DoubleMath.mul(ratio, entry.getValue());
				if (isNewlyCreatedStrategy(orioriStrategy)) {
					adjustOriginalStrategy(orioriStrategy, newRatio, oriStrategies);
				} else {
					oriStrategies.add(orioriStrategy, newRatio);
				}
			}
		} else {
			oriStrategies.add(oriStrategy, ratio);
		}
	}
	
	public Security getUnderlying() {
		return underlying;
	}
	
	/**
	 * underlying stays null when no strategy passed the routing filter, so this expects at least
	 * one routed strategy.
	 */
	public String getUnderlyingCusip() {
		return underlying.getCusip();
	}

	public boolean hasLongEquity() {
		return longEquityList != null && !longEquityList.isEmpty();
	}

	/**
	 * Iterating sorts the list on demand, and remove acts on the backing list.
	 */
	public Iterator<Strategy> getLongEquityIterator() {
		return longEquityList == null ?
				EMPTY_ITERATOR : longEquityList.iterator();
	}

	private void addLongEquityList(Strategy longEquity) {
		if (longEquityList == null) {
			longEquityList = new SortedList<Strategy>(ShortAgainstBoxComparator);
		}
		longEquityList.add(longEquity);
	}

	public boolean hasShortEquity() {
		return shortEquityList != null && !shortEquityList.isEmpty();
	}

	public Iterator<Strategy> getShortEquityIterator() {
		return shortEquityList == null ?
				EMPTY_ITERATOR : shortEquityList.iterator();
	}

	private void addShortEquityList(Strategy shortEquity) {
		if (shortEquityList == null) {
			shortEquityList = new SortedList<Strategy>(ShortAgainstBoxComparator);
		}
		shortEquityList.add(shortEquity);
	}

	//ascending iterator
	public boolean hasLongCall() {
		return longCallList != null && !longCallList.isEmpty();
	}

	/**
	 * determineValue picks where SortedMultiMap iteration starts; NaN or 0 iterates the whole map
	 * in key order.
	 */
	public Iterator<Strategy> getLongCallIterator(double determineValue) {
		return longCallList == null ?
				EMPTY_ITERATOR : longCallList.iterator(determineValue);
	}

	/**
	 * Adds the units to this expiration's CALL tally; the int cast truncates, so 150.7 units count
	 * as 150.
	 */
	private void addLongCallList(Strategy longCall) {
		checkLongCallList();
		longCallList.add(longCall);
		getUnderlyingCount(
				longCall.getComponentStrategy().getItem()
						.getComponentExpireMillis()).addCallCount(
								(int) longCall.getTotalUnderlyingUnit());
	}

	private void checkLongCallList() {
		if (longCallList == null) {
			// Strike key ascending (true), with CallComparator inside each strike.
			longCallList = new SortedMultiMap<Strategy>(StrikeFunction,
					CallComparator,
					true);
		}
	}

	public boolean hasShortCall() {
		return shortCallList != null && !shortCallList.isEmpty();
	}

	public Iterator<Strategy> getShortCallIterator() {
		return shortCallList == null ? EMPTY_ITERATOR : shortCallList
				.iterator();
	}

	/**
	 * Short units are tallied as negative CALL. doCount is false for covered puts moved in by
	 * addCoveredPutToList, so the tally stays as routing left it.
	 */
	private void addShortCallList(Strategy shortCall, boolean doCount) {
		checkShortCallList();
		shortCallList.add(shortCall);
		if (doCount) {
			getUnderlyingCount(
					shortCall.getComponentStrategy().getItem()
							.getComponentExpireMillis())
					.addCallCount(-1 * (int) shortCall.getTotalUnderlyingUnit());
		}
	}

	private void checkShortCallList() {
		if (shortCallList == null) {
			shortCallList = new SortedList<Strategy>(CallExpirationComparator);
		}
	}

	public boolean hasLongPut() {
		return longPutList != null && !longPutList.isEmpty();
	}

	public Iterator<Strategy> getLongPutIterator(double determineValue) {
		return longPutList == null ? EMPTY_ITERATOR
				: longPutList.iterator(determineValue);
	}

	/**
	 * Raises the PUT tally, also for short equity moved in by addEquityToList.
	 */
	private void addLongPutList(Strategy longPut) {
		checkLongPutList();
		longPutList.add(longPut);
		getUnderlyingCount(
				longPut.getComponentStrategy().getItem()
						.getComponentExpireMillis()).addPutCount(
				(int) longPut.getTotalUnderlyingUnit());
	}

	private void checkLongPutList() {
		if (longPutList == null) {
			// Strike key descending (false), with PutComparator inside each strike.
			longPutList = new SortedMultiMap<Strategy>(StrikeFunction,
					PutComparator, false);
		}
	}

	public boolean hasShortPut() {
		return shortPutList != null && !shortPutList.isEmpty();
	}

	public Iterator<Strategy> getShortPutIterator() {
		return shortPutList == null ? EMPTY_ITERATOR : shortPutList.iterator();
	}

	/**
	 * Short units are tallied as negative PUT unless doCount is false.
	 */
	private void addShortPutList(Strategy shortPut, boolean doCount) {
		checkShortPutList();
		shortPutList.add(shortPut);
		if (doCount) {//if don't do the count, do remember note the CashCovered position.
			getUnderlyingCount(
					shortPut.getComponentStrategy().getItem()
							.getComponentExpireMillis())
					.addPutCount(-1 * (int) shortPut.getTotalUnderlyingUnit());
		}
	}

	private void checkShortPutList() {
		if (shortPutList == null) {
			shortPutList = new SortedList<Strategy>(PutExpirationComparator);
		}
	}

	public boolean hasDebitSpreadWithCalls() {
		return debitSpreadWithCallsList != null
				&& !debitSpreadWithCallsList.isEmpty();
	}

	public Iterator<Strategy> getDebitSpreadWithCallsIterator() {
		return debitSpreadWithCallsList == null ? EMPTY_ITERATOR
				: debitSpreadWithCallsList.iterator();
	}

	private void addDebitSpreadWithCallsList(Strategy debitSpreadWithCalls) {
		if (debitSpreadWithCallsList == null) {
			debitSpreadWithCallsList = new SortedList<Strategy>(SpreadDescOrdering);
		}
		debitSpreadWithCallsList.add(debitSpreadWithCalls);
	}

	public boolean hasCreditSpreadWithCalls() {
		return creditSpreadWithCallsList != null
				&& !creditSpreadWithCallsList.isEmpty();
	}

	public Iterator<Strategy> getCreditSpreadWithCallsIterator(
			double determineValue) {
		return creditSpreadWithCallsList == null ? EMPTY_ITERATOR
				: creditSpreadWithCallsList.iterator(determineValue);
	}

	private void addCreditSpreadWithCallsList(Strategy creditSpreadWithCalls) {
		if (creditSpreadWithCallsList == null) {
			// Spread key descending, with SpreadCommonComparator inside each key; the put credit
			// list uses the same setup.
			creditSpreadWithCallsList = new SortedMultiMap<Strategy>(
					SortingFormula.SpreadFunction,
					SortingFormula.SpreadCommonComparator, false);
		}
		creditSpreadWithCallsList.add(creditSpreadWithCalls);
	}

	public boolean hasDebitSpreadWithPuts() {
		return debitSpreadWithPutsList != null
				&& !debitSpreadWithPutsList.isEmpty();
	}

	public Iterator<Strategy> getDebitSpreadWithPutsIterator() {
		return debitSpreadWithPutsList == null ? EMPTY_ITERATOR
				: debitSpreadWithPutsList.iterator();
	}

	private void addDebitSpreadWithPutsList(Strategy debitSpreadWithPuts) {
		if (debitSpreadWithPutsList == null) {
			debitSpreadWithPutsList = new SortedList<Strategy>(SpreadDescOrdering);
		}
		debitSpreadWithPutsList.add(debitSpreadWithPuts);
	}

	public boolean hasCreditSpreadWithPuts() {
		return creditSpreadWithPutsList != null
				&& !creditSpreadWithPutsList.isEmpty();
	}

	//not single item long option.
	public Iterator<Strategy> getCreditSpreadWithPutsIterator(
			double determineValue) {
		return creditSpreadWithPutsList == null ? EMPTY_ITERATOR
				: creditSpreadWithPutsList.iterator(determineValue);
	}

	private void addCreditSpreadWithPutsList(Strategy creditSpreadWithPuts) {
		if (creditSpreadWithPutsList == null) {
			creditSpreadWithPutsList = new SortedMultiMap<Strategy>(
					SortingFormula.SpreadFunction,
					SortingFormula.SpreadCommonComparator, false);
		}
		creditSpreadWithPutsList.add(creditSpreadWithPuts);
	}

	public boolean hasShortStraddle() {
		return shortStraddleList != null && !shortStraddleList.isEmpty();
	}

	public Iterator<Strategy> getShortStraddleIterator() {
		return shortStraddleList == null ? EMPTY_ITERATOR : shortStraddleList
				.iterator();
	}

	/**
	 * Builds a fresh list from the short options in shortCallList plus newly created credit call
	 * spreads, sorted by ShortOptionComparator, so removal through the returned iterator affects
	 * only the copy. Reading the backing list skips SortedList's sort, since the copy is sorted
	 * here.
	 */
	public Iterator<Strategy> getShortCallByRequirementIterator() {
		List<Strategy> shortCallRequirement = new ArrayList<Strategy>(1);
		if (shortCallList != null) {
			Iterators.addAll(shortCallRequirement, Iterators.filter(shortCallList.list
							.iterator(), Predicates.and(
							StrategyFilters.NotZeroQuantityPredicate,
							StrategyFilters.IsShortOptionPredicate)));
		}
		if (creditSpreadWithCallsList != null) {
			Iterators.addAll(shortCallRequirement,
							Iterators.filter(creditSpreadWithCallsList.iterator(),
											Predicates.and(
											StrategyFilters.NotZeroQuantityPredicate,
											isNewlyCreatedStrategy)));
		}
		if (shortCallRequirement.size() > 1) {
			Collections.sort(shortCallRequirement, ShortOptionComparator);
		}
		return shortCallRequirement.iterator();
	}

	/**
	 * Put counterpart of getShortCallByRequirementIterator, drawing on shortPutList and newly
	 * created credit put spreads.
	 */
	public Iterator<Strategy> getShortPutByRequirementIterator() {
		List<Strategy> shortPutRequirement = new ArrayList<Strategy>(1);
		if (shortPutList != null) {
			Iterators.addAll(shortPutRequirement,
					Iterators.filter(
							shortPutList.list.iterator(),
							Predicates.and(
									StrategyFilters.NotZeroQuantityPredicate,
									StrategyFilters.IsShortOptionPredicate)));
		}
		if (creditSpreadWithPutsList != null) {
			Iterators.addAll(shortPutRequirement,
					Iterators.filter(
							creditSpreadWithPutsList.iterator(),
							Predicates.and(
									StrategyFilters.NotZeroQuantityPredicate,
									isNewlyCreatedStrategy)));
		}
		if (shortPutRequirement.size() > 1) {
			Collections.sort(shortPutRequirement, ShortOptionComparator);
		}
		return shortPutRequirement.iterator();
	}
	
	private void addShortStraddleList(Strategy shortStraddle) {
		if (shortStraddleList == null) {
			shortStraddleList = new SortedList<Strategy>(BuldupComparator);
		}
		shortStraddleList.add(shortStraddle);
	}

	public boolean hasCoveredCall() {
		return coveredCallList != null && !coveredCallList.isEmpty();
	}

	public Iterator<Strategy> getCoveredCallIterator() {
		return coveredCallList == null ? EMPTY_ITERATOR : coveredCallList
				.iterator();
	}

	/**
	 * Raises this expiration's COVEREDCALL tally, truncating the units to int.
	 */
	private void addCoveredCallList(Strategy coveredCall) {
		checkCoveredCallList();
		coveredCallList.add(coveredCall);
		getUnderlyingCount(
				coveredCall.getComponentStrategy().getItem()
						.getComponentExpireMillis()).addCoveredCallCount(
				(int) coveredCall.getTotalUnderlyingUnit());
	}

	private void checkCoveredCallList() {
		if (coveredCallList == null) {
			// Covered calls and covered puts share CoveredComparator.
			coveredCallList = new SortedList<Strategy>(CoveredComparator);
		}
	}

	public boolean hasCoveredPut() {
		return coveredPutList != null && !coveredPutList.isEmpty();
	}

	public Iterator<Strategy> getCoveredPutIterator() {
		return coveredPutList == null ? EMPTY_ITERATOR : coveredPutList
				.iterator();
	}

	private void addCoveredPutList(Strategy coveredPut) {
		checkCoveredPutList();
		coveredPutList.add(coveredPut);
		getUnderlyingCount(
				coveredPut.getComponentStrategy().getItem()
						.getComponentExpireMillis()).addCoveredPutCount(
				(int) coveredPut.getTotalUnderlyingUnit());
	}

	private void checkCoveredPutList() {
		if (coveredPutList == null) {
			coveredPutList = new SortedList<Strategy>(CoveredComparator);
		}
	}

	private void addCoveredList(Strategy covered) {
		if (coveredList == null) {
			coveredList = new ArrayList<Strategy>(1);
		}
		coveredList.add(covered);
	}

	private void addCashCoveredPutList(Strategy cashCoveredPut) {
		if (cashCoveredPutMap == null) {
			cashCoveredPutMap = new HashMap<Strategy, Strategy>(2);
		}
		// Keyed by the first key of the original-strategy bag, so a cash-covered put is expected
		// to come from a single short put; an empty bag makes next() throw NoSuchElementException.
		cashCoveredPutMap.put(cashCoveredPut.getOriginalStrategies().keySet().iterator().next(), cashCoveredPut);
	}
	
	private void addTemporaryList(Strategy temp) {
		if (tempList == null) {
			tempList = new ArrayList<Strategy>(1);
		}
		tempList.add(temp);
	}
	
	//add temporary strategy to corresponding list according to strategy type. Used after calculate same strategies' benefit.
	public void addTemporaryStrategyToList() {
		// Routes through addSpreadToList, so the tallies change only now, then empties the holding
		// list.
		if (tempList != null && !tempList.isEmpty()) {
			for (Strategy strategy : tempList) {
				addSpreadToList(strategy);
			}
			tempList.clear();
		}
	}
	
	/**
	 * Candidates for the call side of a short straddle: short calls, short equity, married
	 * strategies in longPutList and newly created credit call spreads, ordered by
	 * ShortStraddleComparator.
	 */
	//include short call(including ShortBox), short equity, married long put, credit spreads with calls.
	public Iterator<Strategy> getShortStraddleCallSide() {
		// Gathers candidates from four buckets into a fresh list. Reading the backing lists
		// directly skips their sort because the whole list is sorted here.
		List<Strategy> shortStraddleCallSide = new ArrayList<Strategy>(1);
		if (shortCallList != null) {
			Iterators.addAll(shortStraddleCallSide,
					Iterators.filter(
							shortCallList.list.iterator(),
							Predicates.and(
									StrategyFilters.NotZeroQuantityPredicate,
									StrategyFilters.IsShortOptionPredicate)));
		}
		if (shortEquityList != null) {
			Iterators.addAll(shortStraddleCallSide,
					Iterators.filter(
							shortEquityList.list.iterator(),
							StrategyFilters.NotZeroQuantityPredicate));
		}
		if (longPutList != null) {
			Iterators.addAll(shortStraddleCallSide,
					Iterators.filter(
							longPutList.iterator(),
							Predicates.and(
									StrategyFilters.NotZeroQuantityPredicate,
									StrategyFilters.IsMarriedPredicate)));
		}
		if (creditSpreadWithCallsList != null) {
			Iterators.addAll(shortStraddleCallSide,
					Iterators.filter(
							creditSpreadWithCallsList.iterator(),
							Predicates.and(
									StrategyFilters.NotZeroQuantityPredicate,
									isNewlyCreatedStrategy)));
		}
		if (shortStraddleCallSide.size() > 1) {
			Collections.sort(shortStraddleCallSide, ShortStraddleComparator);
		}
		return shortStraddleCallSide.iterator();
	}
	
	//include short put, long equity, married long call, credit spread with puts.
	public Iterator<Strategy> getShortStraddlePutSide() {
		// Mirror of getShortStraddleCallSide using the opposite-side buckets.
		List<Strategy> shortStraddlePutSide = new ArrayList<Strategy>(1);
		if (shortPutList != null) {
			Iterators.addAll(shortStraddlePutSide,
					Iterators.filter(
							shortPutList.list.iterator(),
							Predicates.and(
									StrategyFilters.NotZeroQuantityPredicate,
									StrategyFilters.IsShortOptionPredicate)));
		}
		if (longEquityList != null) {
			Iterators.addAll(shortStraddlePutSide,
					Iterators.filter(
							longEquityList.list.iterator(),
							StrategyFilters.NotZeroQuantityPredicate));
		}
		if (longCallList != null) {
			Iterators.addAll(shortStraddlePutSide,
					Iterators.filter(
							longCallList.iterator(),
							Predicates.and(
									StrategyFilters.NotZeroQuantityPredicate,
									StrategyFilters.IsMarriedPredicate)));
		}
		if (creditSpreadWithPutsList != null) {
			Iterators.addAll(shortStraddlePutSide,
					Iterators.filter(
							creditSpreadWithPutsList.iterator(),
							Predicates.and(
									StrategyFilters.NotZeroQuantityPredicate,
									isNewlyCreatedStrategy)));
		}
		if (shortStraddlePutSide.size() > 1) {
			Collections.sort(shortStraddlePutSide, ShortStraddleComparator);
		}
		return shortStraddlePutSide.iterator();
	}
	
	/**
	 * False until the first strategy is registered.
	 */
	private boolean isNewlyCreatedStrategy(Strategy strategy) {
		return newlyMatchedSet != null && newlyMatchedSet.contains(strategy);
	}

	public Predicate<Strategy> getIsNewlyCreatedStrategy() {
		return isNewlyCreatedStrategy;
	}
	
	private boolean addNewlyMatchedSet(Strategy newlyMatched) {
		if (newlyMatchedSet == null) {
			newlyMatchedSet = new HashSet<Strategy>(2);
		}
		return newlyMatchedSet.add(newlyMatched);
	}
	
	/**
	 * Creates the map and the tally on first use, so every counting add leaves an entry for its
	 * expiration.
	 */
	private StrategyList.UnderlyingCount getUnderlyingCount(
			Long expirationDate) {
		if (underlyingCounts == null) {
			underlyingCounts = new TreeMap<Long, UnderlyingCount>(Ordering
					.natural().reverse().nullsFirst());
		}
		UnderlyingCount result = underlyingCounts.get(expirationDate);
		if (result == null) {
			result = new UnderlyingCount();
			underlyingCounts.put(expirationDate, result);
		}
		return result;
	}
	
	/**
	 * Hands out up to usedQuantity of a long option's extra units for its expiration, running
	 * doAnalysis for that side first. The remaining married quantity also caps it, and both that
	 * quantity and the record are reduced. Extra 300, request 200 and married 150 return 150,
	 * leaving married 0 and extra 150. Expects analysisList to have run.
	 */
	public int useExtraLongQuantity(Strategy longOption, int usedQuantity) {
		Long expiration = longOption.getComponentStrategy().getItem()
				.getComponentExpireMillis();
		boolean isPut = longOption.isPut();
		UnderlyingCount underlyingCount = underlyingCounts.get(expiration);
		// only do analysis when first time to check
		if ((underlyingCount.doneAnalysis & (isPut ? 2 : 1)) == 0) {
			doAnalysis(underlyingCount, expiration, isPut);
		}
		int extraQuantity = !allowSpreadAnalysis ? Integer.MAX_VALUE : isPut ?
				underlyingCount.getExtraLongPut(longOption) : underlyingCount.getExtraLongCall(longOption);
		extraQuantity = Math.min(extraQuantity, usedQuantity);
		if (isPut) {
			extraQuantity = Math.min(extraQuantity, marriedPutQuantity);
			marriedPutQuantity -= extraQuantity;
			underlyingCount.addExtraLongPut(longOption, -extraQuantity);
		} else {
			extraQuantity = Math.min(extraQuantity, marriedCallQuantity);
			marriedCallQuantity -= extraQuantity;
			underlyingCount.addExtraLongCall(longOption, -extraQuantity);
		}
		return extraQuantity;
	}
	
	/**
	 * Hands out up to usedQuantity of the equity already assigned to a short option (short equity
	 * for puts, long equity for calls) and reduces that record. Unlike useExtraLongQuantity it
	 * does not trigger doAnalysis, so it reads whatever an earlier analysis left.
	 */
	public int useEquityQuantity(Strategy shortOption, int usedQuantity) {
		Long expiration = shortOption.getComponentStrategy().getItem()
				.getComponentExpireMillis();
		boolean isPut = shortOption.isPut();
		UnderlyingCount underlyingCount = underlyingCounts.get(expiration);
		int extraQuantity = !allowSpreadAnalysis ? Integer.MAX_VALUE : isPut ?
				underlyingCount.getUsedShortEquity(shortOption) : underlyingCount
						.getUsedLongEquity(shortOption);
		extraQuantity = Math.min(extraQuantity, usedQuantity);
		if (isPut) {
			underlyingCount.addUsedShortEquity(shortOption, -extraQuantity);
		} else {
			underlyingCount.addUsedLongEquity(shortOption, -extraQuantity);
		}
		return extraQuantity;
	}
	
	/**
	 * Caps a spread by the request and by what each leg has free; the long leg's tally is looked
	 * up under the short leg's expiration.
	 */
	public int checkSpreadQuantity(Strategy shortLeg, Strategy longLeg,
			int usedQuantity) {
		Long expiration = shortLeg.getComponentStrategy().getItem()
				.getComponentExpireMillis();
		return Math.min(usedQuantity,
				Math.min(checkShortSideAvailableQuantity(shortLeg, expiration),
						checkLongSideAvailableQuantity(longLeg, expiration)));
	}

	private int checkLongSideAvailableQuantity(Strategy longLeg, Long expiration) {
		UnderlyingCount underlyingCount = underlyingCounts.get(expiration);
		boolean isPut = longLeg.isPut();
		// only do analysis when first time to check
		if ((underlyingCount.doneAnalysis & (isPut ? 2 : 1)) == 0) {
			doAnalysis(underlyingCount, expiration, isPut);
		}
		// Free long units are the leg's total minus the extra units it holds for married use.
		return AbstractStrategyFactory.getTotalUnderlyingUnit(longLeg) -
				(isPut ? underlyingCount.getExtraLongPut(longLeg) :
					underlyingCount.getExtraLongCall(longLeg));
	}

	/**
	 * Free short units exclude those covered by equity or left naked; 500 units with 200
	 * equity-covered and 100 naked leave 200 for spreads.
	 */
	private int checkShortSideAvailableQuantity(Strategy shortLeg, Long expiration) {
		UnderlyingCount underlyingCount = underlyingCounts.get(expiration);
		return AbstractStrategyFactory.getTotalUnderlyingUnit(shortLeg) -
				(shortLeg.isPut() ? (underlyingCount.getUsedShortEquity(shortLeg) +
							underlyingCount.getLeftNakedPut(shortLeg))
						: (underlyingCount.getUsedLongEquity(shortLeg) +
							underlyingCount.getLeftNakedCall(shortLeg)));
	}
	
	/**
	 * Returns the naked units recorded for a single-item short option after that side's analysis
	 * has run once; other strategies, and those with no expiration, give 0.
	 */
	public int checkNakedQuantity(Strategy shortOption) {
		int result = 0;
		Long expiration = shortOption.getComponentStrategy().getItem()
				.getComponentExpireMillis();
		if (shortOption.isSingleItemStrategy() && expiration != null) { //naked option
			UnderlyingCount underlyingCount = underlyingCounts.get(expiration);
			boolean isPut = shortOption.isPut();
			// only do analysis when first time to check
			if ((underlyingCount.doneAnalysis & (isPut ? 2 : 1)) == 0) {
				doAnalysis(underlyingCount, expiration, isPut);
			}
			result = isPut ? underlyingCount.getLeftNakedPut(shortOption) :
					underlyingCount.getLeftNakedCall(shortOption);
		}
		return result;
	}

	/**
	 * Lazily fills one expiration and side's per-strategy records through OptionChainProcess. It
	 * pairs them with the first, highest-priced equity of the opposite kind: short equity for
	 * puts, long equity for calls. Unused equity counts as available only while the null-key
	 * extras are positive.
	 */
	private void doAnalysis(UnderlyingCount underlyingCount, Long expiration,
			boolean isPut) {
		// Returns without setting the doneAnalysis bit, so later checks call in again and return
		// here each time.
		if (!allowSpreadAnalysis) {
			return;
		}
		UnderlyingCount equityCount = underlyingCounts.get(null);
		if (isPut) {
			//remember equity quantity is negative, so underlyingCount's extraPutCount is possitive.
			// Takes the first element, which is the highest-priced equity under
			// ShortAgainstBoxComparator.
			Strategy equity = hasShortEquity() ? getShortEquityIterator().next() : null;
			boolean hasExtraEquity = equityCount != null &&
					equityCount.getExtraPutCount() > 0;
			//So the count will use used equity to generate long put first.
			if (underlyingCount.getExtraPutCount() > 0) {
				//When there are short equity we can't generate many long put.
				// The last argument groups as (married expiration set and this expiration on or
				// before it) or extra equity remains, since && binds tighter than ||.
				OptionChainProcess.findExtraLongOption(
						hasExtraEquity ? equityCount : null,
						hasExtraEquity ? equity : null, underlyingCount,
						expiration, isPut, shortPutList, getLongPutIterator(
								Double.NaN), allowNaked, marriedPutExpiration != null &&
								expiration <= marriedPutExpiration || hasExtraEquity);
			}
			//Have used short equity or have naked short put or have extra put. The final case would lead to find calendar spread.
			// The short-side search runs when this expiration used equity or left shorts naked. It
			// also runs when the expiration has no extra puts but unused equity remains.
			if (underlyingCount.getUsedShortEquityCount() > 0 ||
					underlyingCount.getLeftNakedPutCount() > 0) {
				OptionChainProcess.findExtraShortOption(equityCount, equity,
						underlyingCount, expiration, isPut, getShortPutIterator(),
						getLongPutIterator(Double.NaN), allowNaked);
			} else if (underlyingCount.getExtraPutCount() <= 0 && hasExtraEquity) {
				OptionChainProcess.findExtraShortOption(equityCount, equity,
						underlyingCount, expiration, isPut, getShortPutIterator(),
						getLongPutIterator(Double.NaN), allowNaked);
			}
			// Reached only when bit 2 was clear, so adding 2 sets that bit.
			underlyingCount.doneAnalysis += 2;
		} else {
			// The call side mirrors the put side, using long equity, the call lists and
			// marriedCallExpiration.
			Strategy equity = hasLongEquity() ? getLongEquityIterator().next() : null;
			boolean hasExtraEquity = equityCount != null
					&& equityCount.getExtraCallCount() > 0;
			if (underlyingCount.getExtraCallCount() > 0) {
				OptionChainProcess.findExtraLongOption(
						hasExtraEquity ? equityCount : null,
						hasExtraEquity ? equity : null, underlyingCount,
						expiration, isPut, shortCallList, getLongCallIterator(
								Double.NaN), allowNaked,
						marriedCallExpiration != null && expiration <= marriedCallExpiration || hasExtraEquity);
			}
			if (underlyingCount.getUsedLongEquityCount() > 0 ||
					underlyingCount.getLeftNakedCallCount() > 0) {
				OptionChainProcess.findExtraShortOption(equityCount, equity,
						underlyingCount, expiration, isPut, getShortCallIterator(),
						getLongCallIterator(Double.NaN), allowNaked);
			} else if (underlyingCount.getExtraCallCount() <= 0 && hasExtraEquity) {
				OptionChainProcess.findExtraShortOption(equityCount, equity,
						underlyingCount, expiration, isPut, getShortCallIterator(),
						getLongCallIterator(Double.NaN), allowNaked);
			}
			underlyingCount.doneAnalysis += 1;
		}
	}
	
	/**
	 * Math.rint rounds halves to the even neighbour: 2.5 gives 2, 3.5 gives 4, 2.6 gives 3.
	 */
	public static int round(double value) {
		return (int) Math.rint(value);
	}
	
	public String getAccountId() {
		return accountId;
	}

	/**
	 * Buckets elements by a Double key in a TreeMap, ascending or descending, with each key
	 * holding a SortedList ordered by listComparator. Iteration can start at a chosen key and fan
	 * outward.
	 */
	private static class SortedMultiMap<E> implements Iterable<E> {
		private final Function<E, Double> keyFunction;
		private final Comparator<E> listComparator;
		private final boolean isKeyAsc;
		private final SortedMap<Double, SortedList<E>> multiMap;

		public SortedMultiMap(Function<E, Double> keyFunction,
				Comparator<E> listComparator, boolean isKeyAsc) {
			this.keyFunction = keyFunction;
			this.listComparator = listComparator;
			this.isKeyAsc = isKeyAsc;
			if (isKeyAsc) {
				multiMap = new TreeMap<Double, SortedList<E>>();
			} else {
				multiMap = new TreeMap<Double, SortedList<E>>(Collections
						.<Double> reverseOrder());
			}
		}

		public Iterator<E> iterator() {
			return iterator(Double.NaN);
		}

		/**
		 * With a value, the key equal to it comes first, then the head-side keys moving away from
		 * it, then the tail side in map order. Ascending keys 90, 100, 110, 120 with value 100
		 * give 100, 90, 110, 120. The 1e-10 nudge puts an equal key into the head part.
		 */
		public Iterator<E> iterator(final double value) {
			return new Iterator<E>() {
				private double theValue =
						Double.isNaN(value) || value == 0 ? Double.NaN
								: isKeyAsc ? (value + 1e-10)
										: (value - 1e-10);
				private Iterator<Double> headKeyReverseIterator;
				private Iterator<SortedList<E>> tailValueIterator;
				private Iterator<E> currentIterator;
				{
					SortedMap<Double, SortedList<E>> part;
					// The head keys are copied and reversed so iteration walks outward from the
					// value.
					if (!Double.isNaN(theValue)) {
						part = multiMap.headMap(theValue);
						if (!part.isEmpty()) {
							//head part should do a reverse iterator.
							ArrayList<Double> firstPartKeyList =
									new ArrayList<Double>(part.keySet());
							Collections.reverse(firstPartKeyList);
							headKeyReverseIterator =
									firstPartKeyList.iterator();
						}
						part = multiMap.tailMap(theValue);
					} else {
						part = multiMap;
					}
					if (!part.isEmpty()) {
						tailValueIterator = part.values().iterator();
					}
				}

				// Head keys are looked up again in the map, while tail lists come from the values
				// view. An empty list still returns true with no current iterator, so hasNext
				// moves on to the next key.
				private boolean getNextEntry() {
					currentIterator = null;
					if (headKeyReverseIterator != null
							&& headKeyReverseIterator.hasNext()) {
						SortedList<E> list =
								multiMap.get(headKeyReverseIterator.next());
						if (!list.isEmpty()) {
							currentIterator = list.iterator();
						}
						return true;
					}
					if (tailValueIterator != null
							&& tailValueIterator.hasNext()) {
						SortedList<E> list = tailValueIterator.next();
						if (!list.isEmpty()) {
							currentIterator = list.iterator();
						}
						return true;
					}
					return false;
				}

				public boolean hasNext() {
					while (currentIterator == null
							|| !currentIterator.hasNext()) {
						if (!getNextEntry()) {
							return false;
						}
					}
					return true;
				}

				public E next() {
					if (hasNext()) {
						return currentIterator.next();
					}
					throw new NoSuchElementException();
				}

				// Removes from the current key's list; the key stays in the map even when its list
				// empties, which is why isEmpty scans every list.
				public void remove() {
					if (currentIterator != null) {
						currentIterator.remove();
					} else {
						throw new IllegalStateException();
					}
				}
			};
		}

		/**
		 * Elements with exactly equal Double keys share one SortedList.
		 */
		public void add(E element) {
			Double key = keyFunction.apply(element);
			SortedList<E> list = multiMap.get(key);
			if (list == null) {
				list = new SortedList<E>(listComparator);
				multiMap.put(key, list);
			}
			list.add(element);
		}

		/**
		 * True when every key's list is empty, so lists emptied through remove do not count.
		 */
		public boolean isEmpty() {
			for (SortedList<E> list : multiMap.values()) {
				if (!list.isEmpty()) {
					return false;
				}
			}
			return true;
		}
	}

	/**
	 * ArrayList that is sorted lazily: add marks it unsorted, and iterator sorts first when
	 * needed. Outer code appends to list directly and clears isSorted itself to get the same
	 * effect.
	 */
	protected static class SortedList<E> implements Iterable<E> {
		private final List<E> list = new ArrayList<E>(1);
		private final Comparator<E> comparator;
		private boolean isSorted;
		
		public SortedList(Comparator<E> comparator) {
			this.comparator = comparator;
			this.isSorted = false;
		}

		//Should call ensureSorted() before use list. and other operation.
		private void ensureSorted() {
			// Lists of zero or one element stay flagged unsorted, which costs only a size check
			// next time.
			if (!isSorted && list.size() > 1) {
				Collections.sort(list, comparator);
				isSorted = true;
			}
		}

		public Iterator<E> iterator() {
			ensureSorted();
			return list.iterator();
		}

		public boolean add(E element) {
			isSorted = false;
			return list.add(element);
		}

		public boolean isEmpty() {
			return list.isEmpty();
		}
	}
	
	/**
	 * Per-expiration tallies by TYPE, plus per-strategy unit records filled by OptionChainProcess.
	 * Every TYPE starts at 0, so count lookups never yield null. The records are created on first
	 * add and read as 0 when absent.
	 */
	protected static class UnderlyingCount {
		private enum TYPE {
			CALL, COVEREDPUT, PUT, COVEREDCALL, EXTRACALL, EXTRAPUT, USEDLONGEQUITY, USEDSHORTEQUITY,
			LEFTNAKEDCALL, LEFTNAKEDPUT
		}
		
		private Map<TYPE, Integer> counts = new EnumMap<TYPE, Integer>(TYPE.class);
		//When adding extra option, we need to reduce extra long option or short equity. Because short option and long option are always put off than long equity.
		private HashBag<Strategy> extraLongCall;
		private HashBag<Strategy> extraLongPut;
		
		private HashBag<Strategy> usedLongEquity;
		private HashBag<Strategy> usedShortEquity;
		private HashBag<Strategy> leftNakedCall;
		private HashBag<Strategy> leftNakedPut;
		
		/**
		 * Bit set: 1 after the call-side doAnalysis, 2 after the put side.
		 */
		private int doneAnalysis = 0;
		
		{
			for (TYPE type : TYPE.values()) {
				counts.put(type, 0);
			}
		}
		
		//For individual Strategy, those 4 value are always > 0.
		protected int getCallCount() {
			return counts.get(TYPE.CALL);
		}
		
		protected int getCoveredPutCount() {
			return counts.get(TYPE.COVEREDPUT);
		}
		
		protected int getPutCount() {
			return counts.get(TYPE.PUT);
		}
		
		protected int getCoveredCallCount() {
			return counts.get(TYPE.COVEREDCALL);
		}
		
		//These two value may < 0 for not enough underlying equity to happen.
		protected int getExtraCallCount() {
			return counts.get(TYPE.EXTRACALL);
		}
		
		protected int getExtraPutCount() {
			return counts.get(TYPE.EXTRAPUT);
		}
		
		protected int getUsedLongEquityCount() {
			return counts.get(TYPE.USEDLONGEQUITY);
		}
		
		protected int getUsedShortEquityCount() {
			return counts.get(TYPE.USEDSHORTEQUITY);
		}
		
		protected int getLeftNakedCallCount() {
			return counts.get(TYPE.LEFTNAKEDCALL);
		}
		
		protected int getLeftNakedPutCount() {
			return counts.get(TYPE.LEFTNAKEDPUT);
		}
		
		protected void addCallCount(int count) {
			addValue(TYPE.CALL, count);
		}
		
		protected void addCoveredPutCount(int count) {
			addValue(TYPE.COVEREDPUT, count);
		}
		
		protected void addPutCount(int count) {
			addValue(TYPE.PUT, count);
		}
		
		protected void addCoveredCallCount(int count) {
			addValue(TYPE.COVEREDCALL, count);
		}
		
		protected void addExtraCallCount(int count) {
			addValue(TYPE.EXTRACALL, count);
		}
		
		protected void addExtraPutCount(int count) {
			addValue(TYPE.EXTRAPUT, count);
		}
		
		protected void addUsedLongEquityCount(int count) {
			addValue(TYPE.USEDLONGEQUITY, count);
		}
		
		protected void addUsedShortEquityCount(int count) {
			addValue(TYPE.USEDSHORTEQUITY, count);
		}
		
		protected void addLeftNakedCallCount(int count) {
			addValue(TYPE.LEFTNAKEDCALL, count);
		}
		
		protected void addLeftNakedPutCount(int count) {
			addValue(TYPE.LEFTNAKEDPUT, count);
		}
		
		private void addValue(TYPE type, int count) {
			counts.put(type, counts.get(type) + count);
		}
		
		/**
		 * Sums every TYPE count from newCount; the per-strategy records are not merged.
		 */
		protected void add(UnderlyingCount newCount) {
			for (TYPE type : TYPE.values()) {
				counts.put(type, counts.get(type) + newCount.counts.get(type));
			}
		}
		
		protected void clearCallCount() {
			counts.put(TYPE.CALL, 0);
		}
		
		protected void clearPutCount() {
			counts.put(TYPE.PUT, 0);
		}
		
		protected int getExtraLongCall(Strategy strategy) {
			return getUnit(extraLongCall, strategy);
		}
		
		protected void addExtraLongCall(Strategy strategy, int unit) {
			if (extraLongCall == null) {
				extraLongCall = new HashBag<Strategy>(2);
			}
			extraLongCall.add(strategy, unit);
		}
		
		protected int getExtraLongPut(Strategy strategy) {
			return getUnit(extraLongPut, strategy);
		}
		
		protected void addExtraLongPut(Strategy strategy, int unit) {
			if (extraLongPut == null) {
				extraLongPut = new HashBag<Strategy>(2);
			}
			extraLongPut.add(strategy, unit);
		}
		
		protected int getUsedLongEquity(Strategy strategy) {
			return getUnit(usedLongEquity, strategy);
		}
		
		protected void addUsedLongEquity(Strategy strategy, int unit) {
			if (usedLongEquity == null) {
				usedLongEquity = new HashBag<Strategy>(2);
			}
			usedLongEquity.add(strategy, unit);
		}
		
		protected int getUsedShortEquity(Strategy strategy) {
			return getUnit(usedShortEquity, strategy);
		}
		
		protected void addUsedShortEquity(Strategy strategy, int unit) {
			if (usedShortEquity == null) {
				usedShortEquity = new HashBag<Strategy>(2);
			}
			usedShortEquity.add(strategy, unit);
		}
		
		protected int getLeftNakedCall(Strategy strategy) {
			return getUnit(leftNakedCall, strategy);
		}
		
		protected void addLeftNakedCall(Strategy strategy, int unit) {
			if (leftNakedCall == null) {
				leftNakedCall = new HashBag<Strategy>(2);
			}
			leftNakedCall.add(strategy, unit);
		}
		
		protected int getLeftNakedPut(Strategy strategy) {
			return getUnit(leftNakedPut, strategy);
		}
		
		protected void addLeftNakedPut(Strategy strategy, int unit) {
			if (leftNakedPut == null) {
				leftNakedPut = new HashBag<Strategy>(2);
			}
			leftNakedPut.add(strategy, unit);
		}
		
		/**
		 * Stored values are rounded with Math.rint; a missing record or entry gives 0.
		 */
		private int getUnit(HashBag<Strategy> units, Strategy strategy) {
			Double unit = units == null ? null : units.get(strategy);
			return unit == null ? 0 : StrategyList.round(unit);
		}
	}
}
