/*
 * Exposes a pin pad reversal as an mPOS reversal-info result, parsing fields the same way as the
 * payment result. Amount, PAN, card type, entry technology, and the acquirer, approval, merchant
 * and action codes come from the pin pad outcome data. These default to zero, empty or UNKNOWN
 * when the data is null or lacks the field. Identifiers, the result code and the receipt are
 * delegated to the wrapped transaction result, and WalleteReversalInfoResult extends this class
 * unchanged.
 */
package com.mirivo.plugin.mpos;

import com.mirivo.sdk.mpos.MposReceipt;
import com.mirivo.sdk.mpos.MposServiceOperationReceipt;
import com.mirivo.sdk.mpos.result.MposPayment;
import com.mirivo.sdk.mpos.result.MposReversalInfoResult;
import com.mirivo.sdk.mpos.result.MposTransactionResult;
import com.mirivo.sdk.wallete.pinpad.PinpadOutcomeData;

public class WalleteReversalResult extends MposReversalInfoResult {
    /**
     * Null is allowed; each reader of this field checks for null before looking up a key.
     */
    private final PinpadOutcomeData mData;
    private final MposTransactionResult mTransaction;
    
    WalleteReversalResult(MposTransactionResult transaction, PinpadOutcomeData data) 
    {
        super();
        mData = data;
        mTransaction = transaction;
    }
    
    @Override
    public MposServiceOperationReceipt.OperationType getOperationType() {
        return mTransaction.getOperationType();
    }

    @Override
    public int getAmount() {
        if(mData==null) {
            return 0;
        }
        // Strips the comma and keeps the text before the first space: "7,05 EUR" becomes "705 EUR"
        // and returns 705, while the missing-field default "0,00 " returns 0.
        String amount_str = mData.getString(PinpadOutcomeData.COMMON_AMOUNT_CURRENCY, "0,00 ");
        String amount_cents = amount_str.replace(",", "");
        String[] parts = amount_cents.split(" ");
        // A first part that is not an integer throws NumberFormatException; for example, a value
        // starting with a space makes the first part an empty string.
        return Integer.valueOf(parts[0]);
    }

    @Override
    public String getPan() {
        return (mData==null) ? "" 
                             : mData.getString(PinpadOutcomeData.CARD_PAN, "");
    }

    @Override
    public MposPayment.CardTypeCode getCardType() {
        MposPayment.CardTypeCode code;
        if(mData==null) {
            code = MposPayment.CardTypeCode.CARD_TYPE_UNKNOWN; 
        } else {
            String card_type = mData.getString(PinpadOutcomeData.COMMON_APPLICATION, "");
            if(card_type.length()==0) {
                code = MposPayment.CardTypeCode.CARD_TYPE_UNKNOWN;
            } else {
                // The card is CARD_TYPE_PAGOBANCOMAT only on an exact match with this application
                // ID; any other non-empty ID counts as credit.
                code = "A0000001410001".equals(card_type) 
                       ? MposPayment.CardTypeCode.CARD_TYPE_PAGOBANCOMAT 
                       : MposPayment.CardTypeCode.CARD_TYPE_CREDIT;
            }
        }
        return code;
    }

    @Override
    public MposTransactionResult.TechnologyTypeCode getTechnologyType() {
        MposTransactionResult.TechnologyTypeCode code;
        if(mData==null) {
            code = MposTransactionResult.TechnologyTypeCode.TECHNOLOGY_TYPE_UNKNOWN; 
        } else {
            String type = mData.getString(PinpadOutcomeData.COMMON_INSERT_DATA_MODE, "");
            if(type.length()==0) {
                code = MposTransactionResult.TechnologyTypeCode.TECHNOLOGY_TYPE_UNKNOWN;
            } else {
                // Lower-casing makes "ICC" and "icc" equivalent; an entry mode other than icc or
                // mag, even an unexpected one, is reported as contactless.
                code = "icc".equals(type.toLowerCase()) 
                    ? MposTransactionResult.TechnologyTypeCode.TECHNOLOGY_TYPE_CONTACT_CHIP
                    : "mag".equals(type.toLowerCase()) 
                        ? MposTransactionResult.TechnologyTypeCode.TECHNOLOGY_TYPE_MAGNETIC_STRIPE 
                        : MposTransactionResult.TechnologyTypeCode.TECHNOLOGY_TYPE_CONTACTLESS_CHIP;
            }
        }
        return code;
    }

    @Override
    public String getAcquirerId() {
        // Acquirer ID and name come from separate outcome fields and can be absent independently,
        // each then giving an empty string.
        return (mData==null) ? "" 
                             : mData.getString(PinpadOutcomeData.COMMON_ACQUIRER_CODE, "");
    }

    @Override
    public String getAcquirerName() {
        return (mData==null) ? "" 
                             : mData.getString(PinpadOutcomeData.COMMON_ACQUIRER_NAME, "");
    }

    @Override
    public String getApprovalCode() {
        return (mData==null) ? "" 
                             : mData.getString(PinpadOutcomeData.COMMON_APPROVAL_CODE, "");
    }

    @Override
    public String getMerchantId() {
        return (mData==null) ? "" 
                             : mData.getString(PinpadOutcomeData.COMMON_DEALER_CODE, "");
    }

    @Override
    public String getActionCode() {
        return (mData==null) ? "" 
                             : mData.getString(PinpadOutcomeData.COMMON_ACTION_CODE, "");
    }

    @Override
    public String getPosID() {
        // The remaining getters need a non-null transaction, since each calls it without a check.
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
        // Depends solely on the wrapped transaction's receipt; for a PosWrappedOutcomeData that
        // receipt is non-null only when it holds outcome data.
        return getReceipt()!=null;
    }
    
}
