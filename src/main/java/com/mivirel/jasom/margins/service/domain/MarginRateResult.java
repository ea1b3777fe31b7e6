/*
 * Carries the fields of the winning rate rule back to the caller, alongside the errors and
 * warnings every result holds. Each field is set on its own by its setter. The boxed fields stay
 * null and the four rates stay NaN until set, so a value the rule never supplied can be told apart
 * from a real zero or false.
 */
package com.mivirel.jasom.margins.service.domain;

/**
 * The winning rule of a rate request: its id, type, currency flag, rate and tier rates.
 */
public class MarginRateResult extends MarginProcessResult {

    private Integer id;
    /**
     * The type is held as an enum of unknown type, so rules whose types come from different enums
     * can all be reported through this one field.
     */
    private Enum<?> type;
    private Boolean isCurrency;
    private double rate = Double.NaN;
    private double lowerRate = Double.NaN;
    private double midRate = Double.NaN;
    private double upperRate = Double.NaN;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Enum<?> getType() {
        return type;
    }

    public void setType(Enum<?> type) {
        this.type = type;
    }

    public Boolean getIsCurrency() {
        return isCurrency;
    }

    public void setIsCurrency(Boolean isCurrency) {
        this.isCurrency = isCurrency;
    }

    public double getRate() {
        return rate;
    }

    public void setRate(double rate) {
        this.rate = rate;
    }

    public double getLowerRate() {
        return lowerRate;
    }

    public void setLowerRate(double lowerRate) {
        this.lowerRate = lowerRate;
    }

    public double getMidRate() {
        return midRate;
    }

    public void setMidRate(double midRate) {
        this.midRate = midRate;
    }

    public double getUpperRate() {
        return upperRate;
    }

    public void setUpperRate(double upperRate) {
        this.upperRate = upperRate;
    }
}
