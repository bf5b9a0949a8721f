/*
 * Gives the reversal result a separate final type, adding no behaviour beyond passing both
 * arguments to WalleteReversalResult.
 */
package com.mirivo.plugin.mpos;

import com.mirivo.sdk.mpos.result.MposTransactionResult;
import com.mirivo.sdk.wallete.pinpad.PinpadOutcomeData;

public final class WalleteReversalInfoResult extends WalleteReversalResult{

    WalleteReversalInfoResult(MposTransactionResult transaction, PinpadOutcomeData data) 
    {
        super(transaction, data);
    }
}
