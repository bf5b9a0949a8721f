/*
 * Holds system information reported by a POS device: software release, product code, product
 * release and whether contactless is enabled. Every value is set by the constructor and can be
 * replaced later through the setters.
 */
package com.mirivo.sdk.mpos;

/**
 * Provides System Information
 */
public class MposPosInfo {

	
	
	/**
	 * Private, so it is reached only through isClessEnabled and setClessEnabled.
	 */
	private boolean clessEnabled;


	public MposPosInfo(String softwareRelease, String productCode,
			String productRelease , boolean clessEnabled) {
		this.softwareRelease = softwareRelease;
		this.productCode = productCode;
		this.productRelease = productRelease;
		
		this.clessEnabled = clessEnabled;
	}

	/**
	 * The three string fields are public, so they can be read or written directly as well as
	 * through their getters and setters.
	 */
	public String softwareRelease;
	public String productCode;
	public String productRelease;

	
	
	public boolean isClessEnabled() {
		return clessEnabled;
	}
	public void setClessEnabled(boolean clessEnabled) {
		this.clessEnabled = clessEnabled;
	}
	public String getSoftwareRelease() {
		return softwareRelease;
	}
	public void setSoftwareRelease(String softwareRelease) {
		this.softwareRelease = softwareRelease;
	}
	public String getProductCode() {
		return productCode;
	}
	public void setProductCode(String productCode) {
		this.productCode = productCode;
	}
	public String getProductRelease() {
		return productRelease;
	}
	public void setProductRelease(String productRelease) {
		this.productRelease = productRelease;
	}

}
