/*
 * Implemented by domain objects that run their own field checks against the given
 * ConstraintsValidator.
 */
package com.mivirel.jasom.margins.service.validation;

public interface ValidatableEntity {

    void acceptValidator(ConstraintsValidator validator);

}
