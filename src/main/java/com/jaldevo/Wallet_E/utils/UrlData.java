/*
 * Keeps one shared set of values for the app: strings named amount, key, merchant code, cardholder
 * email and response URL, plus an Android Context. Callers reach them through the single object
 * that getInstance returns, and resetAll clears them for reuse.
 */
package com.jaldevo.Wallet_E.utils;

import android.content.Context;

public class UrlData
{
	private static UrlData instance		= null;
	
	private String  incomingAmount		= null;
	private String 	key 				= null;	
	private String	merchantCode		= null;
	private String	cardHolderEmail		= null;
	private String	urlToResponse		= null;
	/**
	 * The Context reference stays held as long as this shared object lives, until resetAll or
	 * setActivity(null) clears it.
	 */
	private Context	activity			= null;
	
	public static UrlData getInstance()
	{
		// The object is created on the first call only, and later calls return that same one. If
		// setInstance is given null, the next call builds a fresh object with every field null.
		instance = ( null == instance ) ? new UrlData() : instance;
		
		return instance;
	}
	
	// Fills all fields with null.
	public void resetAll()
	{
		// Clearing goes through the setters rather than the fields, and this object stays the
		// shared instance.
		this.setIncomingAmount( null );
		this.setKey( null );
		this.setMerchantCode( null );
		this.setCardHolderEmail( null );
		this.setUrlToResponse( null );
		this.setActivity( null );
	}
	
	public static void setInstance(UrlData instance) {
		UrlData.instance = instance;
	}

	public String getIncomingAmount() {
		return incomingAmount;
	}

	public void setIncomingAmount(String incomingAmount) {
		this.incomingAmount = incomingAmount;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getMerchantCode() {
		return merchantCode;
	}

	public void setMerchantCode(String merchantCode) {
		this.merchantCode = merchantCode;
	}

	public String getCardHolderEmail() {
		return cardHolderEmail;
	}

	public void setCardHolderEmail(String cardHolderEmail) {
		this.cardHolderEmail = cardHolderEmail;
	}

	public String getUrlToResponse() {
		return urlToResponse;
	}

	public void setUrlToResponse(String urlToResponse) {
		this.urlToResponse = urlToResponse;
	}

	public Context getActivity() {
		return activity;
	}

	public void setActivity(Context activity) {
		this.activity = activity;
	}	
}
