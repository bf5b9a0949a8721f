/*
 * Serializable summary of a totals run: header fields also found in BillData, a map from a string
 * key to lists of AcquirersData rows, POS and host totals, a language, and a flag marking a total
 * receipt. The clone, equals, finalize, hashCode and toString overrides only delegate to Object,
 * so equality stays identity and toString shows the class name and hash.
 */
package com.jaldevo.Wallet_E.utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Map;

public class TransactionTotals implements Serializable {
	
	private String tml;
	private String stan;
	private String transactionDate;
	private String transactionTime;
	private String dealerDataFirstRow;
	private String dealerDataSecondRow;
	private String dealerDataThirdRow;
	/**
	 * The map is stored and returned by reference, so a caller that changes the returned map
	 * changes this object. Serialization works only if the concrete map, for example HashMap, is
	 * Serializable; ArrayList and AcquirersData already are.
	 */
	private Map<String, ArrayList<AcquirersData>> acquirersDataList;
	private boolean isTotalReceipt;
	private String totalsPos;
	private String totalsHost;
	private String language;
	
	@Override
	protected Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
	@Override
	public boolean equals(Object o) {
		return super.equals(o);
	}
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
	}
	@Override
	public int hashCode() {
		return super.hashCode();
	}
	@Override
	public String toString() {
		return super.toString();
	}
	public String getTotalsPos() {
		return totalsPos;
	}
	public void setTotalsPos(String totalsPos) {
		this.totalsPos = totalsPos;
	}
	public String getTotalsHost() {
		return totalsHost;
	}
	public void setTotalsHost(String totalsHost) {
		this.totalsHost = totalsHost;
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
	public String getStan() {
		return stan;
	}
	public void setStan(String stan) {
		this.stan = stan;
	}
	public String getTml() {
		return tml;
	}
	public void setTml(String tml) {
		this.tml = tml;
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
	/**
	 * Two setters, setIsTotalReceipt and setTotalReceipt, write this same field, and
	 * getIsTotalReceipt reads back whichever ran last.
	 */
	public boolean getIsTotalReceipt() {
		return isTotalReceipt;
	}
	public void setIsTotalReceipt(boolean isTotalReceipt) {
		this.isTotalReceipt = isTotalReceipt;
	}
	public Map<String, ArrayList<AcquirersData>> getAcquirersDataList() {
		return acquirersDataList;
	}
	public void setAcquirersDataList(Map<String, ArrayList<AcquirersData>> acquirersDataList) {
		this.acquirersDataList = acquirersDataList;
	}
	public void setTotalReceipt(boolean isTotalReceipt) {
		this.isTotalReceipt = isTotalReceipt;
	}
	public String getLanguage() {
		return language;
	}
	public void setLanguage(String language) {
		this.language = language;
	}

}
