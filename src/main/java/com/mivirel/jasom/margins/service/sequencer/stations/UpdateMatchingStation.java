package com.mivirel.jasom.margins.service.sequencer.stations;

import com.mivirel.jasom.margins.service.domain.MarginResult;

/**
 * The projected matching of an update: unchanged strategies are shared, not cloned.
 */
public class UpdateMatchingStation extends MatchingStation {

    public UpdateMatchingStation(MarginResult marginResult) {
        super(marginResult, false, true);
    }
}
