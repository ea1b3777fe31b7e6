package com.mivirel.jasom.margins.service.domain;

import java.util.Set;

/**
 * Re-runs a transaction result; the projected matches the result held before the update are
 * kept, since the update replaces the result's own.
 */
public class MarginTransactionUpdateRequest extends MarginUpdateRequest {

    private final Set<Strategy> existingProjectedMatches;

    public MarginTransactionUpdateRequest(MarginResult result) {
        super(result);
        this.existingProjectedMatches = result.getProjectedMatches();
    }

    public Set<Strategy> getExistingProjectedMatches() {
        return existingProjectedMatches;
    }
}
