/*
 * Mutable state for one validation run: a stack of entity classes and a parallel stack of
 * violation lists, one frame per entity being validated, plus the set of entities already visited
 * and the active profiles. Frames are pushed by beginValidation and popped by endValidation, and
 * clear resets everything between runs.
 */
package com.mivirel.jasom.margins.service.validation;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ValidationContext {

    private final Deque<Class<? extends ValidatableEntity>> classesStack = new ArrayDeque<>();
    private final Deque<List<ConstraintViolation>> violationsStack = new ArrayDeque<>();
    /**
     * Lookup relies on the entities' equals and hashCode, so entities that are equal count as one
     * visit.
     */
    private final Set<ValidatableEntity> knownEntities = new HashSet<>();
    private Set<String> validationProfiles;

    public void setValidationProfiles(Set<String> profiles) {
        validationProfiles = profiles;
    }

    void beginValidation(ValidatableEntity entity) {
        classesStack.push(entity.getClass());
        // Starts each frame with the shared immutable empty list, so frames that find no
        // violations allocate nothing.
        violationsStack.push(Collections.<ConstraintViolation>emptyList());
        knownEntities.add(entity);
    }

    public Collection<ConstraintViolation> endValidation() {
        classesStack.pop();
        return violationsStack.pop();
    }

    public void appendConstraintViolation(ConstraintViolation violation) {
        // On the first violation in a frame the immutable placeholder is swapped for a real list,
        // since adding to it directly would throw.
        List<ConstraintViolation> violations = violationsStack.element();
        if (violations.isEmpty()) {
            violationsStack.pop();
            violationsStack.push(violations = new ArrayList<ConstraintViolation>());
        }
        violations.add(violation);
    }

    public Class<? extends ValidatableEntity> getEntityClass() {
        return classesStack.element();
    }

    public boolean isProfileEnabled(String profile) {
        // Null means no profile filter, so every profile counts as enabled.
        return validationProfiles == null || validationProfiles.contains(profile);
    }

    public boolean isKnownEntity(ValidatableEntity entity) {
        return knownEntities.contains(entity);
    }

    public void clear() {
        classesStack.clear();
        violationsStack.clear();
        knownEntities.clear();
        validationProfiles = null;
    }

}
