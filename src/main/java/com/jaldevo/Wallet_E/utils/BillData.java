/*
 * Serializable record of one payment receipt: identifiers, card and outcome codes, acquirer and
 * circuit names, date and time, amount, entry and execution modes, messages and three dealer rows,
 * every one a String. Each getter returns exactly what its setter last stored, with no parsing,
 * validation or defaults, so an unset field reads as null. TransactionData embeds one instance as
 * its billData, and TransactionTotals repeats several of these header fields.
 */
package com.jaldevo.Wallet_E.utils;

import java.io.Serializable;

/**
 * Serializable is needed because TransactionData, itself Serializable, holds a BillData in a
 * non-transient field; without it, writing a TransactionData with a bill attached throws
 * NotSerializableException. No serialVersionUID is declared, so the runtime computes one from the
 * class structure, and adding, removing or retyping a field stops older serialized copies from
 * loading.
 */
public class BillData implements Serializable {
	
	/**
	 * Any string, including empty or null, is kept as given, so callers own the formatting of
	 * dates, times and amounts.
	 */
	private String application;
	private String operationNumber;
	private String tml;
	private String pan;
	private String actionCode;
	private String transactionCryptogram;
	private String sign;
	private String acquirerName;
	private String circuitName;
	private String transactionDate;
	private String transactionTime;
	private String acquirerCode;
	private String stan;
	private String approvalCode;
	private String amountCurrency;
	private String insertDataMode;
	private String executionMode;
	private String transactionOutcome;
	private String courtesyMessage;
	private String closingReceipt;
	/**
	 * The three dealer rows are separate fields rather than a list, so a receipt holds exactly
	 * three; TransactionTotals has the same three fields.
	 */
	private String dealerDataFirstRow;
	private String dealerDataSecondRow;
	private String dealerDataThirdRow;
	private String dealerCode;

	/**
	 * The tml accessors come first, out of declaration order; member order has no effect on
	 * behaviour or serialization.
	 */
	public String getTml() {
		return tml;
	}
	public void setTml(String tml) {
		this.tml = tml;
	}
	public String getApplication() {
		return application;
	}
	public void setApplication(String application) {
		this.application = application;
	}
	public String getOperationNumber() {
		return operationNumber;
	}
	public void setOperationNumber(String operationNumber) {
		this.operationNumber = operationNumber;
	}
	public String getPan() {
		return pan;
	}
	public void setPan(String pan) {
		this.pan = pan;
	}
	public String getActionCode() {
		return actionCode;
	}
	public void setActionCode(String actionCode) {
		this.actionCode = actionCode;
	}
	public String getTransactionCryptogram() {
		return transactionCryptogram;
	}
	public void setTransactionCryptogram(String transactionCryptogram) {
		this.transactionCryptogram = transactionCryptogram;
	}
	public String getSign() {
		return sign;
	}
	public void setSign(String sign) {
		this.sign = sign;
	}
	public String getAcquirerName() {
		return acquirerName;
	}
	public void setAcquirerName(String acquirerName) {
		this.acquirerName = acquirerName;
	}
	public String getCircuitName() {
		return circuitName;
	}
	public void setCircuitName(String circuitName) {
		this.circuitName = circuitName;
	}
	public String getTransactionDate() {
		return transactionDate;
	}
	public void setTransactionDate(String transactionDate) {
		this.transactionDate = transactionDate;
	}
	public String getTransactionTime() {
		return transactionTime;
	}
	public void setTransactionTime(String transactionTime) {
		this.transactionTime = transactionTime;
	}
	public String getAcquirerCode() {
		return acquirerCode;
	}
	public void setAcquirerCode(String acquirerCode) {
		this.acquirerCode = acquirerCode;
	}
	public String getStan() {
		return stan;
	}
	public void setStan(String stan) {
		this.stan = stan;
	}
	public String getApprovalCode() {
		return approvalCode;
	}
	public void setApprovalCode(String approvalCode) {
		this.approvalCode = approvalCode;
	}
	public String getAmountCurrency() {
		return amountCurrency;
	}
	public void setAmountCurrency(String amountCurrency) {
		this.amountCurrency = amountCurrency;
	}
	public String getInsertDataMode() {
		return insertDataMode;
	}
	public void setInsertDataMode(String insertDataMode) {
		this.insertDataMode = insertDataMode;
	}
	public String getExecutionMode() {
		return executionMode;
	}
	public void setExecutionMode(String executionMode) {
		this.executionMode = executionMode;
	}
	public String getTransactionOutcome() {
		return transactionOutcome;
	}
	public void setTransactionOutcome(String transactionOutcome) {
		this.transactionOutcome = transactionOutcome;
	}
	public String getCourtesyMessage() {
		return courtesyMessage;
	}
	public void setCourtesyMessage(String courtesyMessage) {
		this.courtesyMessage = courtesyMessage;
	}
	public String getClosingReceipt() {
		return closingReceipt;
	}
	public void setClosingReceipt(String closingReceipt) {
		this.closingReceipt = closingReceipt;
	}
	public String getDealerDataFirstRow() {
		return dealerDataFirstRow;
	}
	public void setDealerDataFirstRow(String dealerDataFirstRow) {
		this.dealerDataFirstRow = dealerDataFirstRow;
	}
	public String getDealerDataSecondRow() {
		return dealerDataSecondRow;
	}
	public void setDealerDataSecondRow(String dealerDataSecondRow) {
		this.dealerDataSecondRow = dealerDataSecondRow;
	}
	public String getDealerDataThirdRow() {
		return dealerDataThirdRow;
	}
	public void setDealerDataThirdRow(String dealerDataThirdRow) {
		this.dealerDataThirdRow = dealerDataThirdRow;
	}
	public String getDealerCode() {
		return dealerCode;
	}
	/**
	 * Setters return void, so a bill is built with one call per field.
	 */
	public void setDealerCode(String dealerCode) {
		this.dealerCode = dealerCode;
	}
	
}
