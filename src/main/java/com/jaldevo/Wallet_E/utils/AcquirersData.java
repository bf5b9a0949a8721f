/*
 * Serializable holder for one acquirer's name and its payment, reversal and overall totals, all
 * kept as plain strings with no parsing or checks; TransactionTotals groups these in lists inside
 * its map.
 */
package com.jaldevo.Wallet_E.utils;

import java.io.Serializable;

public class AcquirersData implements Serializable {
	
	private String acquirerName;
	private String totalPayments;
	private String totalReversals;
	private String totals;
	
	public String getAcquirerName() {
		return acquirerName;
	}
	public void setAcquirerName(String acquirerName) {
		this.acquirerName = acquirerName;
	}
	public String getTotalPayments() {
		return totalPayments;
	}
	public void setTotalPayments(String totalPayments) {
		this.totalPayments = totalPayments;
	}
	public String getTotalReversals() {
		return totalReversals;
	}
	public void setTotalReversals(String totalReversals) {
		this.totalReversals = totalReversals;
	}
	public String getTotals() {
		return totals;
	}
	public void setTotals(String totals) {
		this.totals = totals;
	}
	
}
