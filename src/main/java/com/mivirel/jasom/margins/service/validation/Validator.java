/*
 * Runs one top-level validation: it sets the profiles, opens a frame for the entity, lets the
 * entity apply its checks and returns that frame's violations. One context and one constraints
 * validator are reused on every call, so an instance must not serve two validations at once.
 */
package com.mivirel.jasom.margins.service.validation;

import java.util.Collection;
import java.util.Set;

public class Validator {

    private final ValidationContext validationContext = new ValidationContext();
    private final ConstraintsValidator constraintsValidator = new ConstraintsValidator(validationContext);

    public Collection<ConstraintViolation> validate(ValidatableEntity validatableEntity) {
        return this.validate(validatableEntity, null);
    }

    public Collection<ConstraintViolation> validate(ValidatableEntity validatableEntity, Set<String> validationProfiles) {
        try {
            validationContext.setValidationProfiles(validationProfiles);
            validationContext.beginValidation(validatableEntity);
            validatableEntity.acceptValidator(constraintsValidator);
            return validationContext.endValidation();
        } finally {
            // Runs even when acceptValidator throws, so a stale frame, visited set or profile set
            // never leaks into the next validation on this reused context.
            validationContext.clear();
        }
    }

}
