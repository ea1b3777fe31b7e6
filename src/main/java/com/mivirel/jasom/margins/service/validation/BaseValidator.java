/*
 * Validates a domain entity through the calling thread's shared Validator and, when there are
 * violations, records one MarginsError that names the entity and lists every violation message.
 * Errors go into a list supplied by the caller, so several validators can write into one list; a
 * null list is replaced lazily on first use. Account and balance failures are errors, while
 * orders, order parts, positions and securities only give warnings, prefixed with a line that
 * identifies the dropped component.
 */
package com.mivirel.jasom.margins.service.validation;

import com.mivirel.jasom.margins.service.domain.Account;
import com.mivirel.jasom.margins.service.domain.AccountBalance;
import com.mivirel.jasom.margins.service.domain.Component;
import com.mivirel.jasom.margins.service.domain.Order;
import com.mivirel.jasom.margins.service.domain.OrderPart;
import com.mivirel.jasom.margins.service.domain.Position;
import com.mivirel.jasom.margins.service.domain.Security;
import com.mivirel.jasom.margins.service.exceptions.ErrorCode;
import com.mivirel.jasom.margins.service.exceptions.MarginsError;
import com.mivirel.jasom.margins.service.exceptions.MarginsError.ErrorLevel;
import com.mivirel.jasom.margins.service.exceptions.MarginsError.Type;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

public abstract class BaseValidator<T> {

    /**
     * Each thread gets its own Validator because the ValidationContext inside it holds per-run
     * stacks and visited sets that concurrent runs must not share.
     */
    private static final ThreadLocal<Validator> THREAD_LOCAL_VALIDATOR = new ThreadLocal<Validator>() {

        @Override
        protected Validator initialValue() {
            return new Validator();
        }

    };

    /**
     * May be the caller's list, so errors added here are visible to whoever passed it in.
     */
    private List<MarginsError> errors;

    public BaseValidator(List<MarginsError> errors) {
        this.errors = errors;
    }

    public List<MarginsError> getErrors() {
        if(errors == null) {
            errors = new ArrayList<MarginsError>(1);
        }
        return errors;
    }

    public void addError(MarginsError error) {
        this.getErrors().add(error);
    }

    /**
     * Flattens violations into one string, with each message on a new tab-indented line and causes
     * indented one tab deeper per level, e.g. A with cause B with cause C gives
     * "\n\tA\n\t\tB\n\t\t\tC".
     */
    private String getMessage(Collection<ConstraintViolation> violations) {
        String message = "";
        for (ConstraintViolation violation : violations) {
            message += "\n\t" + violation.getMessage();
            Collection<ConstraintViolation> causes = violation.getCauses();
            if (!causes.isEmpty()) {
                message += getMessage(causes).replace("\n\t", "\n\t\t");
            }
        }
        return message;
    }

    public boolean validate(ValidatableEntity target) {
        return this.validate(target, null);
    }

    /**
     * A null target returns false without adding an error; profiles are passed through to decide
     * which profile-gated constraints run, and null enables all of them.
     */
    public boolean validate(ValidatableEntity target, Set<String> validationProfiles) {

        if(target == null) {
            return false;
        }

        Collection<ConstraintViolation> validationResults = getValidator().validate(target, validationProfiles);

        if (!validationResults.isEmpty()) {

            // Initialize fields that may be used on the MarginsError
            String message = "";
            ErrorLevel level = ErrorLevel.Error;
            Type type = Type.OTHER;

            if (target instanceof Account || target instanceof AccountBalance) {

                type = Type.ACCOUNT;

            } else if (target instanceof Order) {

                // An order's prefix lists every one of its parts, not only the parts that failed.
                level = ErrorLevel.Warning;
                type = Type.ORDER;
                // Get any information about the order parts, they may not have associated security information or quantity
                for (OrderPart orderPart : ((Order) target).getOrderParts()) {
                    message += this.getComponentInfo(orderPart);
                }

            } else if (target instanceof OrderPart) {

                level = ErrorLevel.Warning;
                type = Type.ORDER;
                // Get any information about the order part, it may not be associated with a security or have a quantity
                message = this.getComponentInfo((OrderPart) target);

            } else if (target instanceof Position) {

                level = ErrorLevel.Warning;
                type = Type.POSITION;
                // Get any information about the position, it may not be associated with a security or have a quantity
                message = this.getComponentInfo((Position) target);

            } else if (target instanceof Security) {

                level = ErrorLevel.Warning;
                type = Type.SECURITY;

            }

            // The message is the component prefix (empty for accounts, securities and other
            // types), then the class name, then the indented violation list.
            MarginsError error = new MarginsError(ErrorCode.REQUIRED_FIELD, level, type, target,
                    message + target.getClass().getName() + " is not valid" + getMessage(validationResults));
            this.addError(error);

        }

        // True only when no violations were found, so the result matches whether an error was
        // added.
        return validationResults.isEmpty();

    }

    /**
     * Builds a line such as "Position (CUSIP: X) was removed from the calculations due to missing
     * data." and prefers CUSIP, then symbol, then quantity; with no CUSIP, no symbol and a
     * quantity of 100.0 it gives "(QTY: 100.0)".
     */
    private String getComponentInfo(Component target) {
        String message = null;
        Security security = target.getSecurity();
        if(security != null) {
            if(this.notBlank(message = security.getCusip())) {
                message = "CUSIP: " + message;
            } else if(this.notBlank(message = security.getSymbol())) {
                message = "SYMBOL: " + message;
            }
        }
        // Also reached when a security exists but both its CUSIP and symbol are blank, since
        // message then holds the blank symbol.
        if(!this.notBlank(message) && !Double.isNaN(target.getSecurityQuantity())) {
            message = "QTY: " + target.getSecurityQuantity();
        }
        if(this.notBlank(message)) {
            message = " (" + message + ") ";
        } else {
            message = " "; // add space to keep the lines with the same structure with or without the symbols
        }
        String subaccount = " ";
        if(target.getSubAccountType() != null) {
            subaccount = " for the " + target.getSubAccountType().toString() + " subaccount ";
        }
        message = target.getClass().getSimpleName() + message + "was removed from the calculations" + subaccount + "due to missing data.\n";
        return message;
    }

    /**
     * Only null and the empty string count as blank here; whitespace-only values pass.
     */
    private boolean notBlank(String string) {
        return string != null && !string.equals("");
    }

    public Validator getValidator() {
        return THREAD_LOCAL_VALIDATOR.get();
    }

}
