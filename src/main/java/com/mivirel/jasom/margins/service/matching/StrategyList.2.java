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

public class StrategyList {
    public static final Iterator<Strategy> EMPTY_ITERATOR = Collections.<Strategy>emptyList().iterator();
    private static final List<String> volatilityCusips = Arrays.asList("12497K100", "1248X5106", "1248W0108", "VIX", "VXN", "RVX");
    private static final Ordering<Strategy> CallComparator = Ordering.compound(Arrays.asList(SortingFormula.getTypeComparator(false), SortingFormula.SpreadStrikeComparator, SortingFormula.NakedCommonComparator));
    private static final Ordering<Strategy> PutComparator = Ordering.compound(Arrays.asList(SortingFormula.getTypeComparator(true), SortingFormula.SpreadStrikeComparator.reverse(), SortingFormula.NakedCommonComparator));
    private static final Ordering<Strategy> CallExpirationComparator = Ordering.compound(Arrays.asList(SortingFormula.ExpirationComparator, SortingFormula.StrikeComparator, SortingFormula.getTypeComparator(false), SortingFormula.SpreadStrikeComparator, SortingFormula.OtherAttributeComparator));
    private static final Ordering<Strategy> PutExpirationComparator = Ordering.compound(Arrays.asList(SortingFormula.ExpirationComparator, SortingFormula.StrikeComparator.reverse(), SortingFormula.getTypeComparator(true), SortingFormula.SpreadStrikeComparator.reverse(), SortingFormula.OtherAttributeComparator));
    private static final Ordering<Strategy> SpreadDescOrdering = SortingFormula.SpreadComparator.compound(SortingFormula.SpreadCommonComparator);
    private static final Ordering<Strategy> SpreadAscOrdering = SortingFormula.SpreadComparator.reverse().compound(SortingFormula.SpreadCommonComparator);
    /**
     * Keeps non-zero, non-complex strategies. Among single items it drops only a sold non-option
     * in the Margin sub-account.
     */
    private static final Predicate<Strategy> MatchableStrategyFilter = Predicates.and(StrategyFilters.NotZeroQuantityPredicate, new Predicate<Strategy>() {
        public boolean apply(Strategy input) {
            Component c = input.getComponentStrategy().getItem();
            return !input.isComplexStrategy() &&
                    (!input.isSingleItemStrategy() || c.getSecurity().isOption() || c.isBuy() ||
                            c.getSubAccountType() != SubAccount.SubAccountType.Margin);
        }
    });
    /**
     * Highest calculated price first, so equity iterators and doAnalysis start with that entry.
     */
    private static final Ordering<Strategy> ShortAgainstBoxComparator = Ordering.natural().onResultOf(new Function<Strategy, Double>() {
        public Double apply(Strategy from) {
            return from.getComponentStrategy().getItem().getCalculatedPrice();
        }
    }).reverse().compound(SortingFormula.OtherAttributeComparator);
    private static final Predicate<Strategy> ShortAgainstBoxPredicate = new Predicate<Strategy>() {
        public boolean apply(Strategy input) {
            Component item = input.getComponentStrategy().getItem();
            Security sec = item.getSecurity();
            return input.isNakedStrategy() && item.isMarginable() &&
                    sec instanceof Equity;
        }
    };
    private static final Ordering<Strategy> ShortSpreadComparator = Ordering.compound(Arrays.asList(Ordering.natural().onResultOf(new Function<Strategy, Double>() {
        public Double apply(Strategy from) {
            Requirement maintRequirement = from.getOptionRequirement();
            return maintRequirement != null ? maintRequirement.getPerUnit() : ((AbstractSpread) from).getSpread();
        }
    }).reverse(), Ordering.natural().onResultOf(new Function<Strategy, Boolean>() {
        public Boolean apply(Strategy from) {
            return (from instanceof AbstractSpread);
        }
    }).reverse(), Ordering.natural().onResultOf(new Function<Strategy, Double>() {
        public Double apply(Strategy from) {
            double strike = from.getComponentStrategy().getComponentStrike();
            return from.isPut() ? -strike : strike;
        }
    }), Ordering.natural().onResultOf(new Function<Strategy, Boolean>() {
        public Boolean apply(Strategy from) {
            return ((AbstractSpread) from).isCalendar();
        }
    }).reverse(), SortingFormula.OtherAttributeComparator));
    private static final Function<Strategy, Double> MaintRequiementAmountFunction = new Function<Strategy, Double>() {
        public Double apply(Strategy from) {
            // Null maps to 0, so composed functions may yield null.
            return from == null ? 0 : from.getMatchingRequirementAmount(100);
        }
    };
    /**
     * Highest requirement first; on a tie, short options come before other kinds.
     */
    private static final Ordering<Strategy> ShortOptionComparator = Ordering.natural().onResultOf(MaintRequiementAmountFunction).reverse().compound(Ordering.natural().onResultOf(Functions.forPredicate(StrategyFilters.IsShortOptionPredicate)).reverse());
    /**
     * Lowest requirement of the option side first.
     */
    private static final Ordering<Strategy> CoveredComparator = Ordering.natural().onResultOf(Functions.compose(MaintRequiementAmountFunction, AbstractCoveredFactory.GetOptionSideFunction)).compound(SortingFormula.OtherAttributeComparator);
    /**
     * Married first, then equity, then single items, then higher requirement, then higher
     * short-option requirement.
     */
    private static final Ordering<Strategy> ShortStraddleComparator = Ordering.compound(Arrays.asList(Ordering.natural().onResultOf(Functions.forPredicate(StrategyFilters.IsMarriedPredicate)).reverse(), Ordering.natural().onResultOf(Functions.forPredicate(StrategyFilters.IsEquityPredicate)).reverse(), Ordering.natural().onResultOf(Functions.forPredicate(StrategyFilters.IsSingleItemPredicate)).reverse(), Ordering.natural().onResultOf(MaintRequiementAmountFunction).reverse(),
            Ordering.natural().onResultOf(Functions.compose(MaintRequiementAmountFunction, ShortStraddleFactory.GetShortOptionFunction)).reverse(), SortingFormula.OtherAttributeComparator));
    //ShortStraddle will put ahead of other strategies
    private static final Ordering<Strategy> BuldupComparator = Ordering.natural().onResultOf(new Function<Strategy, Boolean>() {
        public Boolean apply(Strategy from) {
            return !(from instanceof ShortStraddle);
        }
    }).compound(SortingFormula.StrikeComparator);
    private static final Function<Map.Entry<Component, Double>, Component> EntryToComponentFunction = new Function<Map.Entry<Component, Double>, Component>() {
        public Component apply(Map.Entry<Component, Double> from) {
            return from.getKey();
        }
    };
    private static final Function<Component, Component.ComponentType> ComponentTypeFunction = new Function<Component, Component.ComponentType>() {
        public Component.ComponentType apply(Component from) {
            return from.getComponentType();
        }
    };
    /**
     * Long equity keys to MAX_VALUE and short equity to 0. Long equity therefore sorts after every
     * option in the ascending long-call map, and short equity after every positive strike in the
     * descending long-put map.
     */
    private static final Function<Strategy, Double> StrikeFunction = new Function<Strategy, Double>() {
        public Double apply(Strategy from) {
            if (StrategyFilters.IsEquityPredicate.apply(from)) {
                //0 is a little wierd because it may conflict with Strike 0. But I think nobody will try to use different option classes and give strike 0 to
                //both options.
                return from.getComponentStrategy().getItem().isBuy() ? Double.MAX_VALUE : 0.0;
            } else {
                return SortingFormula.StrikeFunction.apply(from);
            }
        }
    };
    //instance fields
    private Security underlying;
    private boolean isAmericanStyle;
    private boolean isVolatilityIndex;
    private boolean isFRO;
    private final List<Strategy> originalList;
    private List<Strategy> tempList;//saves complex strategy to temporary, add back to specific list after checking with benefit.
    private Collection<Strategy> filteredList;
    private SortedList<Strategy> longEquityList;
    private SortedList<Strategy> shortEquityList;
    private SortedMultiMap<Strategy> longCallList;
    private SortedList<Strategy> shortCallList;
    private SortedMultiMap<Strategy> longPutList;
    private SortedList<Strategy> shortPutList;
    private SortedList<Strategy> debitSpreadWithCallsList;
    private SortedMultiMap<Strategy> creditSpreadWithCallsList;
    private SortedList<Strategy> debitSpreadWithPutsList;
    private SortedMultiMap<Strategy> creditSpreadWithPutsList;
    private SortedList<Strategy> shortStraddleList;
    private SortedList<Strategy> coveredCallList;
    private SortedList<Strategy> coveredPutList;
    private Map<Strategy, Strategy> cashCoveredPutMap;
    private List<Strategy> coveredList;
    private Set<Strategy> newlyMatchedSet;
    private Map<Long, UnderlyingCount> underlyingCounts;
    private Long marriedCallExpiration = null;
    private Long marriedPutExpiration = null;
    private int marriedCallQuantity;
    private int marriedPutQuantity;
    private final Ordering<Map.Entry<Component, Double>> componentComparator;
    private final Predicate<Strategy> isNewlyCreatedStrategy;
    private final String accountId;
    private final boolean allowNaked;
    private boolean allowSpreadAnalysis;

