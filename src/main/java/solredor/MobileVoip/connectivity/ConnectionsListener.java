/*
 * Two-way contract between the engine and the Android connectivity layer. The IConnections methods
 * are the engine's requests, each keyed by a system reference the engine picks. The on methods
 * deliver results for those same references, reported by TcpSocketManager, UdpSocketManager,
 * SslSocketManager and DnsResolver. The remaining methods are device controls and queries.
 */
package solredor.MobileVoip.connectivity;

import java.util.List;

import shared.MobileVoip.ConnectionType;

/**
 * What the engine calls (IConnections...) and what the socket managers and the DNS resolver report
 * to (on...).
 */
public interface ConnectionsListener {
	boolean IConnectionsStartTcpConnection(int iSystemReference, String sTargetAddress, int iPortNr);
	boolean IConnectionsStartUdpConnection(int iSystemReference, String sTargetAddress, int iPortNr);
	boolean IConnectionsStartSslConnection(int iSystemReference, String sTargetAddress, int iPortNr, String sSSlServiceName);
	void IConnectionsSendData(int iSystemReference, byte[] bySendData, int iDataLength);
	void IConnectionsCancelConnection(int iSystemReference);
	boolean IConnectionsDnsQuery(int iSystemReference, String sTargetName);
	void IConnectionsCancelDnsQuery(int iSystemReference);
	String IConnectionsDnsSystemGetDnsServerIpAddresses();
	boolean IConnectionsStartWebRequest(int iSystemReference, String sUrl);
	boolean IConnectionsStartWebRequestPost(int iSystemReference, String sUrl, byte[] byData);
	boolean IConnectionsStartWebRequestDomainFrontPost(int iSystemReference, boolean bAddFrontHeader, List<String> oFrontHosts, String sHostUrl, byte[] byData);
	void IConnectionsCancelWebRequest(int iSystemReference);
	String IConnectionsGetCurrentWifiSsid();
	String IConnectionsGetCurrentWifiBssid();
	boolean IConnectionsIsDataConnectionAvailable();
	int IConnectionsGetCurrentInternetConnectionType();
	String IConnectionsGetCurrentNetworkCountryIso();
	String IConnectionsGetCurrentNetworkCountryOperator();
	String IConnectionsGetCurrentSimCountryIso();
	String IConnectionsGetCurrentSimCountryOperator();
	boolean IConnectionsIsRoaming();
	String IConnectionsGetCurrentNativeCellularNetworkType();
	int IConnectionsGetSignalStrength();
	boolean IConnectionsStartMail(int iReference, String sRecipient, String sSubject, String sText);
	void IConnectionsCancelMail(int iReference);

	void onTcpConnected(int iSystemReference);
	/**
	 * byData is the connection's read buffer, which the next read reuses; only the first
	 * iDataLength bytes count, and they must be copied to be kept.
	 */
	void onTcpData(int iSystemReference, byte[] byData, int iDataLength);
	void onTcpClosed(int iSystemReference);
	/**
	 * The TCP manager forgets the reference before calling onTcpClosed or onTcpError, so no more
	 * TCP events follow either.
	 */
	void onTcpError(int iSystemReference, String sError);
	void onUdpConnected(int iSystemReference);
	void onUdpData(int iSystemReference, byte[] byData, int iDataLength);
	void onUdpClosed(int iSystemReference);
	void onUdpError(int iSystemReference, String sError);
	void onSslConnected(int iSystemReference);
	void onSslData(int iSystemReference, byte[] byData, int iDataLength);
	/**
	 * bCallRescue carries the SSL connection's exceptionOccurred flag on close and its disconnect
	 * flag on error.
	 */
	void onSslClosed(int iSystemReference, boolean bCallRescue);
	void onSslError(int iSystemReference, String sError, boolean bCallRescue);
	/**
	 * Called under CLock, and only for a query that was neither cancelled nor replaced.
	 */
	void onDnsSuccess(int iSystemReference, String sHostName, String sIpAddress);
	void onDnsError(int iSystemReference, String sHostName, String sError);

	void setUdpReceiveDisabled(boolean value);
	void lockWifi();
	void unlockWifi();
	void fastReconnect();
	String getNativeCellularType();
	ConnectionType getInternetConnectionType();
}
