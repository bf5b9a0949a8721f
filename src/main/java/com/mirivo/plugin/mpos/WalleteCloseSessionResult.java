/*
 * Presents the outcome of closing a session as an mPOS close-session result. Every transaction
 * field and the receipt come from the wrapped transaction result, which must be non-null because
 * each getter calls it directly. Only the host totals are read from the separate pin pad outcome
 * data.
 */
package com.mirivo.plugin.mpos;

import com.mirivo.sdk.mpos.MposReceipt;
import com.mirivo.sdk.mpos.MposServiceOperationReceipt;
import com.mirivo.sdk.mpos.result.MposCloseSessionResult;
import com.mirivo.sdk.mpos.result.MposTransactionResult;
import com.mirivo.sdk.wallete.pinpad.PinpadOutcomeData;

public final class WalleteCloseSessionResult extends MposCloseSessionResult{

    /**
     * May be null; it is consulted only for the host totals.
     */
    private final PinpadOutcomeData mData;
    private final MposTransactionResult mTransaction;
    
    WalleteCloseSessionResult(MposTransactionResult transaction, PinpadOutcomeData data) 
    {
        super();
        mData        = data;
        mTransaction = transaction;
    }
    
    @Override
    public MposServiceOperationReceipt.OperationType getOperationType() {
        return mTransaction.getOperationType();
    }

    @Override
    public String getPosID() {
        return mTransaction.getPosID();
    }

    @Override
    public String getTerminalID() {
        return mTransaction.getTerminalID();
    }

    @Override
    public String getTransactionID() {
        return mTransaction.getTransactionID();
    }

    @Override
    public MposTransactionResult.TransactionResultCode getTransactionResultCode() {
        return mTransaction.getTransactionResultCode();
    }

    @Override
    public String getTransactionDate() {
        return mTransaction.getTransactionDate();
    }

    @Override
    public String getTransactionTime() {
        return mTransaction.getTransactionTime();
    }

    @Override
    public String getEMVapplicationAId() {
        return mTransaction.getEMVapplicationAId();
    }

    @Override
    public String getSTAN() {
        return mTransaction.getSTAN();
    }

    @Override
    public MposReceipt getReceipt() {
        return mTransaction.getReceipt();
    }

    @Override
    public boolean isReceiptPresent() {
        // Follows the wrapped transaction's receipt, so when that transaction is a
        // PosWrappedOutcomeData this is true only if it carries outcome data.
        return getReceipt()!=null;
    }
    
    @Override
    public String getRemoteTotals() {
        // Totals can be absent in two ways, a null outcome or a missing TOTALS_HOST entry, and
        // both give an empty string.
        return (mData==null) ? "" 
                             : mData.getString(PinpadOutcomeData.TOTALS_HOST, "");
    }
    
}
