/*
 * Pairs a receipt with the type of service operation that produced it. Although it extends
 * MposReceipt, its own inherited row list starts empty; the row content lives in the wrapped
 * receipt returned by getReceipt.
 */
package com.mirivo.sdk.mpos;

/**
 * Service Operations Receipt. (Dll responses, closeSession operations ,
 * payments, reversals, totals, connection error notifications)
 */
public class MposServiceOperationReceipt extends MposReceipt {

    public enum OperationType {
        OPERATION_TYPE_DLL,
        OPERATION_TYPE_PAYMENT,
        OPERATION_TYPE_CLOSESESSION,
        OPERATION_TYPE_REVERSAL,
        OPERATION_TYPE_TOTALS,
        OPERATION_TYPE_LOG_UPLOAD,
        OPERATION_TYPE_NOTIFICATION_ERROR,
        OPERATION_TYPE_OFFLINE_OPERATIONS,
        OPERATION_TYPE_CHIP_DATA,
        OPERATION_TYPE_REVERSAL_INFO;
    }

    protected final MposReceipt mReceipt;
    protected final OperationType mType;


    public MposServiceOperationReceipt(MposReceipt receipt, OperationType type) {
        mReceipt = receipt;
        mType = type;
    }

    public OperationType getOperationType() {
        return mType;
    }

    public MposReceipt getReceipt() {
        return mReceipt;
    }


    @Override
    public String toString() {
        // Delegates to the wrapped receipt, so a null receipt throws NullPointerException here.
        return mReceipt.toString();
    }

}
