/*
 * Builds Guava predicates that pick out Strategy objects by kind and by how their legs' strikes
 * and expirations relate to a reference strategy. Fixed predicates classify a strategy as
 * single-item or not, option or equity, bought or sold, or married, covered or spread by subtype.
 * Factory methods capture values from a reference strategy once, when called, and return
 * predicates that compare each candidate against them. TestConditions merges order, exclusion,
 * sub-account and security data from several strategies, and its equals serves as the
 * compatibility test. Composites rely on Predicates.and stopping at the first false, so later
 * casts run only after earlier type checks pass.
 */
package com.mivirel.jasom.margins.service.matching;

import com.mivirel.jasom.margins.service.domain.Component;
import com.mivirel.jasom.margins.service.domain.ComponentStrategy;
import com.mivirel.jasom.margins.service.domain.Option;
import com.mivirel.jasom.margins.service.domain.Order;
import com.mivirel.jasom.margins.service.domain.OrderPart;
import com.mivirel.jasom.margins.service.domain.Strategy;
import com.mivirel.jasom.margins.service.domain.SubAccount;
import com.mivirel.jasom.margins.service.matching.strategy.AbstractCovered;
import com.mivirel.jasom.margins.service.matching.strategy.AbstractMarried;
import com.mivirel.jasom.margins.service.matching.strategy.AbstractSpread;
import com.mivirel.jasom.margins.service.matching.strategy.CoveredCall;
import com.mivirel.jasom.margins.service.matching.strategy.CoveredPut;
import com.mivirel.jasom.margins.service.matching.strategyfactory.ShortStraddleFactory;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.Collections2;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Strategy Filters
 */
public class StrategyFilters {

    /**
     * Utility method to create a sublist before a certain element.
     *
     * @param list     The whole list.
     * @param location The location.
     * @param <T>      The type list elements.
     * @return sublist before location, or list if location is not found
     */
    public static <T> List<T> beforeSubList(List<T> list, T location) {
        // indexOf finds the first element that is equal to location. The result is a view backed
        // by list, not a copy. For example, [a, b, c] with b gives [a], and with a gives an empty
        // view.
        int index = list.indexOf(location);
        if (index == -1) {
            // A missing location returns the same list object, so writes to the result change the
            // caller's list.
            return list;
        }
        return list.subList(0, index);
    }

    /**
     * Utility method to create a sublist after a certain element.
     *
     * @param list     The whole list.
     * @param location The location.
     * @param <T>      The type list elements.
     * @return sublist after location, or list if location is not found
     */
    public static <T> List<T> afterSubList(List<T> list, T location) {
        // For example, [a, b, c] with b gives [c], and with c gives the empty view subList(3, 3).
        int index = list.indexOf(location);
        if (index == -1) {
            return list;
        }
        int size = list.size();
        return list.subList(Math.min(index + 1, size), size);
    }

    /**
     * Tests the total underlying units, while NotZeroQuantityPredicate tests the matchable units,
     * so the two predicates are not negations of each other.
     */
    public static final Predicate<Strategy> ZeroQuantityPredicate
            = new Predicate<Strategy>() {
        public boolean apply(Strategy input) {
            return input.getTotalUnderlyingUnit() == 0;
        }
    };

    /**
     * Collections2.filter returns a live view, so clearing it removes every matching element from
     * values itself. values must therefore support removal through its iterator.
     */
    public static void clearZeroQuantity(Collection<Strategy> values) {
        Collections2.filter(values, ZeroQuantityPredicate).clear();
    }

    public static final Predicate<Strategy> NotZeroQuantityPredicate
            = new Predicate<Strategy>() {
        public boolean apply(Strategy input) {
            return input.getMatchableUnit() != 0;
        }
    };

    public static final Predicate<Strategy> IsSingleItemPredicate
            = new Predicate<Strategy>() {
        public boolean apply(Strategy input) {
            return input.isSingleItemStrategy();
        }
    };

