/*
 * Two constants telling whether a tag is primitive or constructed.
 */
package com.mirivo.sdk.tlv;

/**
 * Type enumeration
 */
public enum TagType {
    PRIMITIVE,
    CONSTRUCTED
}