    public StrategyList(List<Strategy> originalList, final String accountId, final boolean allowNaked, boolean allowSpread) {
        this.accountId = accountId;
        this.allowNaked = allowNaked;
        allowSpreadAnalysis = allowSpread;
        this.originalList = originalList;
        initMatchingLists();
        // underlying is set by initMatchingLists, so the comparator must be built after it.
        componentComparator = setComponentComparator(underlying);
        // Wraps the method so filters see the newly matched set as it is at each call.
        isNewlyCreatedStrategy = new Predicate<Strategy>() {
            public boolean apply(Strategy input) {
                return StrategyList.this.isNewlyCreatedStrategy(input);
            }
        };
    }

    /**
     * Sorts every matchable strategy into the list for its kind. The first option found fixes
     * underlying and the style, volatility and FRO flags; each strategy before it overwrites
     * underlying.
     */
    private void initMatchingLists() {
        boolean isTypeSet = false;
        Order firstOrder = null;
        Strategy strategy;
        Iterator<Strategy> iterator = Iterators.filter(originalList.iterator(), MatchableStrategyFilter);
        while (iterator.hasNext()) {
            strategy = iterator.next();
            if (!isTypeSet) {
                ComponentStrategy cs = strategy.getComponentStrategy();
                Security security = cs.getItem().getSecurity();
                underlying = cs.getUnderlyingSecurity();
                if (security.isOption()) {
                    Option option = (Option) security;
                    isAmericanStyle = !option.isEuropeanStyleOption();
                    // A listed underlying CUSIP marks a volatility index, which turns spread
                    // analysis off below.
                    isVolatilityIndex = volatilityCusips.contains(cs.getUnderlyingSecurity().getCusip());
                    isFRO = option.isFROOption();
                    if (isVolatilityIndex) {
                        allowSpreadAnalysis = false;
                    }
                    isTypeSet = true;
                }
            }
            // Spread analysis stays on only while every strategy with a flatten order shares the
            // same one, compared by reference.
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
                if (isPut == null) {
                    if (isLong) {
                        addLongEquityList(strategy);
                    } else {
                        addShortEquityList(strategy);
                    }
                } else {
                    if (isPut) {
                        if (isLong) {
                            addLongPutList(strategy);
                        } else {
                            addShortPutList(strategy, true);
                        }
                    } else {
                        if (isLong) {
                            addLongCallList(strategy);
                        } else {
                            addShortCallList(strategy, true);
                        }
                    }
                }
            } else if (strategy instanceof ShortStraddle) {
                Component lastComponent = strategy.getLastComponentStrategy().getItem();

                // A short straddle is kept only if its last leg is a put, or, for European style,
                // both legs share an expiration.
                if (((Option) lastComponent.getSecurity()).isPut() ||
                        (canMatchShortBoxSpread() && lastComponent.getComponentExpireMillis().equals
                                (strategy.getComponentStrategy().getItem().getComponentExpireMillis()))) {
                    addShortStraddleList(strategy);
                }
            } else {
                addSpreadToList(strategy);
            }
        }
        //The adjusting of UnderlyingCount couldn't be done at this time. And the count should adding the extra equity quantity.
    }

    /**
     * Strike against underlying, descending; ties go by component type, ascending.
     */
    private Ordering<Map.Entry<Component, Double>> setComponentComparator(final Security underlying) {
        return Ordering.natural().onResultOf(Functions.compose(new Function<Component, Double>() {
            public Double apply(Component from) {
                return from.getComponentStrike(underlying);
            }
        }, EntryToComponentFunction)).reverse().compound
                (Ordering.natural().onResultOf(Functions.compose(ComponentTypeFunction, EntryToComponentFunction)));
    }

    public Ordering<Map.Entry<Component, Double>> getComponentComparator() {
        return componentComparator;
    }

    /**
     * Married strategies go to the opposite long lists: the call side to long puts, the put side
     * to long calls. Credit spreads go to the spread-keyed multimaps and debit spreads to sorted
     * lists. A debit spread with zero spread is dropped.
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
     * Copies equity into the short option lists only when a married expiration exists. No counts
     * change, and the lists are marked for re-sorting.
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
     * Long equity joins the long call list and short equity the long put list, which also counts
     * them. Zero-quantity equity is removed from its equity list instead.
     */
    private void addEquityToList() {
        Iterator<Strategy> iterator;
        Strategy strategy;
        if (hasLongEquity()) {
            iterator = getLongEquityIterator();
            while (iterator.hasNext()) {
                strategy = iterator.next();
                if (strategy.getComponentStrategy().getQuantity() != 0) {
                    addLongCallList(strategy);
                } else {
                    iterator.remove();
                }
            }
        }
        if (hasShortEquity()) {
            iterator = getShortEquityIterator();
            while (iterator.hasNext()) {
                strategy = iterator.next();
                if (strategy.getComponentStrategy().getQuantity() != 0) {
                    addLongPutList(strategy);
                } else {
                    iterator.remove();
                }
            }
        }
    }

    /**
     * Swaps each short put that has a cash-covered version in place. listIterator.set keeps the
     * position, and isSorted is left as it was. The map is then dropped, so later cash-covered
     * puts start a new one.
     */
    private void addCashCoveredPutToList() {
        if (cashCoveredPutMap != null) {
            ListIterator<Strategy> listIterator = shortPutList.list.listIterator();
            Strategy cashCoveredPut;
            while (listIterator.hasNext()) {
                cashCoveredPut = cashCoveredPutMap.get(listIterator.next());
                if (cashCoveredPut != null) {
                    listIterator.set(cashCoveredPut);
                }
            }
            cashCoveredPutMap.clear();
            cashCoveredPutMap = null;
        }
    }

    /**
     * Order matters here. First the lists are completed. Then the counts are netted across
     * expirations to fix the married expirations and quantities. Only then are equity and covered
     * strategies copied into the opposite lists. Returns true when long-equity units exceed
     * short-equity units.
     */
    protected boolean analysisList() {
        addCashCoveredPutToList();
        // Equity has to be in the call and put lists first, so the null-keyed counts exist before
        // the loop below.
        addEquityToList();
        boolean result = false;
        //Do the extra equity subtraction and other work.
        if (underlyingCounts != null) {
            UnderlyingCount equityCount = null;
            UnderlyingCount previousExpirationCount = null;
            Long expirationDate;
            boolean needMarriedCall = false, needMarriedPut = false;
            // Visits the null entry first, then expirations from latest to earliest, because of
            // the map's comparator.
            for (Map.Entry<Long, UnderlyingCount> entry : underlyingCounts.entrySet()) {
                expirationDate = entry.getKey();
                UnderlyingCount underlyingCount = entry.getValue();
                if (expirationDate == null) {
                    // Works on a copy, so the null entry's own counts stay as added. What is left
                    // in the copy is stored back as extra equity after the loop.
                    equityCount = new UnderlyingCount();
                    equityCount.add(underlyingCount);
                    // Long equity is counted as calls and short equity as puts, because
                    // addEquityToList puts them into the long call and long put lists.
                    needMarriedCall = equityCount.getPutCount() > 0;
                    needMarriedPut = equityCount.getCallCount() > 0;
                    //The flag means that whether we have sold short more shares than we own available.
                    result = equityCount.getCallCount() > equityCount.getPutCount();
                } else if (allowSpreadAnalysis) {
                    //At last, we will get marriedCallExpiration, marriedPutExpiration.
                    int count = useEquityIfNeeded(underlyingCount, previousExpirationCount, equityCount, true);
                    // A count of zero or less breaks the run. marriedCallExpiration ends as the
                    // latest expiration of the final unbroken run of positive counts, or null if
                    // the earliest expiration's count is not positive. Example: net counts +3, -1,
                    // +2, +4 from latest to earliest end on the third of those expirations.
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
                    // This expiration's extra counts are added into the next, earlier one.
                    previousExpirationCount = underlyingCount;
                } else {
                    // Without spread analysis every expiration qualifies. The last assignment, the
                    // earliest expiration, wins, and married quantities are unlimited.
                    marriedCallExpiration = expirationDate;
                    marriedPutExpiration = expirationDate;
                    marriedCallQuantity = Integer.MAX_VALUE;
                    marriedPutQuantity = Integer.MAX_VALUE;
                }
            }
            // previousExpirationCount is the earliest expiration here, so its leftover extra
            // becomes the married quantity.
            if (previousExpirationCount != null) {
                if (marriedCallExpiration != null) {
                    marriedCallQuantity = previousExpirationCount.getExtraCallCount();
                }
                if (marriedPutExpiration != null) {
                    marriedPutQuantity = previousExpirationCount.getExtraPutCount();
                }
            }
            // Equity left after covering short options is recorded as extra on the null entry.
            // doAnalysis reads it as hasExtraEquity.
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
        // Must follow the loop, since it depends on the married expirations just computed.
        addEquityToReverseList();
        addCoveredPutToList();
        addCoveredCallToList();
        return result;
    }

    /**
     * Covered strategies expiring on or before marriedCallExpiration move to the short call list
     * without changing counts.
     */
    public void addCoveredPutToList() {
        final Iterator<Strategy> iterator;
        Strategy strategy;
        if (coveredList != null && !coveredList.isEmpty()) {
            checkCoveredPutList();
            coveredPutList.list.addAll(coveredList);//For one security couldn't be long option and short equity, so it's safe to use addAll.
            coveredPutList.isSorted = false;
            coveredList.clear();
        }
        if (marriedCallExpiration != null && hasCoveredPut()) {
            iterator = coveredPutList.list.iterator();
            while (iterator.hasNext()) {
                strategy = iterator.next();
                if (strategy.getComponentStrategy().getItem().getComponentExpireMillis() <= marriedCallExpiration) {
                    addShortCallList(strategy, false);
                    iterator.remove();
                }
            }
        }
    }

    /**
     * Covered strategies expiring on or before marriedPutExpiration move to the short put list
     * without changing counts.
     */
    public void addCoveredCallToList() {
        final Iterator<Strategy> iterator;
        Strategy strategy;
        //coveredCallList would be used twice. One copy full when adding to call list, another send to covered put list.
        if (coveredList != null && !coveredList.isEmpty()) {
            checkCoveredCallList();
            coveredCallList.list.addAll(coveredList);
            coveredCallList.isSorted = false;
            coveredList.clear();
        }
        if (marriedPutExpiration != null && hasCoveredCall()) {
            iterator = coveredCallList.list.iterator();
            while (iterator.hasNext()) {
                strategy = iterator.next();
                if (strategy.getComponentStrategy().getItem().getComponentExpireMillis() <= marriedPutExpiration) {
                    addShortPutList(strategy, false);
                    iterator.remove();
                }
            }
        }
    }

    /**
     * Nets one expiration's call (or put) count with the extra carried from the later expiration.
     * When the result is negative, the shortfall is covered from equity. Example for calls: a
     * count of -5 with 3 equity units clears the equity, records 3 used and 2 left naked, and
     * returns -2. A count of -5 with 8 units leaves 3 units of equity, records 5 used, and returns
     * 0. A non-negative count is stored as this expiration's extra and returned.
     */
    private int useEquityIfNeeded(UnderlyingCount currentCount, UnderlyingCount extraCount, UnderlyingCount equityCount, boolean isCall) {
        int count = isCall ? currentCount.getCallCount() : currentCount.getPutCount();
        if (extraCount != null) {
            count += isCall ? extraCount.getExtraCallCount() : extraCount.getExtraPutCount();
        }
        if (count < 0) {//sell shares more than we have.
            if (equityCount != null) {
                int theEquityCount = isCall ? equityCount.getCallCount() : equityCount.getPutCount();
                int total = theEquityCount + count;
                if (total <= 0) {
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
                        // count is negative here, so this subtracts from the equity count.
                        equityCount.addCallCount(count);
                        currentCount.addUsedLongEquityCount(-count);
                    } else {
                        equityCount.addPutCount(count);
                        currentCount.addUsedShortEquityCount(-count);
                    }
                    count = 0;
                }
            } else {//Naked.
                // With no equity entry, the whole shortfall is left naked.
                if (isCall) {
                    currentCount.addLeftNakedCallCount(-count);
                } else {
                    currentCount.addLeftNakedPutCount(-count);
                }
            }
        } else {
            if (isCall) {
                currentCount.addExtraCallCount(count);
            } else {
                currentCount.addExtraPutCount(count);
            }
        }
        return count;
    }

    /**
     * Adds each newly matched, non-zero, non-complex, non-straddle strategy to the results, then
     * strips zero-quantity strategies from originalList.
     */
    public void processResultLists() {
        if (newlyMatchedSet != null) {
            Iterator<Strategy> iterator = Iterators.filter(newlyMatchedSet.iterator(), Predicates.not(StrategyFilters.ZeroQuantityPredicate));
            Strategy strategy;
            while (iterator.hasNext()) {
                strategy = iterator.next();
                if (!strategy.isComplexStrategy() && !(strategy instanceof ShortStraddle)) {//Complex strategy and shortStraddle is saved in original list.
                    addResultStrategy(strategy);
                }
            }
            StrategyFilters.clearZeroQuantity(originalList);
        }
    }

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
        return filteredList;
    }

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

    public void addStrategyToPutList(Strategy strategy) {
        if (addNewStrategy(strategy)) {
            addCashCoveredPutList(strategy);
        }
    }

    public void addStrategyToTemporaryList(Strategy strategy) {
        if (addNewStrategy(strategy)) {
            addTemporaryList(strategy);
        }
    }

    public void addStrategy(Strategy strategy) {
        if (addNewStrategy(strategy)) {
            addResultStrategy(strategy);
        }
    }

    /**
     * The strategy is added, then linked, then its originals are rewritten to pre-existing
     * strategies.
     */
    private void addResultStrategy(Strategy strategy) {
        originalList.add(strategy);
        strategy.linkComponent();
        adjustOriginalStrategy(strategy);
    }

    /**
     * Reduces each original strategy by the units the new strategy takes, then either merges it
     * into an equal newly matched strategy or records it. Returns true only when the strategy was
     * recorded as new. Null or already-new input changes nothing and returns false.
     */
    private boolean addNewStrategy(Strategy strategy) {
        if (strategy != null && !isNewlyCreatedStrategy(strategy)) {
            double unit = 0;
            HashBag<Strategy> originalStrategies = strategy.getOriginalStrategies();
            double totalUnderlyingUnit = strategy.getTotalUnderlyingUnit();
            Strategy oriStrategy;
            boolean needRoundHalfDown = false;
            for (ComponentStrategy cs : strategy.getStrategies()) {
                if (!cs.getItem().getSecurity().isOption()) {
                    continue;
                }
                double multiplier = cs.getMultiplierDivideByPercentageDivideByRatio();
                // Detects totals exactly half a thousandth above a whole quantity. Example: a
                // total of 200.05 with a divisor of 100 and quantity 2.
                if (DoubleMath.div(totalUnderlyingUnit, multiplier) == DoubleMath.add(cs.getQuantity(), 0.0005)) {
                    needRoundHalfDown = true;
                    break;
                }
            }
            for (Map.Entry<Strategy, Double> entry : originalStrategies.entrySet()) {
                // Ratio 1 keeps the exact total. Other ratios are rounded to 10 decimals and then
                // to the nearest whole unit: 300 × 0.5 gives 150, and 100 × 0.3333333333 gives 33.
                unit = entry.getValue() == 1 ? totalUnderlyingUnit : Math.round(DoubleMath.round(DoubleMath.mul(totalUnderlyingUnit, entry.getValue()), 10));
                oriStrategy = entry.getKey();
                if (needRoundHalfDown && oriStrategy.isSingleItemStrategy() && oriStrategy.getComponentStrategy().getItem().getSecurity().isOption()) {
                    // Takes the half-thousandth off again for single option originals. With
                    // getMultiplierDivideByPercentage of 100 the unit drops by 0.05, e.g. from
                    // 200.05 to 200.
                    unit = DoubleMath.sub(unit, DoubleMath.mul(0.0005, oriStrategy.getComponentStrategy().getMultiplierDivideByPercentage()));
                }
                oriStrategy.reduceQuantity(unit);
            }
            //found or add.
            Strategy sameStrategy = strategy.findSameStrategy(newlyMatchedSet);
            if (sameStrategy != null) {
                //Actually, sameStrategy here could only be complex strategy, which will be added directly to the original list, so the precise
                //strategy quantity is not neccesary.
                sameStrategy.increaseStrategyQuantity(round(strategy.getTotalUnderlyingUnit()));
                return false;
            }
            return addNewlyMatchedSet(strategy);
        }
        return false;
    }

    /**
     * Rewrites a result's original strategies so that none of them is itself newly created. Each
     * such entry is replaced by its own originals, with ratios multiplied. Example: a result
     * holding newly created B at ratio 2, where B has original C at 0.5, ends holding C at 1.0.
     */
    private void adjustOriginalStrategy(Strategy strategy) {
        HashBag<Strategy> oriStrategies = strategy.getOriginalStrategies();
        // Replacements are gathered apart and added after the loop, so the bag is not changed
        // while it is being iterated.
        HashBag<Strategy> newStrategies = new HashBag<Strategy>(2);
        Iterator<Map.Entry<Strategy, Double>> iterator = oriStrategies.entrySet().iterator();
        Strategy oriStrategy;
        while (iterator.hasNext()) {
            Map.Entry<Strategy, Double> entry = iterator.next();
            oriStrategy = entry.getKey();
            if (isNewlyCreatedStrategy(oriStrategy)) {
                iterator.remove();
                adjustOriginalStrategy(oriStrategy, entry.getValue(), newStrategies);
            }
        }
        if (!newStrategies.isEmpty()) {
            oriStrategies.addAll(newStrategies);
        }
    }

    private void adjustOriginalStrategy(Strategy oriStrategy, double ratio, HashBag<Strategy> oriStrategies) {
        HashBag<Strategy> orioriStrategies = oriStrategy.getOriginalStrategies();
        if (!orioriStrategies.isEmpty()) {
            Strategy orioriStrategy;
            double newRatio;
            for (Map.Entry<Strategy, Double> entry : orioriStrategies.entrySet()) {
                orioriStrategy = entry.getKey();
                newRatio = DoubleMath.mul(ratio, entry.getValue());
                if (isNewlyCreatedStrategy(orioriStrategy)) {
                    adjustOriginalStrategy(orioriStrategy, newRatio, oriStrategies);
                } else {
                    oriStrategies.add(orioriStrategy, newRatio);
                }
            }
        } else {
            // A newly created strategy without originals is kept as it is, with the accumulated
            // ratio.
            oriStrategies.add(oriStrategy, ratio);
        }
    }

    public Security getUnderlying() {
        return underlying;
    }

    public String getUnderlyingCusip() {
        return underlying.getCusip();
    }

    public boolean hasLongEquity() {
        return longEquityList != null && !longEquityList.isEmpty();
    }

    public Iterator<Strategy> getLongEquityIterator() {
        return longEquityList == null ? EMPTY_ITERATOR : longEquityList.iterator();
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
        return shortEquityList == null ? EMPTY_ITERATOR : shortEquityList.iterator();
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

    public Iterator<Strategy> getLongCallIterator(double determineValue) {
        return longCallList == null ? EMPTY_ITERATOR : longCallList.iterator(determineValue);
    }

    private void addLongCallList(Strategy longCall) {
        checkLongCallList();
        longCallList.add(longCall);
        // The cast truncates, so 150.7 units count as 150.
        getUnderlyingCount(longCall.getComponentStrategy().getItem().getComponentExpireMillis()).addCallCount((int) longCall.getTotalUnderlyingUnit());
    }

    private void checkLongCallList() {
        if (longCallList == null) {
            longCallList = new SortedMultiMap<Strategy>(StrikeFunction, CallComparator, true);
        }
    }

    public boolean hasShortCall() {
        return shortCallList != null && !shortCallList.isEmpty();
    }

    public Iterator<Strategy> getShortCallIterator() {
        return shortCallList == null ? EMPTY_ITERATOR : shortCallList.iterator();
    }

    private void addShortCallList(Strategy shortCall, boolean doCount) {
        checkShortCallList();
        shortCallList.add(shortCall);
        if (doCount) {
            // Short calls count negative, so a call count below zero means more sold than bought
            // at that expiration.
            getUnderlyingCount(shortCall.getComponentStrategy().getItem().getComponentExpireMillis()).addCallCount(-1 * (int) shortCall.getTotalUnderlyingUnit());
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
        return longPutList == null ? EMPTY_ITERATOR : longPutList.iterator(determineValue);
    }

    private void addLongPutList(Strategy longPut) {
        checkLongPutList();
        longPutList.add(longPut);
        getUnderlyingCount(longPut.getComponentStrategy().getItem().getComponentExpireMillis()).addPutCount((int) longPut.getTotalUnderlyingUnit());
    }

    private void checkLongPutList() {
        if (longPutList == null) {
            longPutList = new SortedMultiMap<Strategy>(StrikeFunction, PutComparator, false);
        }

    }

    public boolean hasShortPut() {
        return shortPutList != null && !shortPutList.isEmpty();
    }

    public Iterator<Strategy> getShortPutIterator() {
        return shortPutList == null ? EMPTY_ITERATOR : shortPutList.iterator();
    }

    private void addShortPutList(Strategy shortPut, boolean doCount) {
        checkShortPutList();
        shortPutList.add(shortPut);
        if (doCount) {//if don't do the count, do remember note the CashCovered position.
            getUnderlyingCount(shortPut.getComponentStrategy().getItem().getComponentExpireMillis()).addPutCount(-1 * (int) shortPut.getTotalUnderlyingUnit());
        }
    }

    private void checkShortPutList() {
        if (shortPutList == null) {
            shortPutList = new SortedList<Strategy>(PutExpirationComparator);
        }
    }

    public boolean hasDebitSpreadWithCalls() {
        return debitSpreadWithCallsList != null && !debitSpreadWithCallsList.isEmpty();
    }

    public Iterator<Strategy> getDebitSpreadWithCallsIterator() {
        return debitSpreadWithCallsList == null ? EMPTY_ITERATOR : debitSpreadWithCallsList.iterator();
    }

    private void addDebitSpreadWithCallsList(Strategy debitSpreadWithCalls) {
        if (debitSpreadWithCallsList == null) {
            debitSpreadWithCallsList = new SortedList<Strategy>(SpreadDescOrdering);
        }
        debitSpreadWithCallsList.add(debitSpreadWithCalls);
    }

    public boolean hasCreditSpreadWithCalls() {
        return creditSpreadWithCallsList != null && !creditSpreadWithCallsList.isEmpty();
    }

    public Iterator<Strategy> getCreditSpreadWithCallsIterator(double determineValue) {
        return creditSpreadWithCallsList == null ? EMPTY_ITERATOR : creditSpreadWithCallsList.iterator(determineValue);
    }

    private void addCreditSpreadWithCallsList(Strategy creditSpreadWithCalls) {
        if (creditSpreadWithCallsList == null) {
            creditSpreadWithCallsList = new SortedMultiMap<Strategy>(SortingFormula.SpreadFunction, SortingFormula.SpreadCommonComparator, false);
        }
        creditSpreadWithCallsList.add(creditSpreadWithCalls);
    }

    public boolean hasDebitSpreadWithPuts() {
        return debitSpreadWithPutsList != null && !debitSpreadWithPutsList.isEmpty();
    }

    public Iterator<Strategy> getDebitSpreadWithPutsIterator() {
        return debitSpreadWithPutsList == null ? EMPTY_ITERATOR : debitSpreadWithPutsList.iterator();
    }

    private void addDebitSpreadWithPutsList(Strategy debitSpreadWithPuts) {
        if (debitSpreadWithPutsList == null) {
            debitSpreadWithPutsList = new SortedList<Strategy>(SpreadDescOrdering);
        }
        debitSpreadWithPutsList.add(debitSpreadWithPuts);
    }

    public boolean hasCreditSpreadWithPuts() {
        return creditSpreadWithPutsList != null && !creditSpreadWithPutsList.isEmpty();
    }

    //not single item long option.
    public Iterator<Strategy> getCreditSpreadWithPutsIterator(double determineValue) {
        return creditSpreadWithPutsList == null ? EMPTY_ITERATOR : creditSpreadWithPutsList.iterator(determineValue);
    }

    private void addCreditSpreadWithPutsList(Strategy creditSpreadWithPuts) {
        if (creditSpreadWithPutsList == null) {
            creditSpreadWithPutsList = new SortedMultiMap<Strategy>(SortingFormula.SpreadFunction, SortingFormula.SpreadCommonComparator, false);
        }
        creditSpreadWithPutsList.add(creditSpreadWithPuts);
    }

    public boolean hasShortStraddle() {
        return shortStraddleList != null && !shortStraddleList.isEmpty();
    }

    public Iterator<Strategy> getShortStraddleIterator() {
        return shortStraddleList == null ? EMPTY_ITERATOR : shortStraddleList.iterator();
    }

    /**
     * Builds a new list on each call, so removing through the returned iterator leaves the source
     * lists alone. Only short options from the short call list and newly created credit call
     * spreads are included.
     */
    public Iterator<Strategy> getShortCallByRequirementIterator() {
        List<Strategy> shortCallRequirement = new ArrayList<Strategy>(1);
        if (shortCallList != null) {
            Iterators.addAll(shortCallRequirement, Iterators.filter(shortCallList.list.iterator(),
                    Predicates.and(StrategyFilters.NotZeroQuantityPredicate, StrategyFilters.IsShortOptionPredicate)));
        }
        if (creditSpreadWithCallsList != null) {
            Iterators.addAll(shortCallRequirement, Iterators.filter(creditSpreadWithCallsList.iterator(), Predicates.and(StrategyFilters.NotZeroQuantityPredicate, isNewlyCreatedStrategy)));
        }
        if (shortCallRequirement.size() > 1) {
            Collections.sort(shortCallRequirement, ShortOptionComparator);
        }
        return shortCallRequirement.iterator();
    }

    public Iterator<Strategy> getShortPutByRequirementIterator() {
        List<Strategy> shortPutRequirement = new ArrayList<Strategy>(1);
        if (shortPutList != null) {
            Iterators.addAll(shortPutRequirement, Iterators.filter(shortPutList.list.iterator(), Predicates.and(StrategyFilters.NotZeroQuantityPredicate, StrategyFilters.IsShortOptionPredicate)));
        }
        if (creditSpreadWithPutsList != null) {
            Iterators.addAll(shortPutRequirement, Iterators.filter(creditSpreadWithPutsList.iterator(), Predicates.and(StrategyFilters.NotZeroQuantityPredicate, isNewlyCreatedStrategy)));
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
        return coveredCallList == null ? EMPTY_ITERATOR : coveredCallList.iterator();
    }

    private void addCoveredCallList(Strategy coveredCall) {
        checkCoveredCallList();
        coveredCallList.add(coveredCall);
        getUnderlyingCount(coveredCall.getComponentStrategy().getItem().getComponentExpireMillis()).addCoveredCallCount((int) coveredCall.getTotalUnderlyingUnit());
    }

    private void checkCoveredCallList() {
        if (coveredCallList == null) {
            coveredCallList = new SortedList<Strategy>(CoveredComparator);
        }
    }

    public boolean hasCoveredPut() {
        return coveredPutList != null && !coveredPutList.isEmpty();
    }

    public Iterator<Strategy> getCoveredPutIterator() {
        return coveredPutList == null ? EMPTY_ITERATOR : coveredPutList.iterator();
    }

    private void addCoveredPutList(Strategy coveredPut) {
        checkCoveredPutList();
        coveredPutList.add(coveredPut);
        getUnderlyingCount(coveredPut.getComponentStrategy().getItem().getComponentExpireMillis()).addCoveredPutCount((int) coveredPut.getTotalUnderlyingUnit());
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
        // Keyed by the first key of the cash-covered put's originals. addCashCoveredPutToList
        // swaps that original out of shortPutList.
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
        if (tempList != null && !tempList.isEmpty()) {
            for (Strategy s : tempList) {
                addSpreadToList(s);
            }
            tempList.clear();
        }
    }

    //include short call(including ShortBox), short equity, married long put, credit spreads with calls.
    public Iterator<Strategy> getShortStraddleCallSide() {
        List<Strategy> shortStraddleCallSide = new ArrayList<Strategy>(1);
        if (shortCallList != null) {
            Iterators.addAll(shortStraddleCallSide, Iterators.filter(shortCallList.list.iterator(),
                    Predicates.and(StrategyFilters.NotZeroQuantityPredicate, StrategyFilters.IsShortOptionPredicate)));
        }
        if (shortEquityList != null) {
            Iterators.addAll(shortStraddleCallSide, Iterators.filter(shortEquityList.list.iterator(), StrategyFilters.NotZeroQuantityPredicate));
        }
        if (longPutList != null) {
            Iterators.addAll(shortStraddleCallSide, Iterators.filter(longPutList.iterator(), Predicates.and(StrategyFilters.NotZeroQuantityPredicate, StrategyFilters.IsMarriedPredicate)));
        }
        if (creditSpreadWithCallsList != null) {
            Iterators.addAll(shortStraddleCallSide, Iterators.filter(creditSpreadWithCallsList.iterator(), Predicates.and(StrategyFilters.NotZeroQuantityPredicate, isNewlyCreatedStrategy)));
        }
        if (shortStraddleCallSide.size() > 1) {
            Collections.sort(shortStraddleCallSide, ShortStraddleComparator);
        }
        return shortStraddleCallSide.iterator();
    }

    //include short put, long equity, married long call, credit spread with puts.
    public Iterator<Strategy> getShortStraddlePutSide() {
        List<Strategy> shortStraddlePutSide = new ArrayList<Strategy>(1);
        if (shortPutList != null) {
            Iterators.addAll(shortStraddlePutSide, Iterators.filter(shortPutList.list.iterator(),
                    Predicates.and(StrategyFilters.NotZeroQuantityPredicate, StrategyFilters.IsShortOptionPredicate)));
        }
        if (longEquityList != null) {
            Iterators.addAll(shortStraddlePutSide, Iterators.filter(longEquityList.list.iterator(), StrategyFilters.NotZeroQuantityPredicate));
        }
        if (longCallList != null) {
            Iterators.addAll(shortStraddlePutSide, Iterators.filter(longCallList.iterator(),
                    Predicates.and(StrategyFilters.NotZeroQuantityPredicate, StrategyFilters.IsMarriedPredicate)));
        }
        if (creditSpreadWithPutsList != null) {
            Iterators.addAll(shortStraddlePutSide, Iterators.filter(creditSpreadWithPutsList.iterator(), Predicates.and(StrategyFilters.NotZeroQuantityPredicate, isNewlyCreatedStrategy)));
        }
        if (shortStraddlePutSide.size() > 1) {
            Collections.sort(shortStraddlePutSide, ShortStraddleComparator);
        }
        return shortStraddlePutSide.iterator();
    }

    /**
     * Membership uses Strategy's equals and hashCode.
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
        // False when an equal strategy is already in the set.
        return newlyMatchedSet.add(newlyMatched);
    }

    private UnderlyingCount getUnderlyingCount(Long expirationDate) {
        if (underlyingCounts == null) {
            // The null key comes first, then expirations from latest to earliest. analysisList
            // relies on this: it reads the null entry first, and each later entry is the next
            // earlier expiration, so surplus carries from later to earlier expirations. The
            // comparator also lets get(null) work on this TreeMap.
            underlyingCounts = new TreeMap<Long, UnderlyingCount>(Ordering.<Long>natural().reverse().nullsFirst());
        }
        UnderlyingCount result = underlyingCounts.get(expirationDate);
        if (result == null) {
            result = new UnderlyingCount();
            underlyingCounts.put(expirationDate, result);
        }
        return result;
    }

    /**
     * Takes up to usedQuantity long-option units free for married use. The result is limited by
     * the extra recorded for this option and by the married quantity left on that side, and both
     * are reduced by what is returned. A count for this expiration must already exist; the add
     * methods create it. Without spread analysis only usedQuantity and the married quantity limit
     * the result.
     */
    public int useExtraLongQuantity(Strategy longOption, int usedQuantity) {
        Long expiration = longOption.getComponentStrategy().getItem().getComponentExpireMillis();
        boolean isPut = longOption.isPut();
        UnderlyingCount underlyingCount = underlyingCounts.get(expiration);
        // Bit 1 marks the call side and bit 2 the put side as analysed for this expiration. While
        // spread analysis is on, each side runs doAnalysis at most once.
        if ((underlyingCount.doneAnalysis & (isPut ? 2 : 1)) == 0) {
            doAnalysis(underlyingCount, expiration, isPut);
        }
        int extraQuantity = !allowSpreadAnalysis ? Integer.MAX_VALUE : (isPut ? underlyingCount.getExtraLongPut(longOption) : underlyingCount.getExtraLongCall(longOption));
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
     * Takes up to usedQuantity equity units recorded against this short option: long equity for a
     * call, short equity for a put. Without spread analysis usedQuantity is returned unchanged.
     */
    public int useEquityQuantity(Strategy shortOption, int usedQuantity) {
        Long expiration = shortOption.getComponentStrategy().getItem().getComponentExpireMillis();
        boolean isPut = shortOption.isPut();
        UnderlyingCount underlyingCount = underlyingCounts.get(expiration);
        int extraQuantity = !allowSpreadAnalysis ? Integer.MAX_VALUE : (isPut ? underlyingCount.getUsedShortEquity(shortOption) : underlyingCount.getUsedLongEquity(shortOption));
        extraQuantity = Math.min(extraQuantity, usedQuantity);
        if (isPut) {
            underlyingCount.addUsedShortEquity(shortOption, -extraQuantity);
        } else {
            underlyingCount.addUsedLongEquity(shortOption, -extraQuantity);
        }
        return extraQuantity;
    }

    /**
     * The long leg's availability is read under the short leg's expiration, not its own.
     */
    public int checkSpreadQuantity(Strategy shortLeg, Strategy longLeg, int usedQuantity) {
        Long expiration = shortLeg.getComponentStrategy().getItem().getComponentExpireMillis();
        return Math.min(usedQuantity, Math.min(checkShortSideAvailableQuantity(shortLeg, expiration), checkLongSideAvailableQuantity(longLeg, expiration)));
    }

    private int checkLongSideAvailableQuantity(Strategy longLeg, Long expiration) {
        UnderlyingCount underlyingCount = underlyingCounts.get(expiration);
        boolean isPut = longLeg.isPut();
        if ((underlyingCount.doneAnalysis & (isPut ? 2 : 1)) == 0) {
            doAnalysis(underlyingCount, expiration, isPut);
        }
        // The long leg's units not already recorded as extra long for it.
        return AbstractStrategyFactory.getTotalUnderlyingUnit(longLeg) - (isPut ? underlyingCount.getExtraLongPut(longLeg) : underlyingCount.getExtraLongCall(longLeg));
    }

    private int checkShortSideAvailableQuantity(Strategy shortLeg, Long expiration) {
        UnderlyingCount underlyingCount = underlyingCounts.get(expiration);
        // The short leg's units not already covered by equity or left naked.
        return AbstractStrategyFactory.getTotalUnderlyingUnit(shortLeg) - (shortLeg.isPut() ? underlyingCount.getUsedShortEquity(shortLeg) + underlyingCount.getLeftNakedPut(shortLeg) : underlyingCount.getUsedLongEquity(shortLeg) + underlyingCount.getLeftNakedCall(shortLeg));
    }

    /**
     * Returns 0 for anything but a single-item strategy with an expiration.
     */
    public int checkNakedQuantity(Strategy shortOption) {
        int result = 0;
        Long expiration = shortOption.getComponentStrategy().getItem().getComponentExpireMillis();
        if (shortOption.isSingleItemStrategy() && expiration != null) {
            UnderlyingCount underlyingCount = underlyingCounts.get(expiration);
            boolean isPut = shortOption.isPut();
            if ((underlyingCount.doneAnalysis & (isPut ? 2 : 1)) == 0) {
                doAnalysis(underlyingCount, expiration, isPut);
            }
            result = isPut ? underlyingCount.getLeftNakedPut(shortOption) : underlyingCount.getLeftNakedCall(shortOption);
        }
        return result;
    }

    /**
     * Does nothing without spread analysis and leaves doneAnalysis unset, so later calls return
     * here. The equity passed on is the first of its sorted list, which has the highest calculated
     * price.
     */
    private void doAnalysis(UnderlyingCount underlyingCount, Long expiration, boolean isPut) {
        if (!allowSpreadAnalysis) {
            return;
        }
        UnderlyingCount equityCount = underlyingCounts.get(null);
        if (isPut) {
            //remember equity quantity is negative, so underlyingCount's extraPutCount is possitive.
            Strategy equity = hasShortEquity() ? getShortEquityIterator().next() : null;
            // Extra equity is what analysisList stored on the null entry.
            boolean hasExtraEquity = equityCount != null && equityCount.getExtraPutCount() > 0;
            //So the count will use used equity to generate long put first.
            if (underlyingCount.getExtraPutCount() > 0) {
                //When there are short equity we can't generate many long put.
                OptionChainProcess.findExtraLongOption(hasExtraEquity ? equityCount : null, hasExtraEquity ? equity : null, underlyingCount, expiration, isPut, shortPutList, getLongPutIterator(Double.NaN), allowNaked, (marriedPutExpiration != null && expiration <= marriedPutExpiration) || hasExtraEquity);
            }
            //Have used short equity or have naked short put or have extra put. The final case would lead to find calendar spread.
            if (underlyingCount.getUsedShortEquityCount() > 0 || underlyingCount.getLeftNakedPutCount() > 0 || (!(underlyingCount.getExtraPutCount() > 0) && hasExtraEquity)) {
                OptionChainProcess.findExtraShortOption(equityCount, equity, underlyingCount, expiration, isPut, getShortPutIterator(), getLongPutIterator(Double.NaN), allowNaked);
            }
            // Sets bit 2. Callers test the bit first, so this runs once per side.
            underlyingCount.doneAnalysis += 2;
        } else {
            Strategy equity = hasLongEquity() ? getLongEquityIterator().next() : null;
            boolean hasExtraEquity = equityCount != null && equityCount.getExtraCallCount() > 0;
            if (underlyingCount.getExtraCallCount() > 0) {
                OptionChainProcess.findExtraLongOption(hasExtraEquity ? equityCount : null, hasExtraEquity ? equity : null, underlyingCount, expiration, isPut, shortCallList, getLongCallIterator(Double.NaN), allowNaked, (marriedCallExpiration != null && expiration <= marriedCallExpiration) || hasExtraEquity);
            }
            if (underlyingCount.getUsedLongEquityCount() > 0 || underlyingCount.getLeftNakedCallCount() > 0 || (!(underlyingCount.getExtraCallCount() > 0) && hasExtraEquity)) {
                OptionChainProcess.findExtraShortOption(equityCount, equity, underlyingCount, expiration, isPut, getShortCallIterator(), getLongCallIterator(Double.NaN), allowNaked);
            }
            underlyingCount.doneAnalysis += 1;
        }
    }

    /**
     * Math.rint rounds halves to the even neighbour: 2.5 gives 2, 3.5 gives 4, and -2.5 gives -2.
     */
    public static int round(double value){
        return (int)Math.rint(value);
    }

    public String getAccountId() {
        return accountId;
    }

    /**
     * Sorts lazily on iteration. add clears isSorted; code that writes to list directly must clear
     * it too, and reading list directly skips the sort.
     */
    protected static class SortedList<E> implements Iterable<E> {
        private final List<E> list = new ArrayList<E>(1);
        private final Comparator<E> comparator;
        private boolean isSorted;

        public SortedList(Comparator<E> comparator) {
            this.comparator = comparator;
            isSorted = false;
        }

        //Should call ensureSorted() before use list. and other operation.
        private void ensureSorted() {
            // A list of 0 or 1 elements is never marked sorted, since there is nothing to order.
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
     * Groups elements under a Double key from keyFunction, each group a SortedList ordered by
     * listComparator. Keys run ascending or descending by isKeyAsc. Keys are compared exactly, so
     * nearly equal doubles form separate groups.
     */
    private static class SortedMultiMap<E> implements Iterable<E> {
        private final Function<E, Double> keyFunction;
        private final Comparator<E> listComparator;
        private final boolean isKeyAsc;
        private final SortedMap<Double, SortedList<E>> multiMap;

        public SortedMultiMap(Function<E, Double> keyFunction, Comparator<E> listComparator, boolean isKeyAsc) {
            this.keyFunction = keyFunction;
            this.listComparator = listComparator;
            this.isKeyAsc = isKeyAsc;
            if (isKeyAsc) {
                multiMap = new TreeMap<Double, SortedList<E>>();
            } else {
                // reverseOrder makes headMap and tailMap in iterator split in descending terms.
                multiMap = new TreeMap<Double, SortedList<E>>(Collections.reverseOrder());
            }
        }

        public Iterator<E> iterator() {
            return iterator(Double.NaN);
        }

        public Iterator<E> iterator(double value) {
            return new Iterator<E>() {
                // NaN or 0 means there is no start point, and every key is visited in map order.
                // Otherwise the value is nudged by 1e-10 in the map's direction so that a key
                // equal to it falls in the head part. With ascending keys 10, 20, 30 and value 20
                // the order is 20, 10, 30. With descending keys 30, 20, 10 and value 20 it is 20,
                // 30, 10. The key nearest the value comes first, then the rest of the head side
                // walking away from it, then the tail side.
                private double theValue = Double.isNaN(value) || value == 0 ? Double.NaN : isKeyAsc ? value + 0.0000000001 : value - 0.0000000001;
                private Iterator<Double> headKeyReverseIterator;
                private Iterator<SortedList<E>> tailValueIterator;
                private Iterator<E> currentIterator;

                {
                    SortedMap<Double, SortedList<E>> part;
                    if (!Double.isNaN(theValue)) {
                        part = multiMap.headMap(theValue);
                        if (!part.isEmpty()) {
                            //head part should do a reverse iterator.
                            ArrayList<Double> firstPartKeyList = new ArrayList<Double>(part.keySet());
                            Collections.reverse(firstPartKeyList);
                            headKeyReverseIterator = firstPartKeyList.iterator();
                        }
                        part = multiMap.tailMap(theValue);
                    } else {
                        part = multiMap;
                    }
                    if (!part.isEmpty()) {
                        tailValueIterator = part.values().iterator();
                    }
                }

                private boolean getNextEntry() {
                    currentIterator = null;
                    SortedList<E> list;
                    if (headKeyReverseIterator != null && headKeyReverseIterator.hasNext()) {
                        list = multiMap.get(headKeyReverseIterator.next());
                        if (!list.isEmpty()) {
                            currentIterator = list.iterator();
                        }
                        // True is returned even for an emptied list, so hasNext keeps looping to
                        // the next key instead of stopping early.
                        return true;
                    } else if (tailValueIterator != null && tailValueIterator.hasNext()) {
                        list = tailValueIterator.next();
                        if (!list.isEmpty()) {
                            currentIterator = list.iterator();
                        }
                        return true;
                    }
                    return false;
                }

                public boolean hasNext() {
                    do {
                        if (currentIterator != null && currentIterator.hasNext()) {
                            return true;
                        }
                    } while (getNextEntry());
                    return false;
                }

                public E next() {
                    if (hasNext()) {
                        return currentIterator.next();
                    }
                    throw new NoSuchElementException();
                }

                // This removes from the current key's list only. An emptied list stays in the map,
                // so isEmpty can be false with no elements left.
                public void remove() {
                    if (currentIterator != null) {
                        currentIterator.remove();
                    } else {
                        throw new IllegalStateException();
                    }
                }
            };
        }

        public void add(E element) {
            Double key = keyFunction.apply(element);
            SortedList<E> list = multiMap.get(key);
            if (list == null) {
                list = new SortedList<E>(listComparator);
                multiMap.put(key, list);
            }
            list.add(element);
        }

        public boolean isEmpty() {
            return multiMap.isEmpty();
        }
    }

    /**
     * Per-expiration tallies in underlying units; the null key holds equity. Also keeps
     * per-strategy bags of units. doneAnalysis holds the side bits set by doAnalysis.
     */
    protected static class UnderlyingCount {
        private enum TYPE {
            CALL, COVEREDPUT, PUT, COVEREDCALL, EXTRACALL, EXTRAPUT, USEDLONGEQUITY, USEDSHORTEQUITY, LEFTNAKEDCALL, LEFTNAKEDPUT
        }
        private Map<TYPE, Integer> counts;

        //When adding extra option, we need to reduce extra long option or short equity. Because short option and long option are always put off than long equity.
        private HashBag<Strategy> extraLongCall, extraLongPut, usedLongEquity, usedShortEquity, leftNakedCall, leftNakedPut;

        private int doneAnalysis = 0;

        protected UnderlyingCount() {
            counts = new  EnumMap<TYPE, Integer>(TYPE.class);
            // Every type starts at 0, so get always finds a value to unbox.
            for(TYPE type : TYPE.values()) {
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
         * Adds every type, including the extra, used and naked counts.
         */
        protected void add(UnderlyingCount newCount) {
            for(TYPE type : TYPE.values()) {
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
         * A missing bag or entry reads as 0. Stored doubles are rounded half to even.
         */
        private int getUnit(HashBag<Strategy> units, Strategy strategy) {
            Double unit = units == null ? null : units.get(strategy);
            return unit == null ? 0 : round(unit);
        }
    }
}
