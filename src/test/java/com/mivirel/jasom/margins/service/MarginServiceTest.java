package com.mivirel.jasom.margins.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mivirel.jasom.margins.service.domain.Account;
import com.mivirel.jasom.margins.service.domain.Equity;
import com.mivirel.jasom.margins.service.domain.MarginBalanceRequest;
import com.mivirel.jasom.margins.service.domain.MarginRequest.Pricing;
import com.mivirel.jasom.margins.service.domain.MarginResult;
import com.mivirel.jasom.margins.service.domain.Option;
import com.mivirel.jasom.margins.service.domain.Option.OptionExerciseStyle;
import com.mivirel.jasom.margins.service.domain.Option.PutCallIndicator;
import com.mivirel.jasom.margins.service.domain.Security;
import com.mivirel.jasom.margins.service.domain.Strategy;
import com.mivirel.jasom.margins.service.domain.SubAccount.SubAccountType;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.jupiter.api.Test;
import util.MarginUtil;

class MarginServiceTest {

    @Test
    void balanceRequestMatchesCoveredCall() {
        Account account = MarginUtil.buildAccount();
        Security stock = MarginUtil.buildSecurity(new Equity(), "XYZ", 50);
        Option call = (Option) MarginUtil.buildOption("XYZ-C55", 1, PutCallIndicator.CALL, OptionExerciseStyle.AMERICAN, 55, 1, stock);
        call.getUnderlyings().get(0).setSharesPerContract(100);
        account.addPosition(MarginUtil.buildPosition(SubAccountType.Margin, stock, 100, true));
        account.addPosition(MarginUtil.buildPosition(SubAccountType.Margin, call, 1, false));

        MarginResult result = (MarginResult) MarginService.processRequest(new MarginBalanceRequest(account, false, Pricing.PreviousDay));

        List<Strategy.StrategyType> types = result.getCurrentMatches().stream().map(Strategy::getType).collect(Collectors.toList());
        assertEquals(List.of(Strategy.StrategyType.CoveredCall), types);
        // the call is out of the money: the stock owes its Reg T 50% of 100 x 50, the short call nothing
        assertEquals(2500, result.getCurrentAccount().getAccountBalance().getRegTRequirementAmount(), 1e-9);
    }
}