    /**
     * Reads only the primary component, so it is meaningful mainly after IsSingleItemPredicate.
     */
    public static final Predicate<Strategy> IsLongPredicate
            = new Predicate<Strategy>() {
        public boolean apply(Strategy input) {
            return input.getComponentStrategy().getItem().isBuy();
        }
    };

    public static final Predicate<Strategy> IsOptionPredicate
            = new Predicate<Strategy>() {
        public boolean apply(Strategy input) {
            return input.getComponentStrategy().getItem().getSecurity().isOption();
        }
    };

    /**
     * Equity here means a single-item strategy whose security is not an option. The single-item
     * test runs first.
     */
    public static final Predicate<Strategy> IsEquityPredicate
            = Predicates.and(IsSingleItemPredicate, Predicates.not(IsOptionPredicate));

    public static final Predicate<Strategy> IsLongEquityPredicate
            = Predicates.and(IsEquityPredicate, IsLongPredicate);

    public static final Predicate<Strategy> IsShortEquityPredicate
            = Predicates.and(IsEquityPredicate, Predicates.not(IsLongPredicate));

    public static final Predicate<Strategy> IsLongOptionPredicate
            = Predicates.and(IsSingleItemPredicate, IsOptionPredicate, IsLongPredicate);

    public static final Predicate<Strategy> IsShortOptionPredicate
            = Predicates.and(IsSingleItemPredicate, IsOptionPredicate, Predicates.not(IsLongPredicate));

    public static final Predicate<Strategy> IsMarriedPredicate
            = new Predicate<Strategy>() {
        public boolean apply(Strategy input) {
            return input instanceof AbstractMarried;
        }
    };

    public static final Predicate<Strategy> IsCoveredPredicate
            = new Predicate<Strategy>() {
        public boolean apply(Strategy input) {
            return input instanceof AbstractCovered;
        }
    };

    private static final Predicate<Strategy> IsSpreadPredicate
            = new Predicate<Strategy>() {
        public boolean apply(Strategy input) {
            return input instanceof AbstractSpread;
        }
    };

    /**
     * Strategies that are not spreads fail both this predicate and IsCreditSpreadPredicate, so
     * together the two split only the spreads.
     */
    public static final Predicate<Strategy> IsDebitSpreadPredicate
            = new Predicate<Strategy>() {
        public boolean apply(Strategy input) {
            return input instanceof AbstractSpread &&
                    !((AbstractSpread) input).isCredit();
        }
    };

    public static final Predicate<Strategy> IsCreditSpreadPredicate
            = new Predicate<Strategy>() {
        public boolean apply(Strategy input) {
            return input instanceof AbstractSpread &&
                    ((AbstractSpread) input).isCredit();
        }
    };

    public static final Predicate<Strategy> IsPutPredicate
            = new Predicate<Strategy>() {
        public boolean apply(Strategy input) {
            // isPut returns a Boolean that can be null, and a null result counts as not a put.
            Boolean result = input.isPut();
            return result != null && result;
        }
    };

    /**
     * Candidates for the short side of a call: a single short option, a single short equity, or a
     * CoveredPut.
     */
    public static final Predicate<Strategy> CallShortSidePredicate
            = Predicates.or(IsShortOptionPredicate, IsShortEquityPredicate, Predicates.instanceOf(CoveredPut.class));

    /**
     * The put-side counterpart: a single short option, a single long equity, or a CoveredCall.
     */
    public static final Predicate<Strategy> PutShortSidePredicate
            = Predicates.or(IsShortOptionPredicate, IsLongEquityPredicate, Predicates.instanceOf(CoveredCall.class));

