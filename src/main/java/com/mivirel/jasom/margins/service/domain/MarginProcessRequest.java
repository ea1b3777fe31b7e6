package com.mivirel.jasom.margins.service.domain;

import java.util.Calendar;

/**
 * A request to the margin library; each kind gives its own kind of MarginProcessResult.
 */
public abstract class MarginProcessRequest {

    private Calendar requestDate;

    public Calendar getRequestDate() {
        return requestDate;
    }

    public void setRequestDate(Calendar requestDate) {
        this.requestDate = requestDate;
    }
}
