/*
 * Immutable holder of four strings describing one merchant ID entry. getEntry joins them with
 * single spaces, the form setMIDList sends with one entry per line.
 */
package com.mirivo.sdk.wallete.pinpad;

public class MIDEntry {
	
	private final String scheme;
	
	private final String mid;
	
	private final String acquirerId;
	
	private final String acquirerTermId;
	
	public MIDEntry(String scheme, String mid, String acquirerId, String acquirerTermId) {
		this.scheme = scheme;
		this.mid = mid;
		this.acquirerId = acquirerId;
		this.acquirerTermId = acquirerTermId;
	}
	
	/**
	 * A null field is rendered as the text "null" in the joined entry.
	 */
	public String getEntry() {
		return scheme + " " + mid + " " + acquirerId + " " + acquirerTermId;
	}

	public String getScheme() {
		return scheme;
	}

	public String getMID() {
		return mid;
	}

	public String getAcquirerId() {
		return acquirerId;
	}

	public String getAccquirerTermId() {
		return acquirerTermId;
	}
}