    /**
     * The inner cast runs only after IsDebitSpreadPredicate has confirmed an AbstractSpread,
     * because Predicates.and stops at the first false. Debit spreads whose spread is exactly 0 are
     * rejected.
     */
    public static final Predicate<Strategy> NonZeroDebitSpreadPredicate
            = Predicates.and(IsDebitSpreadPredicate,
                                new Predicate<Strategy>() {
                                    public boolean apply(Strategy input) {
                                        return ((AbstractSpread) input).getSpread() != 0;
                                    }});

    /**
     * Holds the order context of one strategy, or of several merged strategies. A null or false
     * field means that nothing has been seen yet.
     */
    private static class TestConditions {
        Order flattenOrder = null;
        Set<Order> excludeOrders = new HashSet<Order>(2);
        SubAccount.SubAccountType subAccountType = null;
        Option security = null;
        boolean isBrokenPart = false;
        boolean isOrder = false;

        TestConditions() {
        }

        /**
         * Takes each value from the first component that supplies it. flattenOrder comes from the
         * strategy, or else from the first OrderPart component. security comes from the first
         * option component. isOrder becomes true if any component is an OrderPart.
         */
        TestConditions(Strategy strategy) {
            flattenOrder = strategy.getFlattenOrder();
            excludeOrders.addAll(strategy.getExcludeOrders());
            isBrokenPart = strategy.isBrokenPart();
            for (ComponentStrategy cs : strategy.getStrategies()) {
                Component item = cs.getItem();
                if (subAccountType == null) {
                    subAccountType = item.getSubAccountType();
                }
                if (flattenOrder == null &&
                        item instanceof OrderPart) {
                    flattenOrder = ((OrderPart) item).getOrder();
                }
                if (security == null &&
                        item.getSecurity().isOption()) {
                    security = (Option) item.getSecurity();
                }
                if (! isOrder) {
                    isOrder = (item instanceof OrderPart);
                }
            }
        }

        /**
         * Merges another context into this one. The order is replaced when this context has none,
         * or when this order's isParentOrder accepts the other's order. Exclusions are unioned.
         * The other fields keep the first non-null or true value, so the order in which strategies
         * are added matters.
         */
        void add(TestConditions o) {
            if (flattenOrder == null ||
                    flattenOrder.isParentOrder(o.flattenOrder)) {
                flattenOrder = o.flattenOrder;
            }
            excludeOrders.addAll(o.excludeOrders);
            if (subAccountType == null) {
                subAccountType = o.subAccountType;
            }
            if (security == null) {
                security = o.security;
            }
            if (! isBrokenPart) {
                isBrokenPart = o.isBrokenPart;
            }
            if (! isOrder) {
                isOrder = o.isOrder;
            }
        }

        /**
         * Works as a compatibility test rather than an identity test. The two orders must match in
         * one of these ways: one is a parent of the other, or one side has no order and the other
         * side is an order or is not a broken part. Also, neither side may exclude the other's
         * order, and when both securities are known they must share underlyings.
         */
        @Override
        public boolean equals(Object obj) {
            if (obj instanceof TestConditions) {
                TestConditions o = (TestConditions) obj;
                boolean orderTest;
                if (flattenOrder != null) {
                    orderTest = flattenOrder.isParentOrder(o.flattenOrder) ||
                                o.flattenOrder != null && o.flattenOrder.isParentOrder(flattenOrder) ||
                                o.flattenOrder == null && (isOrder || ! o.isBrokenPart);
                }
                else {
                    // For example, if this side has no order and is a broken part, a candidate
                    // with an order that is not an OrderPart is rejected.
                    orderTest = o.flattenOrder == null || o.isOrder || ! isBrokenPart;
                }
                return orderTest &&
                        (! excludeOrders.contains(o.flattenOrder)) &&
                        (! o.excludeOrders.contains(flattenOrder)) &&
                        (security == null || o.security == null ||
                                security.isSameUnderlyings(o.security));
            }
            return false;
        }
    }

