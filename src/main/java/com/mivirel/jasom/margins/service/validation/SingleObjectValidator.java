/*
 * Typed front end to BaseValidator that narrows validation to one entity type T and forwards to
 * its validate methods, with or without profiles.
 */
package com.mivirel.jasom.margins.service.validation;

import com.mivirel.jasom.margins.service.exceptions.MarginsError;

import java.util.List;
import java.util.Set;

public class SingleObjectValidator<T extends ValidatableEntity> extends BaseValidator<T> {

    public SingleObjectValidator(List<MarginsError> errors) {
        super(errors);
    }

    public boolean applyValidations(T target) {
        return this.applyValidations(target, null);
    }

    public boolean applyValidations(T target, Set<String> validationProfiles) {
        return this.validate(target, validationProfiles);
    }

}
