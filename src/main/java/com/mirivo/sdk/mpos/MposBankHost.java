package com.mirivo.sdk.mpos;

/**
 * Stores information about the Acquirer Bank Host configuration, such as IP
 * address, TCP/IP port, Global Terminal ID (GTID) and transport protocol (if in
 * TCP/IP mode).
 * To be implemented for each different plugin.
 */
public abstract class MposBankHost {

	public static enum HostTransportProtocol {
		BT, IP_HEADER, NONE
	}

	public static enum HostConnectionType {
		TCP, SSL
	}

	protected String mIpAddress;
	protected int mTcpPort;
	protected String mGTID;

	/**
	 * Static, so every plugin gets the same value and a subclass cannot override it.
	 */
	public static int getServerTimeout() {
		return 10000;
	}

	public String getIpAddress() {
		return mIpAddress;
	}

	/**
	 * The setters return this so calls can be chained. The address, port and GTID are stored
	 * without any check.
	 */
	public MposBankHost setIpAddress(String ipAddress) {
		mIpAddress = ipAddress;
		return this;
	}

	public int getTcpPort() {
		return mTcpPort;
	}

	public MposBankHost setTcpPort(int tcpPort) {
		mTcpPort = tcpPort;
		return this;
	}

	public String getGTID() {
		return mGTID;
	}

	public MposBankHost setGTID(String gTID) {
		mGTID = gTID;
		return this;
	}

	public abstract HostTransportProtocol getHostTransportProtocol();

	public abstract HostConnectionType getHostConnectionType();
}