    /**
     * Folds every given strategy into one accumulator, starting from the empty defaults. With no
     * arguments, the accumulator has no order and no security. Each tested input gets a new
     * TestConditions built on every apply call.
     */
    public static Predicate<Strategy> getTestConditionsPredicate(Strategy... strategies) {
        final TestConditions conditions = new TestConditions();
        for (Strategy strategy : strategies) {
            conditions.add(new TestConditions(strategy));
        }
        return new Predicate<Strategy>() {
            public boolean apply(Strategy input) {
                return conditions.equals(new TestConditions(input));
            }
        };
    }

    /**
     * Accepts single long options by expiration. A null shortExpiration makes the comparison 0, so
     * any expiration passes. Otherwise, equal expirations always pass and later ones pass only
     * when noCalendar is false. For example, with a short at 1000, an input at 2000 passes only if
     * calendars are allowed, and an input at 500 never passes.
     */
    public static Predicate<Strategy> getRightLongOptionPredicate(final boolean noCalendar, final Long shortExpiration) {
        return Predicates.and(IsLongOptionPredicate, new Predicate<Strategy>() {
            public boolean apply(Strategy input) {
                int expirationResult =
                        shortExpiration == null ? 0 :
                                input.getComponentStrategy()
                                        .getItem()
                                        .getComponentExpireMillis()
                                        .compareTo(shortExpiration);
                return expirationResult == 0 ||
                        !noCalendar &&
                                expirationResult >= 0;
            }
        });
    }

    /**
     * The expiration is read from the reference once. Short options must expire at the same time,
     * or earlier when calendars are allowed, which mirrors the long-option rule.
     */
    public static Predicate<Strategy> getRightShortOptionPredicate(Strategy strategy, final boolean noCalendar) {
        final Long expiration = strategy.getComponentStrategy().getItem().getComponentExpireMillis();
        return Predicates.and(
                IsShortOptionPredicate,
                new Predicate<Strategy>() {
                    public boolean apply(Strategy input) {
                        int expirationResult =
                                expiration == null ? 0 :
                                        input.getComponentStrategy()
                                                .getItem()
                                                .getComponentExpireMillis()
                                                .compareTo(expiration);
                        return expirationResult == 0 ||
                                !noCalendar &&
                                        expirationResult <= 0;
                    }
                });
    }

    public static Predicate<Strategy> getRightEquityPredicate(Boolean isPut, boolean needShort) {
        // A null put flag never matches. Otherwise a put with needShort true, or a call with
        // needShort false, selects long equity, and the other two cases select short equity.
        return isPut == null ? Predicates.<Strategy>alwaysFalse() :
                               isPut.booleanValue() == needShort ?
                                       IsLongEquityPredicate :
                                       IsShortEquityPredicate;

    }

    /**
     * For a single-item reference, accepts long options that expire at or after the reference. If
     * the reference is an option, it also accepts the equity found by getRightEquityPredicate with
     * needShort false, or married strategies that pass getConversionLongSide. For a multi-leg
     * reference, accepts long options that pass getConversionLongSide.
     */
    public static Predicate<Strategy> getSpreadLongSidePredicate(Strategy strategy, final boolean noCalendar) {
        Predicate<Strategy> predicate;
        if (strategy.isSingleItemStrategy()) {
            predicate = getRightLongOptionPredicate(noCalendar, strategy.getComponentStrategy().getItem().getComponentExpireMillis());
            if (strategy.getComponentStrategy().getItem().getSecurity().isOption()) {
                predicate = Predicates.or(predicate,
                                          getRightEquityPredicate(strategy.isPut(), false),
                                          Predicates.and(IsMarriedPredicate, getConversionLongSide(strategy)));
            }
        }
        else {
            predicate = Predicates.and(IsLongOptionPredicate, getConversionLongSide(strategy));
        }
        return predicate;
    }

