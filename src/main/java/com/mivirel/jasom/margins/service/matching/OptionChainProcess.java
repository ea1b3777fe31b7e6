/*
 * Pairs short and long option legs of one expiration into spread chains, tracks how their strike
 * differences build a requirement that flips from debit to credit, and books legs in a
 * StrategyList.UnderlyingCount as extra long options, equity-covered shorts or naked shorts.
 * findExtraLongOption and findExtraShortOption each build two OptionChain objects over lazily
 * filtered leg iterators and seed them with an init pass that feeds pairs to
 * ChainResult.addSpread. They then repeatedly try replacing the earliest leg in a chain with the
 * next unused leg, replaying the chain through an adjust pass to check the new requirement. The
 * adjust passes reset the chains' replay cursors and trim points before use, so each swap runs
 * replay, move, then trim in that order. Leg quantities are changed in place as units are covered,
 * moved or trimmed. For puts a positive requirement is a debit, for calls a negative one.
 */
package com.mivirel.jasom.margins.service.matching;

import com.mivirel.jasom.margins.service.domain.Component;
import com.mivirel.jasom.margins.service.domain.ComponentStrategy;
import com.mivirel.jasom.margins.service.domain.Requirement;
import com.mivirel.jasom.margins.service.domain.Strategy;
import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.Iterators;
import com.google.common.collect.Ordering;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class OptionChainProcess {

    /**
     * Sorts naked-short candidates by reqdiff from highest to lowest, so the equity left for
     * covering goes first to the legs whose one-unit naked requirement exceeds their covered
     * per-unit amount by the most.
     */
    private static final Ordering<ShortOptionResult> NakedOrdering = Ordering
            .natural().onResultOf(new Function<ShortOptionResult, Double>() {
                @Override
                public Double apply(ShortOptionResult from) {
                    return from.reqdiff;
                }
            }).reverse();

    /**
     * Keeps non-zero long option legs that expire on or after the given expiration, so a
     * later-dated long may offset a short of this expiration; the filter is lazy and reads the
     * source iterator only as the chain asks for legs.
     */
    private static Iterator<Strategy> getLongIterator(
            Iterator<Strategy> longOptionIterator, final Long expiration) {
        return Iterators.filter(longOptionIterator, Predicates
                .and(StrategyFilters.NotZeroQuantityPredicate,
                        StrategyFilters.IsLongOptionPredicate,
                        new Predicate<Strategy>() {
                            @Override
                            public boolean apply(Strategy input) {
                                return input.getComponentStrategy().getItem()
                                        .getComponentExpireMillis() >= expiration;
                            }
                        }));
    }

    /**
     * Keeps non-zero short option legs whose expiration equals the given one exactly, compared
     * with equals rather than by reference.
     */
    private static Iterator<Strategy> getShortIterator(
            Iterator<Strategy> shortOptionIterator, final Long expiration) {
        return Iterators
                .filter(shortOptionIterator, Predicates.and(
                        StrategyFilters.NotZeroQuantityPredicate,
                        StrategyFilters.IsShortOptionPredicate,
                        new Predicate<Strategy>() {
                            @Override
                            public boolean apply(Strategy input) {
                                return input
                                        .getComponentStrategy()
                                        .getItem()
                                        .getComponentExpireMillis()
                                        .equals(expiration);
                            }
                        }));
    }

    /**
     * Finds the short legs of a calendar spread against a long at longOptionStrike: non-zero
     * shorts at exactly that strike, compared as doubles, that expire strictly before the given
     * expiration.
     */
    private static Iterator<Strategy> getCalendarShortIterator(
            Iterator<Strategy> shortOptionIterator, final Long expiration,
            final double longOptionStrike) {
        return Iterators
                .filter(shortOptionIterator, Predicates.and(
                        StrategyFilters.NotZeroQuantityPredicate,
                        StrategyFilters.IsShortOptionPredicate,
                        new Predicate<Strategy>() {
                            @Override
                            public boolean apply(Strategy input) {
                                ComponentStrategy cs = input
                                        .getComponentStrategy();
                                return cs.getComponentStrike() == longOptionStrike
                                        && cs.getItem()
                                                .getComponentExpireMillis() < expiration;
                            }
                        }));
    }

    /**
     * A requirement is debit when it is non-zero and its sign matches the option type: 5 is debit
     * for a put but not for a call, -5 the reverse, and 0 is never debit. ChainResult and the
     * extra-long loop use this to tell when a chain has flipped to credit.
     */
    private static boolean isNonZeroDebitRequirement(double req, boolean isPut) {
        return req != 0d && isPut == (req > 0d);
    }

    /**
     * Returns the per-unit amount credited when equity covers the short leg, or 0 when equity is
     * null or the leg is not in the money. For a call at strike 50 with the underlying at 55 the
     * in-the-money depth is 5, added in full when the equity has margin value, plus the equity
     * maintenance requirement at the strike less that at the underlying price.
     */
    private static double getCoveredPerUnitRequirement(Strategy shortLeg,
            Strategy equity, boolean isPut) {
        double req = 0d;
        if (equity != null) {
            // calculate how much we save by using stock to cover
            ComponentStrategy shortCs = shortLeg.getComponentStrategy();
            double strike = shortCs.getComponentStrike();
            double underlyingPrice = shortCs.getUnderlyingPrice();
            // how much is ITM?
            double itm = Math.max(0d, isPut ? strike - underlyingPrice : underlyingPrice
                    - strike);
            if (itm > 0d) {
                Component theEquity = equity.getComponentStrategy().getItem();
                if (theEquity.hasMarginValue()) {
                    // savings equals how much ITM amount
                    req += itm;
                }
                // The equity maintenance rule is evaluated at the strike and at the current price;
                // a null rule adds nothing.
                Requirement maintRequirement = theEquity.getMaintRequirement();
                if (maintRequirement != null) {
                    req += maintRequirement.calcPerUnitRequirement(strike)
                            - maintRequirement
                                    .calcPerUnitRequirement(underlyingPrice);
                }
            }
        }
        return req;
    }

    /**
     * Moves coveredQuantity units from the spare equity count to the used count for the short leg:
     * puts draw spare put equity and record short equity, calls draw spare call equity and record
     * long equity. Callers reach here only when addSpread reported covered units, which needs a
     * positive spare count, so equityCount is non-null whenever this runs.
     */
    private static void adjustCoveredQuantity(
            StrategyList.UnderlyingCount equityCount,
            StrategyList.UnderlyingCount underlyingCount, 
            LongOptionResult shortOption,
            boolean isPut, 
            int coveredQuantity) {
        
        if (isPut) {
            equityCount.addExtraPutCount(-coveredQuantity);
            underlyingCount.addUsedShortEquity(shortOption.strategy, coveredQuantity);
        } else {
            equityCount.addExtraCallCount(-coveredQuantity);
            underlyingCount.addUsedLongEquity(shortOption.strategy, coveredQuantity);
        }
    }

    // handle short put or covered call
    protected static void findExtraLongOption(
            StrategyList.UnderlyingCount equityCount, 
            Strategy equity,
            StrategyList.UnderlyingCount underlyingCount, 
            Long expiration, 
            boolean isPut,
            StrategyList.SortedList<Strategy> shortOptionList,
            Iterator<Strategy> longOptionIterator, 
            boolean allowNaked, 
            boolean hasEquity) {
        
        // build chain
        OptionChain shortOptionChain = new OptionChain(getShortIterator(
                shortOptionList == null ? StrategyList.EMPTY_ITERATOR : shortOptionList
                        .iterator(), expiration));
        
        // Both chains read their iterators only as legs are needed; shorts must expire exactly at
        // expiration while longs may expire later.
        OptionChain longOptionChain = new OptionChain(getLongIterator(
                longOptionIterator, expiration));

        // initialize
        ChainResult chainResult = new ChainResult();
        // Seeds the chains by pairing each short, in iterator order, against pending longs;
        // afterwards chainResult.debitRequirement holds the debit still uncovered.
        initOptionChainForExtraLong(equityCount, equity, underlyingCount, shortOptionChain,
                longOptionChain, chainResult, allowNaked);

        // Each pass tries to swap the earliest long in the chain for the next unused long, until
        // no debit is left, no long is pending, or a swap would move nothing.
        while (isNonZeroDebitRequirement(
                chainResult.debitRequirement, isPut)) {
            
            // options.get(0) is the earliest long still in the chain and lastOption the pending
            // one; getLastOption reads a new pending leg when the previous one was fully moved.
            LongOptionResult toBeReplaced = longOptionChain.options.get(0);
            LongOptionResult replacedWith = longOptionChain.getLastOption();
            if (replacedWith == null) {
                break;
            }
            // Only as many units as both legs hold can be swapped, for example 3 when the first
            // long has 3 and the pending one 7.
            int replaceQuantity = Math.min(toBeReplaced.quantity,
                    replacedWith.quantity);

            double toBeReplacedStrike = toBeReplaced.strategy
                    .getComponentStrategy().getComponentStrike();
            // A zero strike gap cannot change the requirement, so that case moves units without a
            // replay.
            double strikeDiff = toBeReplacedStrike
                            - replacedWith.strategy.getComponentStrategy()
                                    .getComponentStrike();
            // Works out how many units of debit the gap clears: a debit of 12 over a gap of 5
            // floors to 2, so swapping 3 units would overshoot and the branch below trims or
            // bounds the excess.
            if (strikeDiff != 0) {
                // get debit quantity
                int debitQuantity = (int) Math
                        .floor(chainResult.debitRequirement / strikeDiff);
                // hasCalendar decides whether the replay may roll back units that push the chain
                // into credit; it turns true only when calendar shorts bound the swap.
                boolean hasCalendar = false;
                // handle rollback
                if (replaceQuantity > debitQuantity) {
                    Iterator<Strategy> calendarShortOptionIterator;
                    // Overshooting is allowed only when the debit quantity reaches the dropped
                    // long's contract multiplier and some earlier-expiring short exists at its
                    // strike; the calendar iterator is built inside the condition, so only after
                    // the multiplier test passes.
                    if (debitQuantity >= toBeReplaced.strategy
                            .getComponentStrategy().getComponentMultiplier()
                            && (calendarShortOptionIterator = getCalendarShortIterator(
                                    shortOptionList == null ? StrategyList.EMPTY_ITERATOR
                                            : shortOptionList.iterator(),
                                    expiration, toBeReplacedStrike)).hasNext()) {
                        int calendarQuantity = 0;
                        // Sums the rounded underlying units of every such calendar short; the body
                        // runs at least once because hasNext was already true.
                        do {
                            calendarQuantity += StrategyList
                                    .round(calendarShortOptionIterator.next()
                                            .getTotalUnderlyingUnit());
                        } while (calendarShortOptionIterator.hasNext());

                        // The swap is bounded by those calendar units, e.g. 5 swappable units
                        // against 2 calendar units swaps 2.
                        replaceQuantity = Math
                                .min(replaceQuantity, calendarQuantity);
                        hasCalendar = true;
                    } else {
                        // Without calendar shorts the swap is cut to the exact debit quantity when
                        // equity is present and to zero otherwise; a zero or negative result ends
                        // the loop.
                        replaceQuantity = hasEquity ? debitQuantity : 0;
                        if (replaceQuantity <= 0) {
                            // if short stock/future or calendar spread does not
                            // exist, we cannot find extra long this time
                            break;
                        }
                    }
                }

                // Replays the chain with the swap applied on a fresh ChainResult, with rollback
                // off when calendar shorts bounded the quantity; the returned quantity is what
                // survived rollback.
                chainResult = new ChainResult();
                replaceQuantity = adjustOptionChainForExtraLong(
                        shortOptionChain, longOptionChain, chainResult,
                        toBeReplacedStrike, replaceQuantity, allowNaked, !hasCalendar);

                if (replaceQuantity <= 0) {
                    // cannot replace because nothing new added
                    break;
                }
            } else {
                // clear recorded information so that we can end the loop since
                // credit is zero
                shortOptionChain.recordedLoc = null;
                // With both trim points null, clearAtRecordedLocation below leaves both chains
                // unchanged.
                longOptionChain.recordedLoc = null;
            }
            // Applies the swap: the dropped long loses replaceQuantity units at the front and the
            // same count moves from the pending long onto the end of the chain, merging when it is
            // the same strategy as the last entry.
            longOptionChain.removeFirst(replaceQuantity);
            longOptionChain.addLastOption(replaceQuantity);
            // Drops the entries before the points recorded during the replay, so the next pass
            // works from there on.
            shortOptionChain.clearAtRecordedLocation();
            longOptionChain.clearAtRecordedLocation();

            // The dropped long's swapped units are booked as extra long puts or calls.
            addExtraLongOption(underlyingCount, isPut,
                    toBeReplaced.strategy, replaceQuantity);
        }

        // find extra long
        if (hasEquity) {
            LongOptionResult longOption;
            // When equity is present, every long still in the iterator, plus any remainder of the
            // pending one, is booked as extra long; clearing lastOption makes getLastOption read
            // the next leg until the iterator is empty.
            while ((longOption = longOptionChain.getLastOption()) != null) {
                addExtraLongOption(underlyingCount, isPut,
                        longOption.strategy, longOption.quantity);
                longOptionChain.lastOption = null;
            }
        }
    }

    /**
     * Pairs each short, read in order and appended to shortOptionChain, against the pending long
     * until the short's units are used up, moving consumed longs into longOptionChain. When a
     * pairing flips the requirement to credit, addSpread has reset the debit to zero, so the short
     * chain keeps only its last entry capped at the remaining units and the long chain is emptied.
     */
    private static void initOptionChainForExtraLong(
            StrategyList.UnderlyingCount equityCount, 
            Strategy equity,
            StrategyList.UnderlyingCount underlyingCount, 
            OptionChain shortOptionChain,
            OptionChain longOptionChain, 
            ChainResult chainResult, 
            boolean allowNaked) {
        LongOptionResult shortOption;
        while ((shortOption = shortOptionChain.getNext()) != null) {
            boolean isPut = shortOption.strategy.isPut();
            int quantity = shortOption.quantity;
            inner_loop: while (quantity > 0) {
                // try add spread
                LongOptionResult longOption = longOptionChain.getLastOption();
                // Running out of longs ends the whole pass, not just this short, leaving later
                // shorts unread.
                if (longOption == null) {
                    // nothing to do
                    return;
                }
                // The short is option1, so addSpread treats it as the short leg and may cover part
                // of it with spare equity of the matching type. A null equityCount means zero
                // spare equity, so no covering happens.
                int addedQuantity = chainResult.addSpread(quantity, shortOption,
                        longOption, equity, 
                        equityCount == null ? 0 : isPut ? 
                        equityCount.getExtraPutCount() : 
                        equityCount.getExtraCallCount(), 
                        allowNaked);
                // addSpread has already lowered the short leg's own quantity by the covered units;
                // here they are booked and taken off what still needs a long.
                if (chainResult.coveredQuantity > 0) {
                    // use extra equity to cover
                    adjustCoveredQuantity(equityCount, underlyingCount,
                            shortOption, isPut, chainResult.coveredQuantity);
                    quantity -= chainResult.coveredQuantity;
                }
                if (addedQuantity > 0) {
                    longOptionChain.addLastOption(addedQuantity);
                    quantity -= addedQuantity;
                }

                // found credit, trim both chains
                if (chainResult.creditQuantity >= 0) {
                    // A creditQuantity of 0 or more means this pair flipped the requirement.
                    shortOptionChain.clearExceptLast(quantity);
                    longOptionChain.clear();
                }
            }

            // A short fully covered by equity has quantity 0 and is dropped if it is still the
            // last chain entry.
            if (shortOption.quantity == 0) {
                shortOptionChain.removeIfLast(shortOption);
            }
        }
    }

    /**
     * Replays the short chain against the long chain as if replaceQuantity units of the first long
     * were replaced by the pending long, without changing chain entries: equity is null so
     * addSpread never alters leg quantities, and skipped parts are held in new objects. It records
     * where the replay turned to credit and returns the quantity left after rollback.
     */
    private static int adjustOptionChainForExtraLong(
            OptionChain shortOptionChain, 
            OptionChain longOptionChain,
            ChainResult chainResult, 
            double toBeReplacedStrike, 
            int replaceQuantity, 
            boolean allowNaked,
            boolean doRollback) {
        
        // The original quantity also caps how much of the pending long the replay may use once the
        // chain's own longs run out.
        int oriReplaceQuantity = replaceQuantity;

        // reinitialize
        shortOptionChain.addedOptions = null;
        // Resets replay cursors and trim points so getNextAdded and getLastAddedOption start again
        // from the first chain entries.
        longOptionChain.addedOptions = null;
        longOptionChain.lastAddedOption = null;
        shortOptionChain.recordedLoc = null;
        longOptionChain.recordedLoc = null;

        // fast forward long option list
        longOptionChain.getLastAddedOption(oriReplaceQuantity);
        // Skips the swapped units at the front of the first long, so the replay begins with what
        // remains of it.
        longOptionChain.skipQuantity(replaceQuantity);

        LongOptionResult shortOption;
        replace_loop: while ((shortOption = shortOptionChain.getNextAdded()) != null) {
            int quantity = shortOption.quantity;
            inner_loop: while (quantity > 0) {
                // try add spread
                LongOptionResult longOption = longOptionChain
                        .getLastAddedOption(oriReplaceQuantity);
                // Same pairing as the init pass but without equity, so only strike gaps build the
                // requirement.
                int addedQuantity = chainResult.addSpread(quantity, shortOption,
                        longOption, null, 0, allowNaked);
                
                // With rollback on, a pair that pushed past the debit into credit has units taken
                // back so the swap only clears the debit.
                if (doRollback && chainResult.creditQuantity > 0) {
                    // rollback
                    double strikeDiff = longOption.strategy.getComponentStrategy()
                            .getComponentStrike()
                            - toBeReplacedStrike;
                    // Rollback units are the credit over the gap between this long's strike and
                    // the dropped strike, rounded up: a credit of -7 over a gap of -5 gives
                    // ceil(1.4) = 2. A zero gap rolls back nothing.
                    int rollbackQuantity = strikeDiff == 0 ? 0 : (int) Math
                            .ceil(chainResult.creditRequirement
                                    / strikeDiff);
                    replaceQuantity -= rollbackQuantity;
                    addedQuantity -= rollbackQuantity;
                    quantity -= rollbackQuantity;

                    // Once rolled back the credit is cleared, and a creditQuantity of 0 still
                    // marks a flip for recording below.
                    chainResult.creditRequirement = 0;
                    chainResult.creditQuantity = 0;
                }

                if (addedQuantity > 0) {
                    longOptionChain.skipQuantity(addedQuantity);
                    quantity -= addedQuantity;
                }

                if (chainResult.creditQuantity >= 0) {
                    // record statistics unless short and long options have just
                    // canceled out
                    shortOptionChain.recordLocation(shortOption, quantity);
                    // The long is recorded with 0, so trimming drops it and everything before it;
                    // the short keeps its unpaired remainder. Each later flip overwrites the
                    // record.
                    longOptionChain.recordLocation(longOption, 0);
                }
                // Stops the whole replay once rollback has used up the swap.
                if (replaceQuantity <= 0) {
                    break replace_loop;
                }
            }
        }
        // The original quantity less all rollbacks; findExtraLongOption moves this many units when
        // it is positive.
        return replaceQuantity;
    }

    /**
     * Books units of a long leg as extra long puts or calls according to the option type.
     */
    private static void addExtraLongOption(StrategyList.UnderlyingCount underlyingCount,
            boolean isPut, Strategy strategy, int quantity) {
        if (isPut) {
            // underlying count toward short put
            underlyingCount.addExtraLongPut(strategy, quantity);
        } else {
            // underlying count toward covered call
            underlyingCount.addExtraLongCall(strategy, quantity);
        }
    }

    // handle naked put or naked call
    protected static void findExtraShortOption(
            StrategyList.UnderlyingCount equityCount, 
            Strategy equity,
            StrategyList.UnderlyingCount underlyingCount, 
            Long expiration, 
            boolean isPut,
            Iterator<Strategy> shortOptionIterator,
            Iterator<Strategy> longOptionIterator, 
            boolean allowNaked) {
        
        // build chain
        OptionChain longOptionChain = new OptionChain(getLongIterator(
                longOptionIterator, expiration));
        // Uses the same expiration filters as the extra-long case. The method seeds the chains,
        // repeatedly tries swapping the earliest short for the next unused one while a credit
        // remains and the swap lowers the total, then splits every swapped-out or unread short
        // between equity cover and naked.
        OptionChain shortOptionChain = new OptionChain(getShortIterator(
                shortOptionIterator, expiration));

        // initialize
        ChainResult chainResult = new ChainResult();
        // Seeding pairs each long, in order, against pending shorts and leaves the accumulated
        // credit in chainResult.
        initOptionChainForExtraShort(equityCount, equity, underlyingCount, longOptionChain,
                shortOptionChain, chainResult, allowNaked);

        // Equity units already booked as used for this option type; they cover swapped shorts in
        // the cost comparison and naked candidates at the end.
        int coveredCount = isPut ? underlyingCount.getUsedShortEquityCount()
                : underlyingCount.getUsedLongEquityCount();
        // Counts covered units spent on accepted swaps so the comparison never assumes more cover
        // than coveredCount.
        int usedCoveredCount = 0;

        // Collects shorts that leave the chain, merged when consecutive, with the per-unit value
        // used for sorting.
        List<ShortOptionResult> nakedList = new ArrayList<ShortOptionResult>(1);
        while (chainResult.creditRequirement != 0) {
            // reqdiff starts at the size of the current credit; the steps below subtract the
            // replay's credit and the change in cover or naked cost, and the swap goes ahead only
            // while it stays at 0 or above.
            double reqdiff = Math.abs(chainResult.creditRequirement);
            // The earliest short in the chain is the one to drop and the pending short from the
            // iterator its replacement.
            LongOptionResult toBeReplaced = shortOptionChain.options.get(0);
            LongOptionResult replacedWith = shortOptionChain.getLastOption();
            if (replacedWith == null) {
                break;
            }
            // e.g. 4 units when the first short holds 4 and the pending one 10.
            int replaceQuantity = Math.min(toBeReplaced.quantity,
                    replacedWith.quantity);

            double strikeDiff = toBeReplaced.strategy.getComponentStrategy()
                    .getComponentStrike()
                    - replacedWith.strategy.getComponentStrategy()
                            .getComponentStrike();
            if (strikeDiff != 0) {
                // handle rollback
                chainResult = new ChainResult();
                // A fresh ChainResult holds the replay's credit; the replay returns the quantity
                // it was given, so the check below stops only when one of the two legs held no
                // units.
                replaceQuantity = adjustOptionChainForExtraShort(longOptionChain,
                        shortOptionChain, chainResult, replaceQuantity, allowNaked);

                if (replaceQuantity <= 0) {
                    // cannot replace because nothing new added
                    break;
                }

                // Subtracts the credit the chain would carry after the swap: an old credit of -20
                // and a new one of -12 leave reqdiff at 8 before leg costs.
                reqdiff -= Math.abs(chainResult.creditRequirement);

                // find out the price difference if covered by underlying
                int coveredQuantity = replaceQuantity;
                int nakedQuantity = replaceQuantity;
                // Covered figures apply only with equity and while used equity remains: with
                // coveredCount 5, 3 already spent and 4 to swap, 2 units use covered figures and 2
                // use naked ones.
                if (equity != null && usedCoveredCount < coveredCount) {
                    coveredQuantity = Math.min(coveredQuantity, coveredCount - usedCoveredCount);
                    
                    // find covered difference x quantity
                    reqdiff -= coveredQuantity
                            * (getCoveredPerUnitRequirement(
                                    toBeReplaced.strategy, equity, isPut) - getCoveredPerUnitRequirement(
                                    replacedWith.strategy, equity, isPut));
                    
                    nakedQuantity = replaceQuantity - coveredQuantity;
                }
                if (nakedQuantity > 0) {
                    // find naked difference x quantity
                    reqdiff -= toBeReplaced.strategy
                            .getMaintRequirementAmount(nakedQuantity)
                            - replacedWith.strategy
                                    .getMaintRequirementAmount(nakedQuantity);
                }
                if (reqdiff < 0) {
                    // replacing no longer reduces the requirement
                    break;
                }
                // Covered units count as spent only once the swap is accepted.
                usedCoveredCount += coveredQuantity;
            } else {
                // clear recorded information so that we can end the loop since
                // credit is zero
                longOptionChain.recordedLoc = null;
                shortOptionChain.recordedLoc = null;
            }
            // Moves replaceQuantity units off the front of the first short and from the pending
            // short onto the end of the chain.
            shortOptionChain.removeFirst(replaceQuantity);
            shortOptionChain.addLastOption(replaceQuantity);
            longOptionChain.clearAtRecordedLocation();
            shortOptionChain.clearAtRecordedLocation();

            // The dropped short's swapped units become a naked candidate.
            storeShortOption(nakedList, toBeReplaced.strategy, isPut, 
                    replaceQuantity, equity);
        }
        
        LongOptionResult shortOption;
        // Every short never read into the chain, plus any remainder of the pending one, also
        // becomes a candidate; clearing lastOption reads the next until the iterator is empty.
        while ((shortOption = shortOptionChain.getLastOption()) != null) {
            storeShortOption(nakedList, shortOption.strategy, isPut, 
                    shortOption.quantity, equity);
            shortOptionChain.lastOption = null;
        }

        if (coveredCount > 0) {
            Collections.sort(nakedList, NakedOrdering);
        }

        // Candidates take covered units in order until coveredCount runs out: with coveredCount 3
        // and candidates of 2 and 4 units, the first is fully covered and the second gets 1
        // covered and 3 booked naked.
        for (ShortOptionResult result : nakedList) {
            int usedQuantity = result.quantity;

            if (coveredCount > 0) {
                int coveredQuantity = Math.min(usedQuantity, coveredCount);
                // use underlying quantity to cover some of the naked options
                if (isPut) {
                    underlyingCount.addUsedShortEquity(result.strategy, coveredQuantity);
                } else {
                    underlyingCount.addUsedLongEquity(result.strategy, coveredQuantity);
                }
                usedQuantity -= coveredQuantity;
                coveredCount -= coveredQuantity;
            } 

            if (usedQuantity > 0) {
                if (isPut) {
                    underlyingCount.addLeftNakedPut(result.strategy, usedQuantity);
                } else {
                    underlyingCount.addLeftNakedCall(result.strategy, usedQuantity);
                }
            }
        }
    }

    /**
     * Pairs each long, read in order and appended to longOptionChain, against the pending short
     * and moves consumed short units into shortOptionChain. Unlike the extra-long pass it never
     * trims the chains when the requirement flips, so all seeded legs stay for the swap loop.
     */
    private static void initOptionChainForExtraShort(
            StrategyList.UnderlyingCount equityCount,
            Strategy equity,
            StrategyList.UnderlyingCount underlyingCount,
            OptionChain longOptionChain,
            OptionChain shortOptionChain,
            ChainResult chainResult, 
            boolean allowNaked) {
        
        boolean firstCredit = false;
        LongOptionResult longOption;
        while ((longOption = longOptionChain.getNext()) != null) {
            boolean isPut = longOption.strategy.isPut();
            int quantity = longOption.quantity;
            inner_loop: while (quantity > 0) {
                // try add spread
                LongOptionResult shortOption = shortOptionChain.getLastOption();
                // Running out of shorts ends the whole pass, leaving later longs unread.
                if (shortOption == null) {
                    // nothing to do
                    return;
                }
                // The long is option1, so the pending short is the leg addSpread may cover with
                // spare equity of the matching type.
                int addedQuantity = chainResult
                        .addSpread(quantity, longOption, shortOption, equity, 
                                equityCount == null ? 0 : isPut ? 
                                equityCount.getExtraPutCount() : 
                                equityCount.getExtraCallCount(), 
                                allowNaked);
                if (chainResult.coveredQuantity > 0) {
                    // use extra equity to cover
                    adjustCoveredQuantity(equityCount, underlyingCount,
                            shortOption, isPut, chainResult.coveredQuantity);

                    // addSpread has already reduced the pending short by the covered units; at 0
                    // it is discarded so getLastOption reads the next short.
                    if (shortOption.quantity == 0) {
                        shortOptionChain.lastOption = null;
                    }
                }
                if (addedQuantity > 0) {
                    // Moves the paired units of the pending short into the chain, splitting it if
                    // part remains.
                    shortOptionChain.addLastOption(addedQuantity);
                    quantity -= addedQuantity;
                }
            }
        }
    }

    /**
     * Replays the long chain against the short chain as if replaceQuantity units of the first
     * short were replaced by the pending short, without changing chain entries. Only the first
     * point where the requirement turns to credit is recorded, and the quantity comes back
     * unchanged because this path does no rollback.
     */
    private static int adjustOptionChainForExtraShort(
            OptionChain longOptionChain,
            OptionChain shortOptionChain,
            ChainResult chainResult,
            int replaceQuantity, 
            boolean allowNaked) {
        
        int oriReplaceQuantity = replaceQuantity;

        // reinitialize
        longOptionChain.addedOptions = null;
        shortOptionChain.addedOptions = null;
        shortOptionChain.lastAddedOption = null;
        longOptionChain.recordedLoc = null;
        shortOptionChain.recordedLoc = null;

        // fast forward short option list
        shortOptionChain.getLastAddedOption(oriReplaceQuantity);
        // Skips the swapped units at the front of the first short.
        shortOptionChain.skipQuantity(replaceQuantity);

        replace_loop: 
        {
            boolean firstCredit = false;
            LongOptionResult longOption;
            // Each chain long is paired against shorts from the chain and then from the pending
            // short, capped at the original quantity.
            while ((longOption = longOptionChain.getNextAdded()) != null) {
                int quantity = longOption.quantity;
                inner_loop: while (quantity > 0) {
                    LongOptionResult shortOption = shortOptionChain
                            .getLastAddedOption(oriReplaceQuantity);
                    int addedQuantity = chainResult.addSpread(quantity,
                            longOption, shortOption, null, 0, allowNaked);
                    if (addedQuantity > 0) {
                        shortOptionChain.skipQuantity(addedQuantity);
                        quantity -= addedQuantity;
                    }
                    // At the first flip the long is recorded with its unpaired units plus the
                    // credit units and the short with the credit units, so trimming caps those
                    // entries at these counts, or drops an entry recorded at 0. With 3 units
                    // unpaired and creditQuantity 2, the long is recorded at 5 and the short at 2.
                    if (!firstCredit && chainResult.creditQuantity >= 0) {
                        longOptionChain.recordLocation(longOption, quantity
                                + chainResult.creditQuantity);
                        shortOptionChain.recordLocation(shortOption,
                                chainResult.creditQuantity);

                        firstCredit = true;
                    }
                }
            }
        }
            
        return replaceQuantity;
    }

    /**
     * Merges into the last entry when it is the same strategy object, so repeated swaps of one leg
     * sum their units. A new entry's reqdiff is the one-unit maintenance requirement less the
     * covered per-unit amount: 8 and 3 give 5, and with no equity it stays 8.
     */
    private static void storeShortOption(List<ShortOptionResult> nakedList,
            Strategy shortLeg, boolean isPut, int quantity, Strategy equity) {

        ShortOptionResult result;
        if (!nakedList.isEmpty()
                && (result = nakedList.get(nakedList.size() - 1)).strategy == shortLeg) {
            result.quantity += quantity;
        } else {
            result = new ShortOptionResult(shortLeg, quantity);
            result.reqdiff = shortLeg.getMaintRequirementAmount(1)
                    - getCoveredPerUnitRequirement(shortLeg, equity, isPut);
            nakedList.add(result);
        }
    }

    /**
     * A leg with a mutable unit count, used for both long and short legs; chain operations split,
     * merge and shrink these counts in place.
     */
    private static class LongOptionResult {
        protected Strategy strategy;
        protected int quantity;

        private LongOptionResult(Strategy strategy, int quantity) {
            this.strategy = strategy;
            this.quantity = quantity;
        }
    }

    /**
     * Adds reqdiff, the per-unit value NakedOrdering sorts on.
     */
    private static class ShortOptionResult extends LongOptionResult {
        @SuppressWarnings("unused")
        private double reqdiff;

        private ShortOptionResult(Strategy strategy, int quantity) {
            super(strategy, quantity);
        }
    }

    /**
     * A chain of legs read lazily from a filtered iterator: options holds legs already placed, in
     * order, and lastOption the leg read but not yet fully placed. A replay cursor and a recorded
     * trim point serve the adjust passes.
     */
    private static class OptionChain {
        private List<LongOptionResult> options;
        private LongOptionResult lastOption;

        private Iterator<Strategy> remainOptions;
        /**
         * Replay cursor over options; null makes the next replay call restart from the first
         * entry.
         */
        private Iterator<LongOptionResult> addedOptions;
        /**
         * The leg the replay is pairing, possibly a partial copy; null makes getLastAddedOption
         * advance.
         */
        private LongOptionResult lastAddedOption;
        /**
         * Trim point for clearAtRecordedLocation: the strategy to find and the units to keep, with
         * 0 meaning drop that entry too.
         */
        private LongOptionResult recordedLoc;

        private OptionChain(Iterator<Strategy> remainOptions) {
            this.remainOptions = remainOptions;
            options = new ArrayList<LongOptionResult>(1);
        }

        /**
         * Reads a new leg straight into options, bypassing lastOption; the init passes use it for
         * the side they walk in order.
         */
        private LongOptionResult getNext() {
            LongOptionResult result = next();
            if (result != null) {
                options.add(result);
            }
            return result;
        }

        private LongOptionResult getNextAdded() {
            if (addedOptions == null) {
                addedOptions = options.iterator();
            }
            if (addedOptions.hasNext()) {
                return addedOptions.next();
            }
            return null;
        }

        /**
         * Wraps the next iterator leg with its rounded underlying units, or returns null when the
         * iterator is empty.
         */
        private LongOptionResult next() {
            LongOptionResult result = null;
            if (remainOptions.hasNext()) {
                Strategy option = remainOptions.next();
                result = new LongOptionResult(option, StrategyList
                        .round(option.getTotalUnderlyingUnit()));
            }
            return result;
        }

        /**
         * Reads from the iterator only when no leg is pending, so repeated calls return the same
         * object.
         */
        private LongOptionResult getLastOption() {
            if (lastOption == null) {
                lastOption = next();
            }
            return lastOption;
        }

        /**
         * Returns the next chain entry and, once entries run out, the pending leg, as a copy
         * capped at quantity when it holds more. Pending 10 with quantity 4 yields a 4-unit copy
         * and leaves the pending leg untouched; with no pending leg it returns null.
         */
        private LongOptionResult getLastAddedOption(int quantity) {
            if (lastAddedOption == null) {
                if (addedOptions == null) {
                    addedOptions = options.iterator();
                }
                if (addedOptions.hasNext()) {
                    // still have added option to add
                    lastAddedOption = addedOptions.next();
                } else if (lastOption != null
                        && lastOption.quantity > quantity) {
                    // extend quantity
                    lastAddedOption = new LongOptionResult(lastOption.strategy,
                            quantity);
                } else {
                    // last option ready to use
                    lastAddedOption = lastOption;
                }
            }
            return lastAddedOption;
        }

        /**
         * Pending 10 with quantity 4 adds a 4-unit piece and leaves 6 pending; a quantity of 10 or
         * more moves the whole leg, only its own units, and clears lastOption. Nothing happens
         * when no leg is pending.
         */
        private void addLastOption(int quantity) {
            LongOptionResult result;
            if (lastOption != null) {
                if (lastOption.quantity > quantity) {
                    // need to break option in parts
                    result = new LongOptionResult(lastOption.strategy, quantity);
                    // reduce quantity for last option for further reference
                    lastOption.quantity -= quantity;
                } else {
                    // use full last option
                    result = lastOption;
                    // reset last option to null
                    lastOption = null;
                }
                addOption(result);
            }
        }

        /**
         * Merges into the last entry when it is the same strategy object, so a leg moved over
         * several calls stays one entry.
         */
        private void addOption(LongOptionResult result) {
            // try to combine with last element in the list
            if (!options.isEmpty()) {
                LongOptionResult last = options.get(options.size() - 1);
                if (last.strategy == result.strategy) {
                    last.quantity += result.quantity;
                    // added to final list and therefore returns immediately
                    return;
                }
            }
            options.add(result);
        }

        /**
         * Drops the last entry if it holds the same strategy, whatever its quantity.
         */
        private void removeIfLast(LongOptionResult result) {
            if (!options.isEmpty()) {
                LongOptionResult last = options.get(options.size() - 1);
                if (last.strategy == result.strategy) {
                    options.remove(options.size() - 1);
                }
            }
        }

        /**
         * Takes quantity units from the first entry, removing it when quantity reaches its count;
         * any excess is not taken from later entries.
         */
        private void removeFirst(int quantity) {
            if (!options.isEmpty()) {
                LongOptionResult first = options.get(0);
                if (first.quantity > quantity) {
                    first.quantity -= quantity;
                } else {
                    options.remove(0);
                }
            }
        }

        /**
         * Moves the replay past replaceQuantity units of the current leg by swapping in a copy
         * holding the rest, or clearing it when nothing remains, so chain entries keep their
         * counts. A current leg of 7 skipped by 3 gives a 4-unit copy. If the skipped leg is the
         * recorded one, the recorded quantity grows by the same amount.
         */
        private void skipQuantity(int replaceQuantity) {
            LongOptionResult first = getLastAddedOption(replaceQuantity);
            if (first != null) {
                // use replace quantity as base to play
                if (first.quantity > replaceQuantity) {
                    lastAddedOption = new LongOptionResult(first.strategy,
                            first.quantity - replaceQuantity);

                } else {
                    lastAddedOption = null;
                }
                // increase quantity at location
                if (recordedLoc != null
                        && recordedLoc.strategy == first.strategy) {
                    recordedLoc.quantity += replaceQuantity;
                }
            }
        }

        private void clear() {
            options.clear();
        }

        /**
         * Entries of 5 and 3 with quantity 2 leave one entry of 2; a quantity of 0 empties the
         * chain.
         */
        private void clearExceptLast(int quantity) {
            int size = options.size();
            if (size >= 1) {
                if (quantity == 0) {
                    clear();
                } else {
                    options.subList(0, size - 1).clear();
                    LongOptionResult result = options.get(0);
                    if (result.quantity > quantity) {
                        result.quantity = quantity;
                    }
                }
            }
        }

        /**
         * Stores a new object, so later changes to the leg's count do not move the trim point.
         */
        private void recordLocation(LongOptionResult option, int quantity) {
            recordedLoc = new LongOptionResult(option.strategy, quantity);
        }

        /**
         * Finds the first entry for the recorded strategy; a recorded quantity of 0 removes it and
         * all before it, otherwise only earlier entries go and it is capped at the recorded
         * quantity. With entries A5, B3, C4, a record of (B, 0) leaves C4 and (B, 2) leaves B2,
         * C4; no match leaves the list as is.
         */
        private void clearAtRecordedLocation() {
            if (recordedLoc != null) {
                for (int i = 0; i < options.size(); i++) {
                    LongOptionResult result = options.get(i);
                    if (result.strategy == recordedLoc.strategy) {
                        int loc = i;
                        if (recordedLoc.quantity == 0) {
                            loc += 1;
                        } else {
                            if (result.quantity > recordedLoc.quantity) {
                                result.quantity = recordedLoc.quantity;
                            }
                        }
                        options.subList(0, loc).clear();
                        break;
                    }
                }
            }
        }
    }

    /**
     * Running totals for one series of addSpread calls: the debit builds while it keeps the debit
     * sign, then is folded into creditRequirement and reset when it flips. creditQuantity and
     * coveredQuantity describe only the latest call, with -1 meaning no flip.
     */
    private static class ChainResult {
        private double debitRequirement;
        @SuppressWarnings("unused")
        private double creditRequirement;
        private int creditQuantity = 0;
        private int coveredQuantity = 0;

        /**
         * Pairs up to quantity units and returns how many were paired; the spread comes out as
         * long strike minus short strike either way round. Put case from zero: long 50 with short
         * 45 for 3 units adds 15, still debit; short 55 with long 50 for 4 units has spread -5,
         * debitQuantity round(15 / -5) = -3, and the debit falls to -5, so it flips with
         * creditQuantity 1 and -5 moves to credit.
         */
        private int addSpread(
                int quantity, 
                LongOptionResult option1,
                LongOptionResult option2, 
                Strategy equity,
                int equityQuantity, 
                boolean allowNaked) {
            
            creditQuantity = -1;
            coveredQuantity = 0;
            quantity = Math.min(quantity, option2.quantity);
            
            // option1 decides which leg is short: the extra-long passes put the short first, the
            // extra-short passes the long.
            boolean isShort = 
                    !option1.strategy.getComponentStrategy()
                    .getItem().isBuy();

            double spread = option1.strategy.getComponentStrategy()
                    .getComponentStrike()
                    - option2.strategy.getComponentStrategy()
                            .getComponentStrike();
            
            if (isShort) {
                spread *= -1;
            }

            LongOptionResult shortLeg = isShort ? option1 : option2;

            // Taken before this pair is added: the signed, rounded number of this spread's units
            // that equal the debit built so far.
            int debitQuantity = spread == 0 ? 0 : StrategyList.round(
                    debitRequirement / spread);
            
            boolean isPut = option1.strategy.isPut();

            debitRequirement += spread * quantity;
            
            // Covering is tried only when this pair has flipped a non-zero requirement away from
            // debit and spare equity is on hand.
            if (debitRequirement != 0d
                    && !isNonZeroDebitRequirement(debitRequirement, isPut)) {
                
                if (equity != null && equityQuantity > 0) {
                    // try covered it using stock
                    if (Math.abs(spread) > getCoveredPerUnitRequirement(
                            shortLeg.strategy, equity, isPut)) {
                        // cover as much as the equity allows
                        coveredQuantity = Math.min(equityQuantity,
                                debitQuantity + quantity);
                        
                        // Covering pays only when the spread per unit exceeds the covered per-unit
                        // amount; it covers at most the units past the earlier debit, and covered
                        // units leave both this pair and the short leg, taking their spread back
                        // out of the requirement.
                        quantity -= coveredQuantity;
                        shortLeg.quantity -= coveredQuantity;
                        // calculate updated requirement
                        debitRequirement -= coveredQuantity * spread;
                    }
                }
            }

            // Once no debit is left, creditQuantity counts the units beyond those that cancelled
            // the earlier debit, the leftover requirement becomes credit and the debit restarts at
            // zero.
            if (!isNonZeroDebitRequirement(debitRequirement, isPut)) {
                creditQuantity = debitQuantity + quantity;
                
                double req = debitRequirement;
                // With naked allowed, the short leg's maintenance for the credit units replaces
                // the spread requirement when smaller in size, and is made negative for puts to
                // keep the credit sign.
                if (allowNaked) {
                    double nakedReq = shortLeg.strategy
                            .getMaintRequirementAmount(creditQuantity);
                    
                    if (nakedReq < Math.abs(req)){
                        if (isPut) {
                            nakedReq *= -1;
                        }
                        req = nakedReq;
                    }
                }
                
                creditRequirement += req;
                debitRequirement = 0;
            }
            return quantity;
        }
    }
}
