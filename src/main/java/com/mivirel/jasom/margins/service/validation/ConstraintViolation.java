/*
 * Immutable record of one failed constraint: a message plus the violations that caused it, forming
 * a tree for nested entities.
 */
package com.mivirel.jasom.margins.service.validation;

import java.util.Collection;
import java.util.Collections;

public class ConstraintViolation {

    private final String message;
    private final Collection<ConstraintViolation> causes;

    public ConstraintViolation(String message) {
        // Uses the shared empty list so causes is never null for leaf violations, which the
        // recursive message builder relies on.
        this(message, Collections.<ConstraintViolation>emptyList());
    }

    public ConstraintViolation(String message, Collection<ConstraintViolation> causes) {
        this.message = message;
        this.causes = causes;
    }

    public String getMessage() {
        return message;
    }

    public Collection<ConstraintViolation> getCauses() {
        return causes;
    }

}
