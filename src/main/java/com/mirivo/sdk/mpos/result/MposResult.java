package com.mirivo.sdk.mpos.result;

/**
 * Result of a Service Operation Method
 */
interface MposResult<K extends Enum> {
    /**
     * The interface is package-private, so only result classes in this package implement it.
     */
    K getResult();
}
