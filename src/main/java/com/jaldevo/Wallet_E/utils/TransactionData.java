/*
 * Serializable record of one transaction as passed around the app: payment type, status, a
 * reference to another transaction, the receipt as an embedded BillData, and cardholder details
 * such as signature, email, language and a Location. Getters return exactly what setters stored,
 * with nothing validated or defaulted, so unset fields are null.
 */
package com.jaldevo.Wallet_E.utils;

import java.io.Serializable;

public class TransactionData implements Serializable {
	
	private String paymentType;
	private String status;
	private String refTransaction;
	/**
	 * Serializing this object also serializes the whole BillData it points to.
	 */
	private BillData billData;
	
	private String ibanCode;
	private String cardholderSignature;
	/**
	 * Location must be Serializable too, or writing any instance with a location set fails.
	 */
	private Location location;
	private String cardholderEmail;
	private String language;
	private String tokenPAN;
	
	public String getTokenPAN() {
		return tokenPAN;
	}
	public void setTokenPAN(String tokenPAN) {
		this.tokenPAN = tokenPAN;
	}
	public String getLanguage() {
		return language;
	}
	public void setLanguage(String language) {
		this.language = language;
	}
	public String getCardholderEmail() {
		return cardholderEmail;
	}
	public void setCardholderEmail(String cardholderEmail) {
		this.cardholderEmail = cardholderEmail;
	}
	public Location getLocation() {
		return location;
	}
	public void setLocation(Location location) {
		this.location = location;
	}
	public String getCardholderSignature() {
		return cardholderSignature;
	}
	public void setCardholderSignature(String cardholderSignature) {
		this.cardholderSignature = cardholderSignature;
	}
	public String getIbanCode() {
		return ibanCode;
	}
	public void setIbanCode(String ibanCode) {
		this.ibanCode = ibanCode;
	}
	public BillData getBillData() {
		return billData;
	}
	public void setBillData(BillData billData) {
		this.billData = billData;
	}
	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	public String getPaymentType() {
		return paymentType;
	}
	public void setPaymentType(String paymentType) {
		this.paymentType = paymentType;
	}
	public String getRefTransaction() {
		return refTransaction;
	}
	public void setRefTransaction(String refTransaction) {
		this.refTransaction = refTransaction;
	}
	
}
