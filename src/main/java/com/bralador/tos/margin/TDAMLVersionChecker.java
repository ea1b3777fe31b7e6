package com.bralador.tos.margin;

/**
 * Verifies that the version of TDAML being used matches the expectations of TOS
 */
public interface TDAMLVersionChecker {

    /**
     * Check if the TDAML version matches the expectations of TOS
     */
    void checkTDAMLVersion();
}
