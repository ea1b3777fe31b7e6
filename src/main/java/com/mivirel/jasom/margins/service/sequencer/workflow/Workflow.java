package com.mivirel.jasom.margins.service.sequencer.workflow;

import com.mivirel.jasom.margins.service.domain.MarginRequest;
import com.mivirel.jasom.margins.service.domain.MarginResult;
import com.mivirel.jasom.margins.service.sequencer.stations.PortfolioEffect;

/**
 * A chain of stations built by init(). run() starts the first station, and each station hands off
 * to the next one.
 */
public abstract class Workflow {

    protected MarginRequest request;
    protected MarginResult result;

    private PortfolioEffect first;
    private PortfolioEffect last;

    protected Workflow() {
    }

    protected Workflow(MarginRequest request, MarginResult result) {
        this.request = request;
        this.result = result;
        init();
    }

    protected abstract void init();

    protected void addStation(PortfolioEffect station) {
        if (first == null)
            first = station;
        else
            last.setNext(station);
        last = station;
    }

    public void run() {
        if (first != null)
            first.execute();
    }
}
