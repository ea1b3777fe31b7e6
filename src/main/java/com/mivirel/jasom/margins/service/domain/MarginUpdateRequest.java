package com.mivirel.jasom.margins.service.domain;

/**
 * Re-runs the processing of an earlier result on that result.
 */
public class MarginUpdateRequest extends MarginProcessRequest {

    private final MarginResult result;

    public MarginUpdateRequest(MarginResult result) {
        this.result = result;
    }

    public MarginResult getResult() {
        return result;
    }
}
