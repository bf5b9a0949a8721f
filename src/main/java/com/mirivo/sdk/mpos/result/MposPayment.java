/*
 * Declares the card payment details shared by payment and reversal results: amount, action and
 * approval codes, card and technology type, PAN, acquirer and merchant.
 */
package com.mirivo.sdk.mpos.result;

public interface MposPayment {

	public static enum CardTypeCode {
		CARD_TYPE_PAGOBANCOMAT, CARD_TYPE_CREDIT, CARD_TYPE_UNKNOWN
	}

	String getActionCode();

	int getAmount();

	String getApprovalCode();

	CardTypeCode getCardType();

	MposTransactionResult.TechnologyTypeCode getTechnologyType();

	String getAcquirerName();

	String getPan();

	String getAcquirerId();

	String getMerchantId();
}
