/*
 * Wraps a transaction result for a DLL operation and delegates every transaction field to it. The
 * receipt, by contrast, is built once at construction from the pin pad outcome data.
 */
package com.mirivo.plugin.mpos;

import com.mirivo.sdk.mpos.MposReceipt;
import com.mirivo.sdk.mpos.MposServiceOperationReceipt;
import com.mirivo.sdk.mpos.result.MposDLLResult;
import com.mirivo.sdk.mpos.result.MposTransactionResult;
import com.mirivo.sdk.wallete.pinpad.PinpadOutcomeData;

public final class WalleteDllResult extends MposDLLResult
{
    /**
     * Unlike the other result wrappers, this receipt comes from the raw outcome data rather than
     * from the wrapped transaction.
     */
    private final MposReceipt           mReceipt;
    private final MposTransactionResult mTransaction;
    
    WalleteDllResult(MposTransactionResult transaction, PinpadOutcomeData data) 
    {
        super();
        mTransaction = transaction;
        // Building the receipt here fixes it to the transaction's operation type and result code
        // at construction time, and it is never rebuilt afterwards. The transaction must already
        // be non-null at this point.
        mReceipt     = new WalleteReceipt(data, 
                                          transaction.getOperationType(), 
                                          transaction.getTransactionResultCode());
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
        return mReceipt;
    }

    @Override
    public boolean isReceiptPresent() {
        // Because mReceipt is assigned from a constructor call it is never null, so this always
        // returns true.
        return getReceipt()!=null;
    }

}