    /**
     * Captures the reference's expiration, strike and put flag. isPut is unboxed, so a null flag
     * throws NullPointerException here.
     */
    public static Predicate<Strategy> getConversionLongSide(Strategy strategy) {
        ComponentStrategy cs = strategy.getComponentStrategy();

        final Long expiration = cs.getItem().getComponentExpireMillis();
        final double strike = cs.getComponentStrike();
        final boolean isPut = strategy.isPut();
        return new Predicate<Strategy>() {
            @Override
            public boolean apply(Strategy input) {
                ComponentStrategy cs = input.getComponentStrategy();
                double inputStrike = cs.getComponentStrike();
                // Expirations must be equal. The strike must be equal, or for a call reference no
                // higher. For example, with a call at 50, an input at 45 passes and one at 55
                // fails. With a put at 50, only an input at 50 passes.
                return cs.getItem().getComponentExpireMillis().equals(expiration) &&
                        ((inputStrike == strike) ||
                                (! isPut && inputStrike <= strike));
            }
        };    }

    /**
     * The short-side mirror of getSpreadLongSidePredicate. Single-item references accept short
     * options that expire at or before them, plus the equity for needShort true, or covered
     * strategies that pass getConversionShortSide. Multi-leg references accept short options that
     * pass that check.
     */
    public static Predicate<Strategy> getSpreadShortSidePredicate(Strategy strategy, final boolean noCalendar) {
        Predicate<Strategy> predicate;
        if (strategy.isSingleItemStrategy()) {
            predicate = getRightShortOptionPredicate(strategy, noCalendar);
            if (strategy.getComponentStrategy().getItem().getSecurity().isOption()) {
                predicate = Predicates.or(predicate,
                                          getRightEquityPredicate(strategy.isPut(), true),
                                          Predicates.and(IsCoveredPredicate, getConversionShortSide(strategy, false)));
            }
        }
        else {
            predicate = Predicates.and(IsShortOptionPredicate, getConversionShortSide(strategy, false));
        }
        return predicate;
    }

    /**
     * When doGetShort is true, each input is first reduced to its short option through
     * ShortStraddleFactory. An input with no short option is rejected.
     */
    private static Predicate<Strategy> getConversionShortSide(Strategy strategy, final boolean doGetShort) {
        ComponentStrategy cs = strategy.getComponentStrategy();

        final Long expiration = cs.getItem().getComponentExpireMillis();
        final double strike = cs.getComponentStrike();
        final boolean isPut = strategy.isPut();
        return new Predicate<Strategy>() {
            @Override
            public boolean apply(Strategy input) {
                Strategy theInput = input;
                if (doGetShort) {
                    theInput = ShortStraddleFactory.GetShortOptionFunction.apply(input);
                }
                if (theInput != null) {
                    ComponentStrategy cs = theInput.getComponentStrategy();
                    double inputStrike = cs.getComponentStrike();
                    // Expirations must be equal. The strike must be equal, or for a put reference
                    // no lower, which reverses the rule in getConversionLongSide.
                    return cs.getItem().getComponentExpireMillis().equals(expiration) &&
                            ((inputStrike == strike) ||
                                    (isPut && inputStrike >= strike));
                }
                else {
                    return false;
                }
            }
        };    }

    /**
     * Inputs must be AbstractSpread, because of the cast. When noCalendar is false every input
     * passes. Otherwise calendar spreads are rejected.
     */
    public static Predicate<Strategy> allowCalendarSpread(final boolean noCalendar){
        return new Predicate<Strategy>() {
            public boolean apply(Strategy input) {
                return (! noCalendar || !((AbstractSpread) input).isCalendar());
            }
        };

    }
    public static Predicate<Strategy> getRightSpread(final boolean isCalendar, final boolean noCalendar, final double spread, final boolean allowUnbalanced, final boolean lessEqualSpread) {
        return new Predicate<Strategy>() {
            @Override
            public boolean apply(Strategy input) {
                AbstractSpread spreadStrategy = (AbstractSpread) input;
                double inputSpread = spreadStrategy.getSpread();
                // A calendar input passes only when calendars are allowed and the reference is not
                // a calendar. The spread must match exactly, or when allowUnbalanced is true it
                // must fall on the side chosen by lessEqualSpread. For example, with a spread of 5
                // and lessEqualSpread false, an input of 7 passes and 3 fails.
                return (! noCalendar && ! isCalendar || ! spreadStrategy.isCalendar()) &&
                        (inputSpread == spread ||
                                allowUnbalanced &&
                                        lessEqualSpread == (inputSpread <= spread));
            }
        };
    }

