/*
 * Four tag class constants; declaration order fixes each ordinal.
 */
package com.mirivo.sdk.tlv;

/**
 * Class enumeration
 */
public enum TagClass {
    UNIVERSAL,
    APPLICATION,
    CONTEXT_SPECIFIC,
    PRIVATE
}
