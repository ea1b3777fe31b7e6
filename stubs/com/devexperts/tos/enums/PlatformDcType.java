/*
 * Stand-in for the outside platform enum com.devexperts.tos.enums.PlatformDcType, which no reachable
 * registry serves. Only the constants this project names.
 */
package com.devexperts.tos.enums;

public enum PlatformDcType {
    UNKNOWN,
    TDA,
    SCHW
}