    public static Predicate<Strategy> getRightSpreadFromShortSide(final double shortStrike, final Long shortExpiration, final boolean noCalendar) {
        return Predicates.and(getSpreadFromShortSideExpirationPredicate(shortExpiration, noCalendar),
                              getSpreadFromShortSideStrikePredicate(shortStrike));
    }

    /**
     * shortExpiration must be non-null, because compareTo is called on it. The leg compared is
     * index 1 when isPut equals isCredit, and index 0 otherwise.
     */
    private static Predicate<Strategy> getSpreadFromShortSideExpirationPredicate(final Long shortExpiration,
                                                                                 final boolean noCalendar) {
        return new Predicate<Strategy>() {
            public boolean apply(Strategy input) {
                int expirationResult =
                        shortExpiration.compareTo(input.getComponentStrategy(
                                input.isPut() == ((AbstractSpread) input).isCredit() ? 1 : 0)
                                .getItem()
                                .getComponentExpireMillis());
                // For example, with shortExpiration 1000 and a leg at 2000, the result is
                // negative, so the input passes only if calendars are allowed.
                return expirationResult == 0 ||
                                       !noCalendar &&
                                               expirationResult <= 0;
            }
        };
    }

    private static Predicate<Strategy> getSpreadFromShortSideStrikePredicate(final double shortStrike) {
        return new Predicate<Strategy>() {
            public boolean apply(Strategy input) {
                // The same leg choice as the expiration predicate. The reference strike must be
                // strictly above that leg's strike when shortFirst, and strictly below it
                // otherwise. With shortFirst and a short at 50, a leg at 45 passes.
                boolean shortFirst = input.isPut() == ((AbstractSpread) input).isCredit();
                double inputLongStrike = input.getComponentStrategy(shortFirst ? 1 : 0).getComponentStrike();
                if (shortFirst) {
                    return shortStrike > inputLongStrike;
                }
                else {
                    return shortStrike < inputLongStrike;
                }
            }
        };
    }

    public static Predicate<Strategy> getRightSpreadFromLongSide(final double longStrike) {
        return new Predicate<Strategy>() {
            public boolean apply(Strategy input) {
                AbstractSpread spread = (AbstractSpread) input;
                // Reads the input's other leg, at index 0 when shortFirst. Its strike must differ
                // from longStrike, and it must be below longStrike exactly when shortFirst. For
                // example, with longStrike 50 and shortFirst, 45 passes, while 50 and 55 fail.
                boolean shortFirst = spread.isCredit() == spread.isPut().booleanValue();
                double inputShortStrike = input.getComponentStrategy(shortFirst ? 0 : 1).getComponentStrike();
                return inputShortStrike != longStrike &&
                        shortFirst == inputShortStrike < longStrike;
            }
        };
    }

    /**
     * The reference must be an AbstractSpread. Candidates are credit spreads with an equal spread,
     * or with a wider one when allowUnbalanced. They must also be placed beyond the reference's
     * index-(isPut ? 1 : 0) leg by strike and expiration, and fit around its other leg's strike.
     */
    public static Predicate<Strategy> getLongCondorCreditSpreadPredicate(Strategy strategy, final boolean noCalendar, final boolean allowUnbalanced) {
        AbstractSpread debitSpread = (AbstractSpread) strategy;
        final boolean isPut = debitSpread.isPut();
        final ComponentStrategy debitShortSide = debitSpread.getComponentStrategy(isPut ? 1 : 0);
        return Predicates.and(new Predicate[]{IsCreditSpreadPredicate,
                                              getRightSpread(debitSpread.isCalendar(), noCalendar, debitSpread.getSpread(), allowUnbalanced, false),
                                              getRightSpreadFromShortSide(debitShortSide.getComponentStrike(), debitShortSide.getItem().getComponentExpireMillis(), noCalendar),
                                              getRightSpreadFromLongSide(debitSpread.getComponentStrategy(isPut ? 0 : 1).getComponentStrike())});
    }

