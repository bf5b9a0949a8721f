package com.mirivo.sdk.wallete.pinpad;

/**
 * One merchant ID row as sent to the pinpad by setMIDList.
 */
public class MIDEntry {
	
	private final String scheme;
	
	private final String mid;
	
	private final String acquirerId;
	
	private final String accquirerTermId;
	
	public MIDEntry(String scheme, String mid, String accuirerId, String accquirerTermId) {
		this.scheme = scheme;
		this.mid = mid;
		this.acquirerId = accuirerId;
		this.accquirerTermId = accquirerTermId;
	}
	
	/**
	 * Fields are joined with single spaces, so a field containing a space would read as extra
	 * fields.
	 */
	public String getEntry() {
		return scheme + " " + mid + " " + acquirerId + " " + accquirerTermId;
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
		return accquirerTermId;
	}
}
