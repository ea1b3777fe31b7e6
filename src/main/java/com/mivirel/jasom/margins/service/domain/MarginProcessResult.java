package com.mivirel.jasom.margins.service.domain;

import com.mivirel.jasom.margins.service.exceptions.MarginsError;

import java.util.ArrayList;
import java.util.List;

/**
 * What processing a request gives, with the errors and warnings met on the way.
 */
public abstract class MarginProcessResult {

    private final List<MarginsError> errors = new ArrayList<MarginsError>();
    private final List<MarginsError> warnings = new ArrayList<MarginsError>();

    public List<MarginsError> getErrors() {
        return errors;
    }

    public void addException(MarginsError error) {
        errors.add(error);
    }

    public List<MarginsError> getWarnings() {
        return warnings;
    }

    public void addWarnings(MarginsError warning) {
        warnings.add(warning);
    }

    /**
     * The most severe level among the errors and warnings recorded so far, Informational when
     * there are none.
     */
    public MarginsError.ErrorLevel getErrorLevel() {
        MarginsError.ErrorLevel level = MarginsError.ErrorLevel.Informational;
        for (List<MarginsError> list : List.of(errors, warnings)) {
            for (MarginsError error : list) {
                if (error.getErrorLevel() != null && error.getErrorLevel().compareTo(level) < 0)
                    level = error.getErrorLevel();
            }
        }
        return level;
    }
}