    /**
     * For a credit-spread reference, candidates are debit spreads with an equal or wider spread,
     * since unbalanced is always allowed. They must fit the reference's index-(isPut ? 0 : 1) leg
     * by strike and expiration. No long-leg strike check is applied.
     */
    public static Predicate<Strategy> getLongCondorDebitSpreadPredicate(Strategy strategy, final boolean noCalendar) {
        AbstractSpread creditSpread = (AbstractSpread) strategy;
        boolean isPut = creditSpread.isPut();
        ComponentStrategy creditShortSide = creditSpread.getComponentStrategy(isPut ? 0 : 1);
        return Predicates.and(new Predicate[]{IsDebitSpreadPredicate,
                                              getRightSpread(creditSpread.isCalendar(), noCalendar, creditSpread.getSpread(), true, false),
                                              getRightSpreadFromShortSide(creditShortSide.getComponentStrike(), creditShortSide.getItem().getComponentExpireMillis(), noCalendar)});
    }

    /**
     * The reference legs are taken at index 0 and 1 by put flag, without using isCredit. A
     * non-calendar reference with canDoBox set also accepts a swapped-strike box match.
     */
    public static Predicate<Strategy> getShortSpreadPredicate(Strategy strategy, boolean canDoBox) {
        boolean isPut = ((AbstractSpread) strategy).isPut();
        ComponentStrategy shortSide = strategy.getComponentStrategy(isPut ? 0 : 1);
        ComponentStrategy longSide = strategy.getComponentStrategy(isPut ? 1 : 0);
        double shortSideStrike = shortSide.getComponentStrike();
        Long shortSideExpiration = shortSide.getItem().getComponentExpireMillis();
        Predicate<Strategy> result = getShortSpreadPredicate(shortSideStrike,
                                                             shortSideExpiration,
                                                             longSide.getItem().getComponentExpireMillis());
        if (canDoBox && ! ((AbstractSpread) strategy).isCalendar()) {
            result = Predicates.or(result, getShortBoxPredicate(shortSideExpiration, shortSideStrike, longSide.getComponentStrike()));
        }
        return result;
    }

    private static Predicate<Strategy> getShortSpreadPredicate(final double shortSideStrike, final Long shortSideExpiration, final Long longSideExpiration) {
        return new Predicate<Strategy>() {
            @Override
            public boolean apply(Strategy input) {
                boolean isPut = input.isPut();
                ComponentStrategy inputShortSide = input.getComponentStrategy(isPut ? 0 : 1);
                double inputShortSideStrike = inputShortSide.getComponentStrike();
                // The input's short strike must equal the reference's, or be lower for put inputs
                // and higher for call inputs. For example, with a put and a reference short at 50,
                // an input short at 45 passes. The value SortingFormula.later gives for the two
                // short-leg expirations must not exceed the value SortingFormula.earlier gives for
                // the two long-leg expirations.
                return (shortSideStrike == inputShortSideStrike ||
                             isPut == shortSideStrike > inputShortSideStrike) &&
                        SortingFormula.later(shortSideExpiration, inputShortSide.getItem().getComponentExpireMillis()) <=
                                SortingFormula.earlier(longSideExpiration, input.getComponentStrategy(isPut ? 1 : 0).getItem().getComponentExpireMillis());
            }
        };
    }

