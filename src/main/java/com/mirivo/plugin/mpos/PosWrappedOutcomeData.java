/*
 * Adapts a pin pad outcome into an mPOS transaction result, either wrapping outcome data or
 * carrying a fixed error code when there is no outcome. In both cases the pinpad map supplies the
 * POS and terminal IDs. Getters read the outcome's fields and fall back to empty strings, or to
 * the stored error code, when the outcome is absent. The receipt is derived from the same outcome
 * together with the mapped result code.
 */
package com.mirivo.plugin.mpos;

import com.mirivo.sdk.mpos.MposReceipt;
import com.mirivo.sdk.mpos.MposServiceOperationReceipt;
import com.mirivo.sdk.mpos.result.MposTransactionResult;
import com.mirivo.sdk.wallete.pinpad.PinpadOutcomeData;

import java.util.Map;

class PosWrappedOutcomeData extends MposTransactionResult{

    private final MposServiceOperationReceipt.OperationType mOperationType;
    private final PinpadOutcomeData mOutcomeData;
    private final MposTransactionResult.TransactionResultCode mTransactionResultCode;
    private final Map<String, String> mPinpad;
    
    /**
     * Outcome-based form: the result code is derived later from the outcome's CODE_RESULT, so the
     * error field stays null.
     */
    PosWrappedOutcomeData(PinpadOutcomeData outcomeData, 
            MposServiceOperationReceipt.OperationType type, Map<String, String> pinpad) {
        mOutcomeData = outcomeData;
        mOperationType = type;
        mPinpad = pinpad;
        mTransactionResultCode = null;
    }
    
    /**
     * Error form: no outcome is kept, so the string getters return empty strings and getReceipt
     * returns null.
     */
    PosWrappedOutcomeData(MposServiceOperationReceipt.OperationType type, MposTransactionResult.TransactionResultCode error, Map<String, String> pinpad) {
        mOperationType = type;
        mTransactionResultCode = error;
        mPinpad = pinpad;
         mOutcomeData = null;
    }
    
    public static MposTransactionResult createFrom(PinpadOutcomeData data, 
            MposServiceOperationReceipt.OperationType type, Map<String, String> pinpad) {
        return new PosWrappedOutcomeData(data, type, pinpad);
    }
    
    public static MposTransactionResult createWithError(MposServiceOperationReceipt.OperationType type, MposTransactionResult.TransactionResultCode error, Map<String, String> pinpad) {
        return new PosWrappedOutcomeData(type, error, pinpad);
    }
    
    @Override
    public MposServiceOperationReceipt.OperationType getOperationType() {
        return  mOperationType;
    }

    @Override
    public String getPosID() {
        // Reads the key from the pinpad map; a missing key yields null rather than an empty
        // string.
        return mPinpad.get("KEY_POS_ID");
    }

    @Override
    public String getTerminalID() {
        return mPinpad.get("TERMINAL_ID");
    }

    @Override
    public String getTransactionID() {
        return (mOutcomeData!=null)
            ? mOutcomeData.getString(PinpadOutcomeData.TRANSACTION_IDENTIFIER, "") : "";
    }

    @Override
    public MposTransactionResult.TransactionResultCode getTransactionResultCode() {
        // Maps the pin pad's numeric result as follows: 0 is denied, 1 is performed, 3 is aborted
        // by user, and any other value, such as 2, is a POS error. Without an outcome, the stored
        // error code is returned instead.
        MposTransactionResult.TransactionResultCode result;
        if(null!=mOutcomeData) {
            switch(mOutcomeData.getInt(PinpadOutcomeData.CODE_RESULT)) {
                case 0: result = MposTransactionResult.TransactionResultCode.RESULT_TRANSACTION_DENIED; break;
                case 1: result = MposTransactionResult.TransactionResultCode.RESULT_TRANSACTION_PERFORMED; break;
                case 3: result = MposTransactionResult.TransactionResultCode.RESULT_ABORTED_BY_USER; break;
                default: result = MposTransactionResult.TransactionResultCode.RESULT_POS_ERROR;
            }
        } else {
            result = mTransactionResultCode;
        }
        return result;
    }

    @Override
    public String getTransactionDate() {
        return (mOutcomeData!=null)
               ? mOutcomeData.getString(PinpadOutcomeData.COMMON_TRANS_DATE, "") 
               : "";
    }

    @Override
    public String getTransactionTime() {
        return (mOutcomeData!=null) 
               ? mOutcomeData.getString(PinpadOutcomeData.COMMON_TRANS_TIME, "") 
               : "";
    }

    @Override
    public String getSTAN() {
        return (mOutcomeData!=null)
                ? mOutcomeData.getString(PinpadOutcomeData.COMMON_STAN, "")
                : "";
    }

    @Override
    public String getEMVapplicationAId() {
        return (mOutcomeData!=null)
               ? mOutcomeData.getString(PinpadOutcomeData.COMMON_APPLICATION, "")
               : "";
    }

    @Override
    public MposReceipt getReceipt() {
        // A new WalleteReceipt is built on every call, using the mapped result code rather than
        // the raw pin pad value.
        return (mOutcomeData!=null)
                ? new WalleteReceipt(mOutcomeData, 
                                     getOperationType(), 
                                     getTransactionResultCode()) 
                : null;
    }

    @Override
    public boolean isReceiptPresent() {
        // Builds a throwaway receipt only to test it for null, so this is true exactly when
        // outcome data is present.
        return getReceipt()!=null; 
    }
    
}
