/*
 * Checks that entities call from their acceptValidator method, each recording failures in the
 * shared ValidationContext under the class of the entity currently being validated. Every
 * validateX method returns false and appends a violation when its rule fails, so entities may
 * chain or ignore the results. Nested entities are validated in their own context frame, and any
 * violations they produce are wrapped as the causes of a single violation on the parent field.
 */
package com.mivirel.jasom.margins.service.validation;

import java.util.Collection;

public class ConstraintsValidator {

    private final ValidationContext context;

    public ConstraintsValidator(ValidationContext context) {
        this.context = context;
    }

    public boolean isProfileEnabled(String profile) {
        return context.isProfileEnabled(profile);
    }

    /**
     * Rejections here and in the other checks must happen between beginValidation and
     * endValidation, because the message reads the class on top of the context's stack.
     */
    public boolean validateNotNull(String fieldName, Object fieldValue) {
        if (fieldValue == null) {
            rejectNull(fieldName);
            return false;
        }
        return true;
    }

    public boolean validateNotBlank(String fieldName, String fieldValue) {
        if (fieldValue == null) {
            rejectNull(fieldName);
            return false;
        }
        // A string is blank when it has no character above the space, so "" and " \t\n" are
        // rejected while " a" passes.
        for (int index = 0; index < fieldValue.length(); index++) {
            if (fieldValue.charAt(index) > ' ') {
                return true;
            }
        }
        rejectBlank(fieldName);
        return false;
    }

    public boolean validateNotNaN(String fieldName, Double fieldValue) {
        if (fieldValue == null) {
            rejectNull(fieldName);
            return false;
        }
        if (Double.isNaN(fieldValue)) {
            rejectNaN(fieldName);
            return false;
        }
        return true;
    }

    public boolean validateNotNaN(String fieldName, double fieldValue) {
        if (Double.isNaN(fieldValue)) {
            rejectNaN(fieldName);
            return false;
        }
        return true;
    }

    /**
     * A null collection passes both size checks; pair them with validateNotNull when null must be
     * rejected.
     */
    public boolean validateMinSize(String fieldName, Collection<?> fieldValue, int minSize) {
        if (fieldValue != null) {
            if (fieldValue.size() < minSize) {
                rejectMinSize(fieldName, minSize);
                return false;
            }
        }
        return true;
    }

    public boolean validateMaxSize(String fieldName, Collection<?> fieldValue, int maxSize) {
        if (fieldValue != null) {
            if (fieldValue.size() > maxSize) {
                rejectMaxSize(fieldName, maxSize);
                return false;
            }
        }
        return true;
    }

    /**
     * A null nested entity fails only when rejectNull is set, and an entity already seen in this
     * run passes without being checked again, which stops reference cycles from recursing forever.
     */
    public boolean validateNested(String fieldName, ValidatableEntity nestedEntity, boolean rejectNull) {
        if (rejectNull && nestedEntity == null) {
            rejectNull(fieldName);
            return false;
        }
        if (nestedEntity == null) {
            // a null nested entity is allowed here
        } else if (context.isKnownEntity(nestedEntity)) {
            // already visited during this validation, skip it
        } else {
            // Opens a fresh frame so the nested checks collect violations apart from the parent's,
            // and the frame is closed before rejectNested writes to the parent.
            context.beginValidation(nestedEntity);
            nestedEntity.acceptValidator(this);
            Collection<ConstraintViolation> nestedViolations = context.endValidation();
            if (!nestedViolations.isEmpty()) {
                rejectNested(fieldName, nestedViolations);
                return false;
            }
        }
        return true;
    }

    public void rejectNull(String fieldName) {
        context.appendConstraintViolation(new ConstraintViolation(buildRejectionMessage(fieldName, "cannot be null")));
    }

    public void rejectBlank(String fieldName) {
        context.appendConstraintViolation(new ConstraintViolation(buildRejectionMessage(fieldName, "cannot be blank")));
    }

    public void rejectNaN(String fieldName) {
        context.appendConstraintViolation(new ConstraintViolation(buildRejectionMessage(fieldName, "can not be NaN")));
    }

    public void rejectMinSize(String fieldName, int minSize) {
        context.appendConstraintViolation(new ConstraintViolation(buildRejectionMessage(fieldName, "cannot have less than " + minSize + " elements")));
    }

    public void rejectMaxSize(String fieldName, int maxSize) {
        context.appendConstraintViolation(new ConstraintViolation(buildRejectionMessage(fieldName, "cannot have more than " + maxSize + " elements")));
    }

    public void rejectNested(String fieldName, Collection<ConstraintViolation> causes) {
        context.appendConstraintViolation(new ConstraintViolation(
                buildRejectionMessage(fieldName, "is invalid"), causes));
    }

    public void rejectCustom(String fieldName, String reason) {
        context.appendConstraintViolation(new ConstraintViolation(buildRejectionMessage(fieldName, reason)));
    }

    /**
     * Produces messages like "com.example.Order.orderParts cannot be null".
     */
    private String buildRejectionMessage(String fieldName, String reason) {
        return context.getEntityClass().getName() + "." + fieldName + " " + reason;
    }

}