    private static Predicate<Strategy> getShortBoxPredicate(final Long shortSideExpiration, final double shortSideStrike, final double longSideStrike) {
        return new Predicate<Strategy>() {
            @Override
            public boolean apply(Strategy input) {
                // Calendar inputs never form a box. Otherwise the input's legs must carry the
                // reference's strikes swapped, and its short-leg expiration must equal the
                // reference's.
                if (!((AbstractSpread) input).isCalendar()) {
                    boolean isPut = input.isPut();
                    ComponentStrategy inputShortSide = ((AbstractSpread) input).getComponentStrategy(isPut ? 0 : 1);
                    return inputShortSide.getComponentStrike() == longSideStrike &&
                            input.getComponentStrategy(isPut ? 1 : 0).getComponentStrike() == shortSideStrike &&
                            inputShortSide.getItem().getComponentExpireMillis().equals(shortSideExpiration);
                }
                else {
                    return false;
                }
            }
        };
    }

    /**
     * Starts as always-false, which stays for references that are multi-leg but neither married
     * nor spread, and for spreads with no short option.
     */
    public static Predicate<Strategy> getShortStraddlePredicate(Strategy strategy) {
        Predicate<Strategy> predicate = Predicates.alwaysFalse();
        if (strategy.isSingleItemStrategy()) {
            if (strategy.getComponentStrategy().getItem().getSecurity().isOption()) {
                // For a single option reference, accepts anything that is not married, and married
                // strategies only if they pass getConversionLongSide.
                predicate = Predicates.or(Predicates.not(IsMarriedPredicate),
                                          getConversionLongSide(strategy));

            }
            else { // Require short option for short equity or spread short option, not long option.
                predicate = Predicates.or(IsShortOptionPredicate, IsSpreadPredicate);
            }
        }
        else if (strategy instanceof AbstractMarried) {
            // For a married reference, accepts short options or spreads whose short option passes
            // getConversionShortSide against the reference.
            predicate = Predicates.and(Predicates.or(IsShortOptionPredicate, IsSpreadPredicate),
                                       getConversionShortSide(strategy, true));

        }
        else if (strategy instanceof AbstractSpread) {
            // Should already have the expiration and strike requirements. Need to check for short and married.
            Strategy shortSide = ShortStraddleFactory.GetShortOptionFunction.apply(strategy);
            if (shortSide != null) {
                // Excludes spreads. Married candidates must pass getConversionLongSide against the
                // spread's short option.
                predicate = Predicates.and(Predicates.not(IsSpreadPredicate),
                                           Predicates.or(Predicates.not(IsMarriedPredicate),
                                                         getConversionLongSide(shortSide)));

            }
        }
        return predicate;
    }

    /**
     * shortExpiration and longExpiration must be non-null, because they are compared and unboxed.
     */
    public static Predicate<Strategy> getComplexSpreadExpirationPredicate(final boolean noCalendar,
                                                                          final Long shortExpiration,
                                                                          final Long longExpiration) {
        return new Predicate<Strategy>() {
            @Override
            public boolean apply(Strategy input) {
                boolean shortFirst = input.isPut() == ((AbstractSpread) input).isCredit();
                int expirationResult =
                        shortExpiration.compareTo(input.getComponentStrategy(shortFirst ? 1 : 0)
                                .getItem()
                                .getComponentExpireMillis());
                // The && binds tighter than ||, so an exact expiration match passes by itself.
                // Otherwise calendars must be allowed, the compared leg must expire no earlier
                // than shortExpiration, and the other leg no later than longExpiration. For
                // example, with short 1000, long 3000 and legs at 2000 and 2500, the input passes.
                return expirationResult == 0 ||
                        !noCalendar &&
                                expirationResult <= 0 &&
                                longExpiration >= input.getComponentStrategy(shortFirst ? 0 : 1)
                                        .getItem()
                                        .getComponentExpireMillis();
            }
        };
    }

}
