/*
 * Connects the shared Connections engine to Android networking. The engine opens, feeds and
 * cancels TCP, UDP and SSL connections, DNS queries, web requests and mail through the
 * IConnections methods, and the socket managers, DNS resolver, web request manager and mail
 * threads answer through the on callbacks, which this class passes on to Connections. A map from
 * each engine reference to its protocol routes sends and cancels, and it is emptied as connections
 * close or fail. Start registers broadcast receivers and telephony listeners that track the
 * connection type, cellular type and signal strength and, when the network drops, report open TCP
 * and SSL connections as closed; Stop unregisters what Start registered. With call rescue enabled
 * and a call active, an SSL connection that closes or fails can be held back until the next
 * network loss, and a UDP cancel is ignored.
 */
package solredor.MobileVoip.connectivity;

import JavaVoipCommonCodebaseItf.CLock;
import JavaVoipCommonCodebaseItf.Connections.Connections;
import JavaVoipCommonCodebaseItf.Overview.StateRegister;
import JavaVoipCommonCodebaseItf.UserAccount.IUserAccount;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.widget.Toast;

import solredor.MobileVoip.NonWidgets.NetworkInfoUtils;
import solredor.MobileVoip.NonWidgets.web.ConnectivityHelper;
import solredor.MobileVoip.NonWidgets.web.WebRequestCallback;
import solredor.MobileVoip.NonWidgets.web.WebRequestManager;
import solredor.MobileVoip.diagnostics.Log2;
import solredor.MobileVoip.diagnostics.TraceLock;
import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.VoipCheapGlobal.R;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import shared.MobileVoip.ConnectionType;
import shared.MobileVoip.MobileApplication;
import shared.MobileVoip.NetworkErrorMessages;
import shared.MobileVoip.logging.AppLogger;
import shared.MobileVoip.logging.LogCategory;
import shared.transport.DnsResolver;
import shared.transport.SslSocketManager;
import shared.transport.TcpSocketManager;
import shared.transport.UdpSocketManager;

public class ConnectivityControl implements ConnectionsListener
    {
	private Context m_oContext;
	/**
	 * Read from the CallRescueEnabled setting in Start and true only when that setting equals 1.
	 * While a call is active it keeps UDP sockets open on cancel and lets an SSL close or error be
	 * held back.
	 */
	private boolean m_bCallRescueEnabled = false;
    /**
     * Last connection type stored by Start or recomputed by getInternetConnectionType, which
     * overwrites it on every call.
     */
    private ConnectionType m_eInternetConnectionType = ConnectionType.connectionTypeUnknown;
    private NetworkChangeReceiver m_oNetworkChangeReceiver;
    private WifiScanReceiver m_oWifiScanReceiver = null;
    private SignalStrengthListener m_oSignalListener = null;
    private DataStateListener m_oDataStateListener = null;
	/**
	 * TelephonyManager network type as a decimal string, set by Start and by DataStateListener;
	 * null until Start runs.
	 */
	private String m_sNativeCellularNetworkType;
	/**
	 * Raw GSM signal value as the platform reports it (0 to 31, or 99 when unknown), not dBm; 0
	 * until the first signal callback.
	 */
	private int m_iSignalStrength;
	/**
	 * Protocol of each connection the engine started, keyed by the engine's reference. Entries go
	 * in when a connection starts and come out on close, error, cancel, network loss or Stop.
	 * Sends and cancels look up the socket manager here and ignore a reference that is not in the
	 * map.
	 */
	private HashMap<Integer, ProtocolType> m_oConnectionsByReference = new HashMap<Integer, ProtocolType>();
	private UserNotifier m_oUserNotifier;
	private ConnectionObserver m_oConnectionObserver;
	/**
	 * When true, new TCP and SSL connections go to a fixed host on port 1 instead of the requested
	 * target; UDP is not affected.
	 */
	private boolean m_bUseFallbackHost;
	/**
	 * Reference of an SSL connection held open by call rescue after its close or error, or -1 for
	 * none. The next DISCONNECTED broadcast reports only this connection as closed, and starting
	 * any SSL connection clears it.
	 */
	private int m_iSystemReferenceSslException;
	/**
	 * When true, onUdpData drops incoming datagrams instead of forwarding them.
	 */
	private boolean m_bUdpReceiveDisabled = false;
	/**
	 * Reference of the most recently started TCP or SSL connection; setUseFallbackHost aborts only
	 * this one. UDP starts do not change it.
	 */
	private int m_iLastReference;
	/**
	 * Wi-Fi lock taken by lockWifi, or null; unlockWifi releases it and clears the field.
	 */
	private WifiManager.WifiLock m_oWifiLock = null;
	/**
	 * True only after lockWifi turned Wi-Fi off, so that unlockWifi turns it back on and leaves a
	 * user's own choice alone otherwise.
	 */
	private boolean m_bWifiDisabledByUs = false;
	/**
	 * ConnectivityManager type of the network last seen, or -1 when Start found none; onReceive
	 * compares a CONNECTED broadcast with it to spot a change of network.
	 */
	private int m_iCurrentNetworkType;
	/**
	 * Mail senders still running, keyed by the engine's mail reference; a sender removes itself
	 * when it reports a result, and a cancel removes it.
	 */
	Map<Integer, MailSender> m_oMailTasks = new HashMap<Integer, MailSender>();
	
	
    /**
     * Only keeps the context; nothing is registered until Start.
     */
    public ConnectivityControl(Context context)
        {
    	m_oContext = context;
        }

    /**
     * The notifier must be set before a CONNECTED broadcast arrives or a mail finishes, because
     * onReceive and MailSender call it.
     */
    public void SetListeners(ConnectionObserver oConnectionListener, UserNotifier oUserNotifier)
        {
        m_oConnectionObserver = oConnectionListener;
        m_oUserNotifier = oUserNotifier;
        }

    public void Start()
    	{   	
    	// The lock stays held while setInternetConnectionType, setNativeCellularType and
    	// toConnectionType run, and each of them takes it again, so the lock is entered nested
    	// here.
    	CLock.getInstance().myLock();
    	TraceLock.enter();
    	try
    	    {
    		//Find available Internet connection type
    		ConnectivityManager connectivityMgr = (ConnectivityManager)m_oContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    		
    		// With no active network, or one that is neither connected nor connecting, the type
    		// becomes NoInternet, the cellular type becomes the platform's unknown code, and the
    		// current network type becomes -1.
    		NetworkInfo netInfo = connectivityMgr.getActiveNetworkInfo();

    		if (netInfo != null && netInfo.isConnectedOrConnecting())
    		    {
				// toConnectionType maps every mobile variant to cellular, so for example
				// TYPE_MOBILE_HIPRI gives cellular and TYPE_BLUETOOTH gives NoInternet.
				setInternetConnectionType(toConnectionType(netInfo.getType()));
				setNativeCellularType(getNativeNetworkType());
    		    m_iCurrentNetworkType = netInfo.getType();
    		    }
    		else
    		    {
        		 setInternetConnectionType(ConnectionType.connectionTypeNoInternet);
				 setNativeCellularType(Integer.toString(TelephonyManager.NETWORK_TYPE_UNKNOWN));

    			 m_iCurrentNetworkType = -1;
    		    }
    		
    		/*
    		 * Start Connection Monitor 
    		 */
    		m_oNetworkChangeReceiver = new NetworkChangeReceiver();
    		// Wi-Fi state broadcasts and connectivity broadcasts all go to one receiver, which
    		// acts only on those that carry network info.
    		IntentFilter theFilter = new IntentFilter();
    		theFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
    		theFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
    		theFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

    		m_oContext.registerReceiver(m_oNetworkChangeReceiver, theFilter);

    		/*
    		 * Start WiFi scan monitor
    		 */
    		m_oWifiScanReceiver = new WifiScanReceiver();
    		// The controller is set before registration so the receiver can reach this object's
    		// context when the first scan results arrive.
    		m_oWifiScanReceiver.oController = this;
    		m_oContext.registerReceiver(m_oWifiScanReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
    		
    		/*
    		 * Start native Connection monitor for Cellular Network Type
    		 */
    		m_oDataStateListener = new DataStateListener();
    		((TelephonyManager) m_oContext.getSystemService(Context.TELEPHONY_SERVICE)).listen(m_oDataStateListener,  PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);

    		// The signal listener is a separate object from the data listener, so Stop can switch
    		// off each one with LISTEN_NONE.
    		m_oSignalListener = new SignalStrengthListener();
        	((TelephonyManager) m_oContext.getSystemService(Context.TELEPHONY_SERVICE)).listen(m_oSignalListener,  PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);

            ConnectivityHelper.getInstance().start();
            
            // Call rescue is read only here, so a change to the setting takes effect at the next
            // Start.
            m_bCallRescueEnabled = (MobileApplication.instance.settings.getInt("CallRescueEnabled", 0) == 1);
            
            /*
             * reset
             */
            m_iSystemReferenceSslException = -1;
            }
    		catch (Exception ex)
    			{
    			// A failure is logged and not rethrown, so the setup steps after the failing one
    			// are skipped, while finally still releases the lock.
    			Log2.warning("Connectivity", "Exception occured: " + ex.getMessage());
    			}
    		finally
    			{
    			TraceLock.leave();
    			CLock.getInstance().myUnlock();
    			}
    	}

	public void Stop()
      {
	  // The receivers and the telephony listeners are unregistered before taking the lock. After
	  // that, the sockets of all tracked connections are closed and the map is emptied. These
	  // closes are not reported to Connections.
	  m_oContext.unregisterReceiver(m_oNetworkChangeReceiver);
	  
	  if (m_oWifiScanReceiver != null)
		  {
		  m_oContext.unregisterReceiver(m_oWifiScanReceiver);
		  }

	  TelephonyManager oTelephonyManager = (TelephonyManager) m_oContext.getSystemService(Context.TELEPHONY_SERVICE);
	  // LISTEN_NONE on each listener stops its callbacks; this happens outside the lock, just as
	  // the unregistering does.
	  oTelephonyManager.listen(m_oDataStateListener, PhoneStateListener.LISTEN_NONE);
	  oTelephonyManager.listen(m_oSignalListener, PhoneStateListener.LISTEN_NONE);
	  
      CLock.getInstance().myLock();
 	  TraceLock.enter();
 	  
      try
          {
          // Each tracked reference is closed through the manager for its protocol, UDP included,
          // whether or not call rescue is on.
          for(Integer iClientReference : m_oConnectionsByReference.keySet())
              {
              ProtocolType eProtocolType = m_oConnectionsByReference.get(iClientReference);

              switch (eProtocolType)
                  {
				  case eTcp:
					  {
					  TcpSocketManager.getInstance().close(iClientReference);
	
					  break;
					  }
	
				  case eUdp:
					  {
					  UdpSocketManager.getInstance().close(iClientReference);
					  break;
					  }

				  case eSsl:
					  {
					  SslSocketManager.getInstance().close(iClientReference);
					  
					  break;
					  }
				  
				  default:
					  {
					  break;
					  }
                  }
              }

          // After the loop the map is empty, so later sends or cancels for these references do
          // nothing.
          m_oConnectionsByReference.clear();
          }
          finally
              {
              TraceLock.leave();
              CLock.getInstance().myUnlock();
              }
      }

	/**
	 * Stores the cellular type under the lock and logs it; Start and DataStateListener call it
	 * while they already hold the lock.
	 */
	private void setNativeCellularType(String value) 
		{
	    CLock.getInstance().myLock();
	    TraceLock.enter();

		try
			{
			//Store the type of access the device currently has internet connection throug
			AppLogger.log(LogCategory.Connectivity, "cellular type: " + value);
			
			m_sNativeCellularNetworkType = value;
			
			TraceLock.trace(this, "m_sNativeCellularNetworkType: %s", m_sNativeCellularNetworkType);
			}
			finally
			{
			TraceLock.leave();
			CLock.getInstance().myUnlock();
			}
		}

	@Override
	public String getNativeCellularType()
		{
		return m_sNativeCellularNetworkType;
		}
	
	/**
	 * Reads the current TelephonyManager network type and returns it as a decimal string; for
	 * example LTE, code 13, becomes "13".
	 */
	private String getNativeNetworkType()
		{
	    CLock.getInstance().myLock();
	    TraceLock.enter();
	    
	    String sNetworkType;
	    try
	    	{
	    	sNetworkType = Integer.toString(((TelephonyManager) m_oContext.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkType());
	    	TraceLock.trace(this, "Native Network Type: %s", sNetworkType);
	    	}
	    finally
	    	{
	    	TraceLock.leave();
		    CLock.getInstance().myUnlock();
	    	}
	    return sNetworkType;
		}

	/**
	 * Stores the connection type under the lock and logs it. Only Start calls it;
	 * getInternetConnectionType writes the field directly.
	 */
	private void setInternetConnectionType(ConnectionType eConnectionType)
		{
	    CLock.getInstance().myLock();
	    TraceLock.enter();
	    
	    try
	    	{
			//Store the type of access the device currently has internet connection throug
			AppLogger.log(LogCategory.Connectivity, "conn type: " + eConnectionType.toString());
			
			m_eInternetConnectionType = eConnectionType;
			
			TraceLock.trace(this, "m_eInternetConnectionType: %d", m_eInternetConnectionType.getValue());
	    	}
	    finally
			{
			TraceLock.leave();
			CLock.getInstance().myUnlock();
			}
		}

	/**
	 * Maps a ConnectivityManager type to ConnectionType. The five mobile types give cellular,
	 * Wi-Fi gives Wi-Fi and Ethernet gives Ethernet. WiMAX, Bluetooth and the dummy type give
	 * NoInternet, and any other value, such as a VPN, gives unknown.
	 */
	private ConnectionType toConnectionType(int iNetworkType)
		{
	    CLock.getInstance().myLock();
	    TraceLock.enter();
	    
	    ConnectionType eConnectionType;
	    try
	    	{
			switch (iNetworkType)
				{
				case ConnectivityManager.TYPE_MOBILE:
				case ConnectivityManager.TYPE_MOBILE_MMS:
				case ConnectivityManager.TYPE_MOBILE_SUPL:
				case ConnectivityManager.TYPE_MOBILE_DUN:
				case ConnectivityManager.TYPE_MOBILE_HIPRI:
					{
					eConnectionType = ConnectionType.connectionTypeCellular;
					break;
					}
				case ConnectivityManager.TYPE_WIFI:
					{
					eConnectionType = ConnectionType.connectionTypeWiFi;
					break;
					}
				case ConnectivityManager.TYPE_WIMAX:
				case ConnectivityManager.TYPE_BLUETOOTH:
				case ConnectivityManager.TYPE_DUMMY:
					{
					eConnectionType = ConnectionType.connectionTypeNoInternet;
					break;
					}
				case ConnectivityManager.TYPE_ETHERNET:
					{
					eConnectionType = ConnectionType.connectionTypeEthernet;
					break;
					}
				default:
					{
					eConnectionType = ConnectionType.connectionTypeUnknown;
					break;
					}
				}
	    	}
	    finally
			{
			TraceLock.leave();
			CLock.getInstance().myUnlock();
			}
	    return eConnectionType;
		}

	/**
	 * Recomputes the type from the active network on every call and stores it, without taking the
	 * lock. Unlike toConnectionType, only TYPE_MOBILE counts as cellular here, so
	 * TYPE_MOBILE_HIPRI gives unknown. When no usable network exists it also changes the user
	 * account state, so callers such as lockWifi, fastReconnect and
	 * IConnectionsGetCurrentInternetConnectionType can trigger that change.
	 */
	@Override
	public ConnectionType getInternetConnectionType()
    	{
    	ConnectivityManager connectivityManager = (ConnectivityManager) m_oContext.getSystemService(Context.CONNECTIVITY_SERVICE);

    	if (connectivityManager == null)
    		{
    		m_eInternetConnectionType = ConnectionType.connectionTypeNoInternet;
    		}
    	else
    		{
    		NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();

    		if (activeNetwork != null)
    			{
    			// A network that exists but is neither connected nor connecting sets the user
    			// state to Disconnected with the connection-lost caption and message.
    			if (activeNetwork.isConnectedOrConnecting())
    				{
					switch (activeNetwork.getType())
						{
						case ConnectivityManager.TYPE_MOBILE:
							{
							m_eInternetConnectionType = ConnectionType.connectionTypeCellular;
							break;
							}
						
						case ConnectivityManager.TYPE_WIFI:
							{
							m_eInternetConnectionType = ConnectionType.connectionTypeWiFi;
							break;
							}
							
						default:
							{
							m_eInternetConnectionType = ConnectionType.connectionTypeUnknown;
							break;
							}
						}
					
					Log2.debug("CONNECTION", "[AppConnectivityControl::GetInternetConnectionType()] ============== --> Type: " + activeNetwork.getTypeName() + "(sub: " + activeNetwork.getSubtypeName() + "), State: " + activeNetwork.getState() + ", details: " + activeNetwork.getDetailedState() + ", reason: " + activeNetwork.getReason() + ", extra: " + activeNetwork.getExtraInfo() + " =====================");
    				}
    			else
    				{
    				/*
    				 * if no connection type, issue system error
    				 */		
    				String sError = NetworkErrorMessages.getMessage(NetworkErrorMessages.connectionLostError, m_oContext);
    				String sCaption = NetworkErrorMessages.getCaption(NetworkErrorMessages.connectionLostError, m_oContext);
    				MobileApplication.instance.userAccount.setUserState(IUserAccount.UserState.Disconnected, sCaption, sError);

    				m_eInternetConnectionType = ConnectionType.connectionTypeNoInternet;
    				}
    			}
    		else
    			{
				// With no active network at all, the user state becomes NoInternet, using the same
				// connection-lost texts as the Disconnected case.
				String sError = NetworkErrorMessages.getMessage(NetworkErrorMessages.connectionLostError, m_oContext);
				String sCaption = NetworkErrorMessages.getCaption(NetworkErrorMessages.connectionLostError, m_oContext);
				MobileApplication.instance.userAccount.setUserState(IUserAccount.UserState.NoInternet, sCaption, sError);

				m_eInternetConnectionType = ConnectionType.connectionTypeNoInternet;
    			}
    		 
    		Log2.info("CONNECTION", "[AppConnectivityControl::GetInternetConnectionType()] m_eInternetConnectionType = " + m_eInternetConnectionType);
    		}
		
        return m_eInternetConnectionType;
    	}

    /*
     * Detect change of access type for internet
     */
    private class NetworkChangeReceiver extends BroadcastReceiver 
	    {
		/**
		 * Runs entirely under the lock. The state and type in the broadcast's own network info
		 * drive the decision, and the active network from ConnectivityManager decides whether the
		 * broadcast can be ignored. A missing extras bundle or any other failure is caught and
		 * logged, and finally releases the lock, including on the early return.
		 */
		@Override	
		public void onReceive(Context context, Intent intent) 
			{
		    CLock.getInstance().myLock();
		    TraceLock.enter();
		    
		    try
				{
				Bundle extras = intent.getExtras();

				// Broadcasts without network info, such as a plain Wi-Fi on/off change, are only
				// logged and leave m_iCurrentNetworkType unchanged.
				if (extras.containsKey(ConnectivityManager.EXTRA_NETWORK_INFO)) 
					{
					NetworkInfo networkInfo = (NetworkInfo) extras.get(ConnectivityManager.EXTRA_NETWORK_INFO);
					NetworkInfo.State state = networkInfo.getState();
					String typeName = networkInfo.getTypeName();
					String subTypeName = networkInfo.getSubtypeName();
					int type = networkInfo.getType();
					
					Log2.info("CONNECTION", "[AppConnectivityControl::onReceive()] type: " + typeName + "(" + subTypeName + "), Network state: " + state);
					
					AppLogger.log(LogCategory.Connectivity, "monitor -> type: " + typeName + "(" + subTypeName + "), Network state: " + state);
					
					/*
					 * get detailed network info
					 */
			        ConnectivityManager connectivityMgr = (ConnectivityManager)m_oContext.getSystemService(Context.CONNECTIVITY_SERVICE);
					NetworkInfo netInfo = connectivityMgr.getActiveNetworkInfo();
				
					if (netInfo != null)
						{
						NetworkInfo.State stateAvailable = netInfo.getState();

						String sActiveType = netInfo.getTypeName();
						String sActiveSubType = netInfo.getSubtypeName();
							
						Log2.info("CONNECTION", "[AppConnectivityControl::onReceive()] active type: " + sActiveType + "(" + sActiveSubType + "), Network state: " + stateAvailable + ", current type: " + m_iCurrentNetworkType + ", monitor type: " + type);
						
						/*
						 * if the active network is connected or connecting, nothing needs to be done
						 * unless this broadcast tells of a connected network, which may need a reconnect
						 */
						if (netInfo.isConnectedOrConnecting() == true && state != NetworkInfo.State.CONNECTED)
							{
							// For example, when Wi-Fi drops while mobile data stays active, the
							// Wi-Fi broadcast says DISCONNECTED but the active mobile network is
							// connected, so nothing is reported closed. m_iCurrentNetworkType is
							// not updated on this return.
							AppLogger.log(LogCategory.Connectivity, "[AppConnectivityControl::onReceive()] DO NOTHING -> active type: " + sActiveType + "(" + sActiveSubType + "), Network state: " + stateAvailable + ", current type: " + m_iCurrentNetworkType + ", monitor type: " + type);
							return;
							}
						}
					
					if (state == NetworkInfo.State.DISCONNECTED) 
						{
						// A connection held by call rescue is reported closed on its own and the
						// rest of the map is left alone; only when none is held are all TCP and
						// SSL connections reported closed.
						if (m_iSystemReferenceSslException >= 0)
							{
							Log2.info("CONNECTION", "[AppConnectivityControl::onReceive()] - DISCONNECTED - m_iSystemReferenceSslException: " + m_iSystemReferenceSslException);
							
							Connections.getInstance().ConnectionResultTcpSslConnectionClosed(m_iSystemReferenceSslException, 0, "");
							m_oConnectionsByReference.remove(m_iSystemReferenceSslException);
							m_iSystemReferenceSslException = -1;
							}
						else
							{
							int mapSize = 0;
							
							try
								{
								mapSize = m_oConnectionsByReference.size();
								
								if (mapSize > 0)
									{
									// Entries are removed through the iterator so the loop can go
									// on over the remaining keys. Only the report to Connections
									// is made here; the sockets themselves are not closed. UDP
									// entries stay in the map.
									for (Iterator<Integer> iterator = m_oConnectionsByReference.keySet().iterator(); iterator.hasNext();)
										{
										int iClientReference = iterator.next();
										ProtocolType eProtocolType = m_oConnectionsByReference.get(iClientReference);

										switch (eProtocolType)
											{
											case eTcp:
												{
												Log2.info("CONNECTION", "[AppConnectivityControl::onReceive()] - DISCONNECTED - iClientReference: " + iClientReference);
												
												Connections.getInstance().ConnectionResultTcpSslConnectionClosed(iClientReference, 0, "");
												iterator.remove();
												break;
												}

											case eUdp:
												{
												break;
												}
												
											case eSsl:
												{
												Log2.info("CONNECTION", "[AppConnectivityControl::onReceive()] - DISCONNECTED - iClientReference: " + iClientReference);
												
												Connections.getInstance().ConnectionResultTcpSslConnectionClosed(iClientReference, 0, "");
												iterator.remove();
												break;
												}

											default:
												{
												break;
												}
											}			    	    		
										}
									}
								}
							catch (Exception ex)
								{
								// An exception part way through leaves the entries not yet reached
								// in the map; mapSize is the count from before the loop.
								Log2.warning("CONNECTION", "[AppConnectivityControl::onReceive()] - TRY TO CLOSE CONNECTION - mapSize: " + mapSize + ", exception: " + ex.getMessage());
								}
							}
						}
					else if (state == NetworkInfo.State.CONNECTED && type != m_iCurrentNetworkType)
						{
						Log2.info("CONNECTION", "[AppConnectivityControl::onReceive()] connection type: " + MobileApplication.instance.userAccount.getConnectionType() + ", networkstate: " + state + ", type: " + type + ", userstate: " + m_oUserNotifier.getUserState());
						
						// A reconnect is forced only when the account's connection type is VTP and
						// the notifier reports NoInternet. For example, switching from mobile
						// (type 0) to Wi-Fi (type 1) while already online only updates the stored
						// type.
						if (MobileApplication.instance.userAccount.getConnectionType() == IUserAccount.ConnectionType.VTP && m_oUserNotifier.getUserState() == IUserAccount.UserState.NoInternet)
							{
							Log2.info("CONNECTION", "[AppConnectivityControl::onReceive()] CONNECTION AVAILABLE FORCE RECONNECT");
							Connections.getInstance().ReconnectRequest();
							}
						}
					else
						{
						Log2.info("CONNECTION", "[AppConnectivityControl::onReceive()] -- NO RECONNECT NEEDED?? --");
						}

					// Recorded for every broadcast that carries network info and was not ignored
					// above, so the next CONNECTED broadcast is compared with it.
					m_iCurrentNetworkType = type;
					}
				else
					{
					Log2.info("CONNECTION", "[AppConnectivityControl::onReceive()] -- NO NETWORK INFO AVAILABLE?? --");
					}
				}
				catch (Exception ex)
		        {
				Log2.warning("CONNECTION", "[AppConnectivityControl::ConnectionMonitor::onReceive] Exception: " + ex.getMessage());
		        }
				finally
				{
				TraceLock.leave();
				CLock.getInstance().myUnlock();
				}
			}
	    }
	
	/**
	 * Stores the raw GSM value under the lock; SignalStrengthListener calls it while it already
	 * holds the lock.
	 */
	private void setSignalStrength(int iGSMSignalStrength)
		{
	    CLock.getInstance().myLock();
	    TraceLock.enter();
	    
	    try
	    	{
			AppLogger.log(LogCategory.Connectivity, String.format(Locale.US, "signal strength: %d", iGSMSignalStrength));
			
			m_iSignalStrength = iGSMSignalStrength;
			TraceLock.trace(this, "m_iNativeSignalStrength: %d", m_iSignalStrength);
	    	}
	    finally
			{
			TraceLock.leave();
			CLock.getInstance().myUnlock();
			}
		}
	
	/**
	 * Returns the stored raw GSM value, not the dBm figure.
	 */
	public int getSignalStrength() {
		return m_iSignalStrength;
	}
	
	private class SignalStrengthListener extends PhoneStateListener 
		{
		@Override
		@SuppressLint("NewApi")
		public void onSignalStrengthsChanged(SignalStrength  signalStrength) 
			{
		    CLock.getInstance().myLock();
		    TraceLock.enter();

		    try
				{
				 super.onSignalStrengthsChanged(signalStrength);
	
				 // The dBm value is used only for tracing and the state register. Values 0 to 31
				 // give 2 × value − 113, so 0 gives −113 dBm, 10 gives −93 and 31 gives −51; 99 or
				 // any other value gives 0.
				 int iDbMRange;
				 int iGsmSignalStrengthValue = signalStrength.getGsmSignalStrength();

				 if (iGsmSignalStrengthValue >=0 && iGsmSignalStrengthValue <= 31)
					{
					iDbMRange = ((2 * iGsmSignalStrengthValue) - 113);
					}
				 else
				 	{
					iDbMRange = 0;
				 	}
				 
				 // The type and subtype come from the active network and are shown as empty when
				 // there is none.
				 ConnectivityManager connectivityManager = (ConnectivityManager) m_oContext.getSystemService(Context.CONNECTIVITY_SERVICE);
				 NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();				 
				 TraceLock.trace(this, "GSM Signal --> GSM(0-31,99){%d}{%ddBm} GSMBER(0-7,99){%d} Network type{%s} subtype{%s}", 
						 		signalStrength.getGsmSignalStrength(),
						 		iDbMRange,
								signalStrength.getGsmBitErrorRate(),
								networkInfo == null ? "" : networkInfo.getTypeName(),
								networkInfo == null ? "" : networkInfo.getSubtypeName()
								);
	
				 // The state register is filled only while the overview is enabled.
				 if (MobileApplication.instance.isOverviewEnabled() == true)
				 	{
				 	StateRegister.instance.Set("GSM", "Strength",  	 			   signalStrength.getGsmSignalStrength());
				 	StateRegister.instance.Set("GSM", "dBm", 	 	 			   iDbMRange);
				 	StateRegister.instance.Set("GSM", "BitErrorRate",  			   signalStrength.getGsmBitErrorRate());

				 	StateRegister.instance.Set("GSM", "NetworkType",  (networkInfo != null && networkInfo.getTypeName() != null) ? networkInfo.getTypeName() : ""); 
				 	StateRegister.instance.Set("GSM", "SubType",  	   (networkInfo != null && networkInfo.getSubtypeName() != null) ? networkInfo.getSubtypeName() : "");
				 	}  

				 //Store the signal strength of the phone for later use
				 setSignalStrength(signalStrength.getGsmSignalStrength());	
				}
				finally
				{
				TraceLock.leave();
				CLock.getInstance().myUnlock();
				}
			}
	
		}

	private class DataStateListener extends PhoneStateListener
	    {
		/**
		 * Logs the generation name and data state before taking the lock, then stores the new
		 * cellular type as a decimal string; the data state itself is not kept.
		 */
		@Override
		public void onDataConnectionStateChanged(int state, int networkType)
			{
			AppLogger.log(LogCategory.Connectivity, "mob conn type: " + toGenerationName(networkType) + " (" + networkType + ") , state: " + toDataStateName(state));
			
		    CLock.getInstance().myLock();
		    TraceLock.enter();

		    try
				{				 
				super.onDataConnectionStateChanged(state, networkType);

				//Store the type of access the device currently has internet connection through 
				String sNativeCellularNetworkType = Integer.toString(networkType);
				TraceLock.trace(this, "Changed => Native Network Type: %s", sNativeCellularNetworkType);				
				setNativeCellularType(sNativeCellularNetworkType);
				}
				finally
				{
				TraceLock.leave();
				CLock.getInstance().myUnlock();
				}
			}
		
		/**
		 * Groups platform network types into generations for the log; for example HSPAP gives 3G
		 * and LTE gives 4G, and any type not listed, including the unknown type, gives Unknown.
		 */
		private String toGenerationName(int networkType) 
			{
			String resString;

			switch (networkType)
				{
				case TelephonyManager.NETWORK_TYPE_GPRS:
				case TelephonyManager.NETWORK_TYPE_EDGE:
				case TelephonyManager.NETWORK_TYPE_CDMA:
				case TelephonyManager.NETWORK_TYPE_1xRTT:
				case TelephonyManager.NETWORK_TYPE_IDEN:
					{
					resString = "2G";
					break;
					}
				case TelephonyManager.NETWORK_TYPE_UMTS:
				case TelephonyManager.NETWORK_TYPE_EVDO_0:
				case TelephonyManager.NETWORK_TYPE_EVDO_A:
				case TelephonyManager.NETWORK_TYPE_HSDPA:
				case TelephonyManager.NETWORK_TYPE_HSUPA:
				case TelephonyManager.NETWORK_TYPE_HSPA:
				case TelephonyManager.NETWORK_TYPE_EVDO_B:
				case TelephonyManager.NETWORK_TYPE_EHRPD:
				case TelephonyManager.NETWORK_TYPE_HSPAP:
					{
					resString = "3G";
					break;
					}
				case TelephonyManager.NETWORK_TYPE_LTE:
					{
					resString = "4G";
					break;
					}
				default:
					{
					resString = "Unknown";
					break;
					}
				}
				
			return resString;
			}
		
		/**
		 * Names the four TelephonyManager data states for the log; any other value gives
		 * DATA_UNKNOWN.
		 */
		private String toDataStateName(int state) 
			{
			String resString;
			
			switch (state)
				{
				case TelephonyManager.DATA_CONNECTED:
					{
					resString = "DATA_CONNECTED";
					break;
					}
				case TelephonyManager.DATA_CONNECTING:
					{
					resString = "DATA_CONNECTING";
					break;
					}
				case TelephonyManager.DATA_DISCONNECTED:
					{
					resString = "DATA_DISCONNECTED";
					break;
					}
				case TelephonyManager.DATA_SUSPENDED:
					{
					resString = "DATA_SUSPENDED";
					break;
					}
			    default:
					{
			    	resString = "DATA_UNKNOWN";
					break;
					}
				}
			
			return resString;
			}
		

		}
	
	/**
	 * Kind of socket behind a tracked reference; it selects the socket manager used for sends,
	 * cancels, aborts and closes.
	 */
	enum ProtocolType
    	{
		eTcp,
		eUdp,
		eSsl
    	};
    	
	/**
	 * Closes and forgets the connection for a reference, without taking CLock; a reference not in
	 * the map does nothing.
	 */
	@Override
	public void IConnectionsCancelConnection(int iSystemReference)
    	{
	    TraceLock.enter();
	    
	    try
	    	{
	    	TraceLock.trace(this, "IConnectionsCancelConnection - iSystemReference=%d", iSystemReference);
		  
    		ProtocolType eProtocolType = m_oConnectionsByReference.get(iSystemReference);
    		
    		AppLogger.log(LogCategory.VCCB, "IConnectionsCancelConnection > " + eProtocolType + ", ref:" + iSystemReference);
    		
    		if (eProtocolType != null)
	    		{
        		switch (eProtocolType)
        			{
    				case eTcp:
    					{
    					TcpSocketManager.getInstance().close(iSystemReference);
    					
    					m_oConnectionsByReference.remove(iSystemReference);
    					break;
    					}

    				case eUdp:
    					{
    					// A UDP socket is closed unless call rescue is enabled and a call is
    					// active. With rescue on during a call, the socket and its map entry stay;
    					// with rescue off, the socket is closed even in the middle of a call.
    					if (!m_bCallRescueEnabled || (m_bCallRescueEnabled && BaseActivity.isCallActive()==false))
    					    {
        					Log2.warning("Connectivity", "[AppConnectivityControl::IConnectionsCancelConnection] > UDP SOCKET WILL BE CLOSED??? -> m_bCallRescueEnabled: " + m_bCallRescueEnabled + ", Call Active: " + BaseActivity.isCallActive());

        					UdpSocketManager.getInstance().close(iSystemReference);
        					m_oConnectionsByReference.remove(iSystemReference);
    					    }
    					break;
    					}

    				case eSsl:
    					{
    					SslSocketManager.getInstance().close(iSystemReference);
    					m_oConnectionsByReference.remove(iSystemReference);
    					break;
    					}
    				
    				// Never reached for the three known protocols; it would only drop the entry.
    				default:
    			    	{
    	    			m_oConnectionsByReference.remove(iSystemReference);
    	    			break;
    			    	}
    				}
	    		}
	    	}
	    finally
	    	{
	    	TraceLock.leave();
	    	}
    	}

	/**
	 * Starts an asynchronous lookup with this object as the listener and always returns true; the
	 * answer comes later through onDnsSuccess or onDnsError with the same reference.
	 */
	@Override
    public boolean IConnectionsDnsQuery(int iSystemReference, String sTargetName)
    	{
	    TraceLock.enter();
	    
	    try
	    	{
	    	TraceLock.trace(this, "IConnectionsDnsQuery - iSystemReference=%d, sTargetName=%s", iSystemReference, sTargetName);
	    	
			AppLogger.log(LogCategory.VCCB, "IConnectionsDnsQuery > ref:" + iSystemReference);
			
			DnsResolver.getInstance().query(iSystemReference, sTargetName, this);
	    	}
	    finally
	    	{
	    	TraceLock.leave();
	    	}

		return true;
    	}

	/**
	 * Cancels the pending lookup in the resolver; DNS queries have no entry in the connection map.
	 */
	@Override
	public void IConnectionsCancelDnsQuery(int iSystemReference)
		{
	    TraceLock.enter();
	    
	    try
	    	{
	    	TraceLock.trace(this, "IConnectionsCancelDnsQuery - iSystemReference=%d", iSystemReference);
			
			AppLogger.log(LogCategory.VCCB, "IConnectionsCancelDnsQuery > ref:" + iSystemReference);
			
			DnsResolver.getInstance().cancel(iSystemReference);
	    	}
	    finally
	    	{
	    	TraceLock.leave();
	    	}
		}

	/**
	 * Passes the failure to Connections with the reference and host name unchanged.
	 */
	@Override
	public void onDnsError(int iSystemReference, String sHostName, String sError)
		{
	    TraceLock.enter();
	    
	    try
	    	{
			TraceLock.trace(this, "IDnsError - iSystemReference=%d, sHostName=%s sError=%s", iSystemReference, sHostName, sError);
			
			AppLogger.log(LogCategory.Connectivity, "IDnsError ->  ref:" + iSystemReference + ", sError: " + sError);
			
			Connections.getInstance().DnsQueryResultError(iSystemReference, sHostName, sError);
	    	}
	    finally
	    	{
	    	TraceLock.leave();
	    	}
		}

	/**
	 * Passes the resolved address to Connections with the reference and host name unchanged.
	 */
	@Override
	public void onDnsSuccess(int iSystemReference, String sHostName, String sIpAddress)
		{
	    TraceLock.enter();
	    
	    try
	    	{
			TraceLock.trace(this, "IDnsSucces - iSystemReference=%d, sHostName=%s, sIpAddress=%s", iSystemReference, sHostName, sIpAddress);
			
			AppLogger.log(LogCategory.Connectivity, "IDnsSucces ( ref:" + iSystemReference + ")");
			
			Connections.getInstance().DnsQueryResultOk(iSystemReference, sHostName, sIpAddress);
	    	}
	    finally
	    	{
	    	TraceLock.leave();
	    	}
		}

	/**
	 * Routes the data by the reference's protocol, without tracing or locking. The whole array is
	 * handed to the manager and iDataLength is not used, so the array must hold exactly the bytes
	 * to send; data for a reference not in the map is dropped without notice.
	 */
	@Override
	public void IConnectionsSendData(int iSystemReference, final byte[] bySendData, int iDataLength)
		{
		ProtocolType eProtocolType = m_oConnectionsByReference.get(iSystemReference);

    	if (eProtocolType != null)
    		{
    	    switch (eProtocolType)
    	        {
    	        case eTcp:
    	            {
                	TcpSocketManager.getInstance().send(iSystemReference, bySendData);
    	            break;
    	            }

				case eUdp:
					{
					UdpSocketManager.getInstance().send(iSystemReference, bySendData);
					break;
					}

				case eSsl:
					{
					SslSocketManager.getInstance().send(iSystemReference, bySendData);
					break;
					}

    	        default:
    	            {
    	            break;
    	            }
    	        }
    		}
		}

	/**
	 * Clears any call-rescue hold, records the reference as the last one and puts it in the map
	 * before connecting, so the entry exists by the time any callback for it arrives. Always
	 * returns true; the outcome comes through onSslConnected, onSslError or onSslClosed.
	 */
	@Override
	public boolean IConnectionsStartSslConnection (int iSystemReference, String sTargetAddress, int  iPortNr, String sSSlServiceName)
		{
	    TraceLock.enter();
	    
	    try
	    	{
	    	this.m_iSystemReferenceSslException = -1;
	    	m_iLastReference = iSystemReference;
	    	
			TraceLock.trace(this, "IConnectionsStartSslConnection - iSystemReference=%d, sTargetAddress=%s, iPortNr=%d, sSSlServiceName=%s", iSystemReference, sTargetAddress, iPortNr, sSSlServiceName);
	    	
			AppLogger.log(LogCategory.VCCB, String.format(Locale.US, "IConnectionsStartSslConnection ref: %d", iSystemReference ));
			
			m_oConnectionsByReference.put(iSystemReference, ProtocolType.eSsl);
			
			// With the fallback on, the target and port are replaced by a fixed host on port 1,
			// and the service name is passed on unchanged.
			if (m_bUseFallbackHost)
				{
				SslSocketManager.getInstance().connect(iSystemReference, "microsoft.com", 1, sSSlServiceName, this);
				}
			else
				{
				SslSocketManager.getInstance().connect(iSystemReference, sTargetAddress, iPortNr, sSSlServiceName, this);
				}
	    	}
	    finally
	    	{
	    	TraceLock.leave();
	    	}
    	
        return true;
		}

	/**
	 * Switching the fallback on aborts the last started TCP or SSL connection and removes it from
	 * the map, with no report to Connections here; a UDP reference, or one already removed, is
	 * left alone. Switching it off only clears the flag.
	 */
	public void setUseFallbackHost(boolean bValue)
		{
		if (bValue == true)
			{
			ProtocolType eProtocolType = m_oConnectionsByReference.get(m_iLastReference);

	    	if (eProtocolType != null)
	    		{
	    	    switch (eProtocolType)
	    	        {
	    	        case eTcp:
	    	            {
	    	            TcpSocketManager.getInstance().abort(m_iLastReference);
						
						m_oConnectionsByReference.remove(m_iLastReference);
	    	            break;
	    	            }

					case eSsl:
						{
						SslSocketManager.getInstance().abort(m_iLastReference);
						m_oConnectionsByReference.remove(m_iLastReference);
						break;
						}
					default:
						{
						break;
						}
					}
	    	    } 
			}
		
		m_bUseFallbackHost = bValue;
		}
	
	/**
	 * Follows the same pattern as the SSL start: it records the last reference, adds the map entry
	 * and connects to the target or, with the fallback on, to a fixed host on port 1. It does not
	 * clear the SSL rescue hold and always returns true.
	 */
	@Override
	public boolean IConnectionsStartTcpConnection (int iSystemReference, String sTargetAddress, int  iPortNr)
		{
	    TraceLock.enter();
	    
	    try
	    	{
			TraceLock.trace(this, "IConnectionsStartTcpConnection - iSystemReference=%d, sTargetAddress=%s, iPortNr=%d", iSystemReference, sTargetAddress, iPortNr);
			
			AppLogger.log(LogCategory.VCCB, String.format(Locale.US, "IConnectionsStartTcpConnection ref:%d", iSystemReference));
	    	
	    	m_iLastReference = iSystemReference;
			m_oConnectionsByReference.put(iSystemReference, ProtocolType.eTcp);
			
			if (m_bUseFallbackHost)
				{
        		TcpSocketManager.getInstance().connect(iSystemReference, "google.com", 1, this);
				}
			else
				{
        		TcpSocketManager.getInstance().connect(iSystemReference, sTargetAddress, iPortNr, this);
				}
	    	}
	    finally
	    	{
	    	TraceLock.leave();
	    	}
    	
        return true;
		}

	/**
	 * UDP starts are tracked in the map, but they do not change m_iLastReference and they ignore
	 * the fallback host.
	 */
	@Override
	public boolean IConnectionsStartUdpConnection (int iSystemReference, String sTargetAddress, int  iPortNr)
		{
	    TraceLock.enter();
	    
	    try
	    	{
			TraceLock.trace(this, "IConnectionsStartUdpConnection - iSystemReference=%d, sTargetAddress=%s, iPortNr=%d", iSystemReference, sTargetAddress, iPortNr);
			
			AppLogger.log(LogCategory.VCCB, "IConnectionsStartUdpConnection, ref:" + iSystemReference);
	   		 
			m_oConnectionsByReference.put(iSystemReference, ProtocolType.eUdp);
			
			UdpSocketManager.getInstance().connect(iSystemReference, sTargetAddress, iPortNr, this);
	    	}
	    finally
	    	{
	    	TraceLock.leave();
	    	}

        return true;
		}

	/**
	 * Forgets the reference and reports the close to Connections with code 0 and empty text. It
	 * then counts one closed-TCP analytics event on the current activity or, when there is none,
	 * on the fallback activity; with neither, no event is sent.
	 */
	@Override
	public void onTcpClosed(int iSystemReference)
		{
	    TraceLock.enter();
	    
	    try
	    	{
			TraceLock.trace(this, "IAsyncTcpConnectionClosed - iSystemReference=%d", iSystemReference);
	
			AppLogger.log(LogCategory.Connectivity, String.format(Locale.US, "IAsyncTcpConnectionClosed ref: %d", iSystemReference));
			
			m_oConnectionsByReference.remove(iSystemReference);
			
			Connections.getInstance().ConnectionResultTcpSslConnectionClosed(iSystemReference, 0, "");
			
			BaseActivity oActivity = null;
			 
			if (BaseActivity.c_oCurrentActivity != null)
				{
				oActivity = BaseActivity.c_oCurrentActivity;
				}
			else
				{
				if (BaseActivity.c_oFallbackActivity != null)
					{
					oActivity = BaseActivity.c_oFallbackActivity;
					}
				}
			
			if (oActivity != null)
				{
				oActivity.getAnalytics().trackEvent(oActivity.getResources().getString(R.string.AnalyticsCategories_ActiveCall), oActivity.getResources().getString(R.string.AnalyticsEventAction_ConnectionClosedTCP), oActivity.getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 1);
				}
	    	}
	    finally
	    	{
	    	TraceLock.leave();
	    	}
		}

	/**
	 * Reports the TCP connection as connected; the map entry already exists from the start call.
	 */
	@Override
	public void onTcpConnected(int iSystemReference)
		{
	    TraceLock.enter();
	    
	    try
	    	{
			TraceLock.trace(this, "IAsyncTcpConnectionConnected - iSystemReference=%d", iSystemReference);
			
			AppLogger.log(LogCategory.Connectivity, String.format(Locale.US, "IAsyncTcpConnectionConnected ref: %d", iSystemReference));
	
			Connections.getInstance().ConnectionResultTcpSslConnectionConnected(iSystemReference);
	    	}
	    finally
	    	{
	    	TraceLock.leave();
	    	}
		}

	/**
	 * Passes received data on unchanged, with no trace and no lock.
	 */
	@Override
	public void onTcpData(int iSystemReference, final byte[] byData, int iDataLength)
		{
		Connections.getInstance().ConnectionResultTcpSslConnectionData(iSystemReference, byData, iDataLength);
		}

	/**
	 * Forgets the reference and reports an error with both numeric codes set to 0 and the
	 * manager's text.
	 */
	@Override
	public void onTcpError(int iSystemReference, String sError)
		{
	    TraceLock.enter();
	    
	    try
	    	{
			TraceLock.trace(this, "IAsyncTcpConnectionError - iSystemReference=%d, sError=%s", iSystemReference, sError);
	   		 
			AppLogger.log(LogCategory.Connectivity, String.format(Locale.US, "IAsyncTcpConnectionError ref:%d", iSystemReference));
	
			m_oConnectionsByReference.remove(iSystemReference);
	
			Connections.getInstance().ConnectionResultTcpSslConnectionError(iSystemReference, 0,0, sError.toString());
	    	}
	    finally
	    	{
	    	TraceLock.leave();
	    	}
		}

	/**
	 * Forgets the reference and counts the analytics event, but unlike TCP and SSL it sends no
	 * close report to Connections.
	 */
	@Override
	public void onUdpClosed(int iSystemReference)
		{
	    TraceLock.enter();
	    
	    try
	    	{
			TraceLock.trace(this, "IAsyncUdpConnectionClosed - iSystemReference=%d", iSystemReference);

			AppLogger.log(LogCategory.Connectivity, "IAsyncUdpConnectionClosed ref:" + iSystemReference);
			
			m_oConnectionsByReference.remove(iSystemReference);
			
			BaseActivity oActivity = null;
			
			if (BaseActivity.c_oCurrentActivity != null)
				{
				oActivity = BaseActivity.c_oCurrentActivity;
				}
			else
				{
				if (BaseActivity.c_oFallbackActivity != null)
					{
					oActivity = BaseActivity.c_oFallbackActivity;
					}
				}

			if (oActivity != null)
				{
				oActivity.getAnalytics().trackEvent(oActivity.getResources().getString(R.string.AnalyticsCategories_ActiveCall), oActivity.getResources().getString(R.string.AnalyticsEventAction_ConnectionClosedUDP), oActivity.getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 1);
				}
	    	}
	    finally
	    	{
	    	TraceLock.leave();
	    	}
		}

	/**
	 * Only traced and logged; Connections gets no connected report for UDP.
	 */
	@Override
	public void onUdpConnected(int iSystemReference)
		{
	    TraceLock.enter();
	    
	    try
	    	{
			TraceLock.trace(this, "IAsyncUdpConnectionConnected - iSystemReference=%d", iSystemReference);
			
			AppLogger.log(LogCategory.Connectivity, "IAsyncUdpConnectionConnected ref:" + iSystemReference);
	    	}
	    finally
	    	{
	    	TraceLock.leave();
	    	}
		}

	/**
	 * Turns the dropping of incoming UDP data in onUdpData on or off; sends are not affected.
	 */
	@Override
	public void setUdpReceiveDisabled(boolean value)
		{
		m_bUdpReceiveDisabled = value;
		}
	
	@Override
	public void onUdpData(int iSystemReference, final byte[] byData, int iDataLength)
		{
		if (m_bUdpReceiveDisabled == false)
			{
			Connections.getInstance().ConnectionResultUdpConnectionData(iSystemReference, byData, iDataLength);
			}
		}

	/**
	 * Only traced and logged; the map entry stays and Connections is not told.
	 */
	@Override
	public void onUdpError(int iSystemReference, String sError)
		{
	    TraceLock.enter();
	    
	    try
	    	{
			TraceLock.trace(this, "IAsyncUdpConnectionError - iSystemReference=%d, sError=%s", iSystemReference, sError);
	
			AppLogger.log(LogCategory.Connectivity, "IAsyncUdpConnectionError ref:" + iSystemReference + "error: " + sError);
	    	}
	    finally
	    	{
	    	TraceLock.leave();
	    	}
		}

	/**
	 * The close is held back only when all three conditions hold: call rescue enabled, a call
	 * active and the manager's flag true. For example, with rescue enabled and a call active but
	 * the flag false, the connection is removed and reported closed at once. With all three true,
	 * the reference stays in the map and is stored as the held SSL connection, to be reported at
	 * the next DISCONNECTED broadcast or dropped when another SSL connection starts. The analytics
	 * event is counted in both cases.
	 */
	@Override
	public void onSslClosed(int iSystemReference, boolean bCallRescue)
		{
	    TraceLock.enter();
	    
	    try
	    	{
			TraceLock.trace(this, "IAsyncSslConnectionClosed - iSystemReference=%d", iSystemReference);
	
	        AppLogger.log(LogCategory.Connectivity, String.format(Locale.US, "IAsyncSslConnectionClosed ref:%d", iSystemReference));

	        bCallRescue = (m_bCallRescueEnabled && BaseActivity.isCallActive() && bCallRescue);
	        if (bCallRescue == false)
	            {
	            m_oConnectionsByReference.remove(iSystemReference);
	    		Connections.getInstance().ConnectionResultTcpSslConnectionClosed(iSystemReference, 0, "");

	    		m_iSystemReferenceSslException = -1;
	            }
	        else
	            {
	    		m_iSystemReferenceSslException = iSystemReference;
	            }
	        
			BaseActivity oActivity = null;
			
			if (BaseActivity.c_oCurrentActivity != null)
				{
				oActivity = BaseActivity.c_oCurrentActivity;
				}
			else
				{
				if (BaseActivity.c_oFallbackActivity != null)
					{
					oActivity = BaseActivity.c_oFallbackActivity;
					}
				}
			
			if (oActivity != null)
				{
				oActivity.getAnalytics().trackEvent(oActivity.getResources().getString(R.string.AnalyticsCategories_ActiveCall), oActivity.getResources().getString(R.string.AnalyticsEventAction_ConnectionClosedSSL), oActivity.getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 1);
				}
	    	}
	    finally
	    	{
	    	TraceLock.leave();
	    	}
		}

	/**
	 * Reports the SSL connection as connected to Connections.
	 */
	@Override
	public void onSslConnected(int iSystemReference)
		{
	    TraceLock.enter();
	    
	    try
	    	{
			TraceLock.trace(this, "IAsyncSslConnectionConnected - iSystemReference=%d", iSystemReference);
			
			AppLogger.log(LogCategory.Connectivity, String.format(Locale.US, "IAsyncSslConnectionConnected ref:%d", iSystemReference));
			
			Connections.getInstance().ConnectionResultTcpSslConnectionConnected(iSystemReference);
	    	}
	    finally
	    	{
	    	TraceLock.leave();
	    	}
		}

	/**
	 * SSL data goes to the same Connections entry point as TCP data.
	 */
	@Override
	public void onSslData(int iSystemReference, final byte[] byData, int iDataLength)
		{
		Connections.getInstance().ConnectionResultTcpSslConnectionData(iSystemReference, byData, iDataLength);
		}

	/**
	 * Decided the same way as onSslClosed, but an error that is not held back is reported to
	 * Connections as a close carrying the error text, not as an error result.
	 */
	@Override
	public void onSslError(int iSystemReference, String sError, boolean bCallRescue)
		{
	    TraceLock.enter();
	    
	    try
	    	{
			TraceLock.trace(this, "IAsyncSslConnectionError - iSystemReference=%d, sError=%s", iSystemReference, sError);
	
			AppLogger.log(LogCategory.Connectivity, String.format(Locale.US, "IAsyncSslConnectionError ref:%d", iSystemReference));

	        bCallRescue = (m_bCallRescueEnabled && BaseActivity.isCallActive() && bCallRescue);
	        if (bCallRescue == false)
	            {
	            m_oConnectionsByReference.remove(iSystemReference);
	            Connections.getInstance().ConnectionResultTcpSslConnectionClosed(iSystemReference, 0, sError.toString());
	            m_iSystemReferenceSslException = -1;
	            }
	        else
	            {
	    		m_iSystemReferenceSslException = iSystemReference;
	            }
	    	}
	    finally
	    	{
	    	TraceLock.leave();
	    	}
		}

	/**
	 * On Wi-Fi, takes a new Wi-Fi lock; on any other type, turns Wi-Fi off if it is on and
	 * remembers that it did. The type comes from getInternetConnectionType, which may also change
	 * the user state.
	 */
	@Override
	public void lockWifi()
		{
	    TraceLock.enter();
	    
	    try
	    	{
			WifiManager wifiManager = (WifiManager)m_oContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

	 
	    	if (getInternetConnectionType() == ConnectionType.connectionTypeWiFi)
					{
					m_oWifiLock = wifiManager.createWifiLock("wifilock");
					m_oWifiLock.acquire();
					} 
			else
	 			{
	    		TraceLock.print("Currently not connected through Wifi. Wifi is %s", wifiManager.isWifiEnabled() ? "enabled" : "disabled");
	    		if (wifiManager.isWifiEnabled() == true)
					{
					TraceLock.print("Disabling Wifi....");
	    			wifiManager.setWifiEnabled(false);
	    			m_bWifiDisabledByUs = true;
					}
	    		}
	    	}
	    finally
	    	{
	    	TraceLock.leave();
	    	}
		}

	/**
	 * Undoes lockWifi. It releases the lock if it is still held or, when no lock exists, turns
	 * Wi-Fi back on only if lockWifi turned it off. A single lockWifi call either takes a lock or
	 * switches Wi-Fi off, never both, so only one branch has work to do.
	 */
	@Override
	public void unlockWifi()
		{
	    TraceLock.enter();
	    
	    try
	    	{
			if (m_oWifiLock != null)
				{
				if (m_oWifiLock.isHeld() == true)
					{
					m_oWifiLock.release();
					}
	
				m_oWifiLock = null;
				}
			else
				{
				if (m_bWifiDisabledByUs == true)
					{
					TraceLock.print("Wifi was disabled by us. Enabling wifi...");
					WifiManager wifiManager = (WifiManager)m_oContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
					wifiManager.setWifiEnabled(true);
					m_bWifiDisabledByUs = false;
					}
				}
	    	}
	    finally
	    	{
	    	TraceLock.leave();
	    	}
		}

	/**
	 * Hands a GET to the web request manager and returns true when that call does not throw, or
	 * logs the throwable and returns false. The callback answers under the engine's reference
	 * captured here, not the request reference the manager passes, and it turns a null body into
	 * an empty array so Connections never receives null.
	 */
	@Override
	public boolean IConnectionsStartWebRequest(final int iSystemReference, final String sUrl)
		{
	    TraceLock.enter();
	    
	    try
	    	{
            try
                {			
 				WebRequestManager.getInstance().get(iSystemReference, sUrl, new WebRequestCallback()
					{
					@Override
					public void onResult(int iRequestReference, int iHttpErrorCode, byte[] byData, int iDataLength, String sBaseUrl)
						{
					    TraceLock.enter();
					    
					    try
					    	{
				            byData = (byData == null) ? new byte[0] : byData;

				            Connections.getInstance().ConnectionResultWebResponseData(iSystemReference , iHttpErrorCode, byData, iDataLength, sBaseUrl);
					    	}
		                catch (Throwable ex)
		                   	{
		                	// A failure while delivering the result is only printed, so
		                	// Connections gets no response for this reference.
		                	ex.printStackTrace();
		                    }
					    finally
					    	{
					    	TraceLock.leave();
					    	}					
						}
					}
	 			);
				
				return true;
                }
            catch (Throwable ex)
                {
                Log2.error("MobileVoip", "", ex);
                
                return false;
                }
	    	}
	    finally
	    	{
	    	TraceLock.leave();
	    	}
		}

	/**
	 * Works like the GET path but posts byData; the callback likewise turns a null body into an
	 * empty array and answers under the engine's reference.
	 */
	@Override
	public boolean IConnectionsStartWebRequestPost(final int iSystemReference, final String sUrl, final byte[] byData)
	    {
        TraceLock.enter();
        
        try
            {
            try
                {

                Log2.warning("WebRequest", getClass().getName() + ".IConnectionsStartWebRequest() > call Get() -> sUrl: " + sUrl + ", iSystemReference: " + iSystemReference);
                
                WebRequestManager.getInstance().post(iSystemReference, sUrl, byData, new WebRequestCallback()
                    {
                    @Override
                    public void onResult(int iRequestReference, int iHttpErrorCode, byte[] byData, int iDataLength, String sBaseUrl)
                        {
                        TraceLock.enter();
                        
                        try
                            {
                            byData = (byData == null) ? new byte[0] : byData;

                            Log2.warning("WebRequest", getClass().getName() + ".IWebRequestResult() > call ConnectionResultWebResponseData() -> baseUrl: " + sBaseUrl + ", iHttpErrorCode: " + iHttpErrorCode + ", iSystemReference: " + iSystemReference);
                            Connections.getInstance().ConnectionResultWebResponseData(iSystemReference, iHttpErrorCode, byData, iDataLength, sBaseUrl);
                            }
                        catch (Throwable ex)
                            {
                            ex.printStackTrace();
                            }
                        finally
                            {
                            TraceLock.leave();
                            }
                        }
                    });
                
                return true;
                }
            catch (Throwable ex)
                {
                Log2.error("MobileVoip", "", ex);
                return false;
                }
            }
        finally
            {
            TraceLock.leave();
            }
        }

    /**
     * Posts through the web request manager's domain-front path, passing the header flag, front
     * hosts, host URL and body unchanged. It returns and delivers results the same way as the
     * plain POST.
     */
    @Override
    public boolean IConnectionsStartWebRequestDomainFrontPost(final int iSystemReference, final boolean bAddFrontHeader, final List<String> oFrontHosts, final String sHostUrl, final byte[] byData)
        {
        TraceLock.enter();
        
        try
            {
            try
                {

                Log2.warning("WebRequestDomainFront", getClass().getName() + ".IConnectionsStartWebRequestDomainFront() > call Get() -> sHostUrl: " + sHostUrl + ", iSystemReference: " + iSystemReference);
                
                WebRequestManager.getInstance().postDomainFront(iSystemReference, bAddFrontHeader, oFrontHosts, sHostUrl, byData, new WebRequestCallback()
                    {
                    @Override
                    public void onResult(int iRequestReference, int iHttpErrorCode, byte[] byData, int iDataLength, String sBaseUrl)
                        {
                        TraceLock.enter();
                        
                        try
                            {
                            byData = (byData == null) ? new byte[0] : byData;

                            Log2.warning("WebRequestDomainFront", getClass().getName() + ".IWebRequestDomainFrontResult() > call ConnectionResultWebResponseData() -> baseUrl: " + sBaseUrl + ", iHttpErrorCode: " + iHttpErrorCode + ", iSystemReference: " + iSystemReference);
                            Connections.getInstance().ConnectionResultWebResponseData(iSystemReference, iHttpErrorCode, byData, iDataLength, sBaseUrl);
                            }
                        catch (Throwable ex)
                            {
                            ex.printStackTrace();
                            }
                        finally
                            {
                            TraceLock.leave();
                            }
                        }
                    });
                
                return true;
                }
            catch (Throwable ex)
                {
                Log2.error("MobileVoip", "", ex);
                return false;
                }
            }
        finally
            {
            TraceLock.leave();
            }
        }

	/**
	 * Cancels the pending web request for the reference in the manager.
	 */
	@Override
	public void IConnectionsCancelWebRequest(int iSystemReference)
		{
	    TraceLock.enter();
	    
	    try
	    	{
	 		WebRequestManager.getInstance().cancel(iSystemReference);
	    	}
	    finally
	    	{
	    	TraceLock.leave();
	    	}
		}

		/**
		 * Returns the SSID of the current Wi-Fi as NetworkInfoUtils reports it, with tracing only.
		 */
		@Override
		public String IConnectionsGetCurrentWifiSsid()
		{
	    TraceLock.enter();
	    
	    try
	    	{
			return NetworkInfoUtils.getWifiSsid(m_oContext);
	    	}
	    finally
	    	{
	    	TraceLock.leave();
	    	}
		}

		@Override
		public String IConnectionsGetCurrentWifiBssid()
		{
	    TraceLock.enter();
	    
	    try
	    	{
			return NetworkInfoUtils.getWifiBssid(m_oContext);
	    	}
	    finally
	    	{
	    	TraceLock.leave();
	    	}
		}

		/**
		 * Answers from the active network only and is true when that network is connected or
		 * connecting. Unlike getInternetConnectionType, it changes no user state and stores
		 * nothing; the DISCONNECTED default and the no-internet text appear only in the log.
		 */
		@Override
		public boolean IConnectionsIsDataConnectionAvailable()
		{
		boolean bIsOnline = false;
	    TraceLock.enter();
	    
	    try
	    	{
			ConnectivityManager connectivityManager = (ConnectivityManager) m_oContext.getSystemService(Context.CONNECTIVITY_SERVICE);

			NetworkInfo.State eState = NetworkInfo.State.DISCONNECTED;
			String sConnType = "-- NO INTERNET --";
			
			if (connectivityManager != null)
	    		{
				NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
	
				if (activeNetwork != null)
					{
					eState = activeNetwork.getState();
					
					sConnType = activeNetwork.getTypeName();
					
					if (activeNetwork.isConnectedOrConnecting() == true)
						{
						bIsOnline = true;
						}
					}
				else
					{
					Log2.info("CONNECTION", "[IConnectionsIsDataConnectionAvailable()] ActiveNetworkInfo is NOT available");
					}
	    		}
			else
				{
				Log2.info("CONNECTION", "[IConnectionsIsDataConnectionAvailable()] ConnectivityManager is NOT available");
				}
			
			Log2.info("CONNECTION", "[IConnectionsIsDataConnectionAvailable()] online: " + bIsOnline + ", connectionType: " + sConnType + ", state: " + eState);
	    	}
	    finally
	    	{
	    	TraceLock.leave();
	    	}
		
		return bIsOnline;
		}

	/**
	 * Returns the numeric value of a freshly computed connection type, so each call can also
	 * update the user state.
	 */
	@Override
	public int IConnectionsGetCurrentInternetConnectionType() {
	    TraceLock.enter();
	    
	    try
	    	{
	        return getInternetConnectionType().getValue();
	    	}
	    finally
	    	{
	    	TraceLock.leave();
	    	}
	}

	/**
	 * The country, operator and roaming queries each pass the stored context to NetworkInfoUtils
	 * and add only tracing.
	 */
	@Override
	public String IConnectionsGetCurrentNetworkCountryIso() {
	    TraceLock.enter();
	    
	    try
	    	{
	        return NetworkInfoUtils.getNetworkCountryIso(m_oContext);
	    	}
	    finally
	    	{
	    	TraceLock.leave();
	    	}
	}

	@Override
	public String IConnectionsGetCurrentNetworkCountryOperator() {
	    TraceLock.enter();
	    
	    try
	    	{
	        return NetworkInfoUtils.getNetworkOperator(m_oContext);
	    	}
	    finally
	    	{
	    	TraceLock.leave();
	    	}
	}

	@Override
	public String IConnectionsGetCurrentSimCountryIso() {
	    TraceLock.enter();
	    
	    try
	    	{
	        return NetworkInfoUtils.getSimCountryIso(m_oContext);
	    	}
	    finally
	    	{
	    	TraceLock.leave();
	    	}
	}

	@Override
	public String IConnectionsGetCurrentSimCountryOperator() {
	    TraceLock.enter();
	    
	    try
	    	{
	        return NetworkInfoUtils.getSimOperator(m_oContext);
	    	}
	    finally
	    	{
	    	TraceLock.leave();
	    	}
	}

	@Override
	public boolean IConnectionsIsRoaming() {
	    TraceLock.enter();
	    
	    try
	    	{
	        return NetworkInfoUtils.isRoaming(m_oContext);
	    	}
	    finally
	    	{
	    	TraceLock.leave();
	    	}
	}

	/**
	 * Returns the stored decimal string, which is null before Start.
	 */
	@Override
	public String IConnectionsGetCurrentNativeCellularNetworkType() {
	    TraceLock.enter();
	    
	    try
	    	{
	        return getNativeCellularType();
	    	}
	    finally
	    	{
	    	TraceLock.leave();
	    	}
	}

	/**
	 * Returns the DNS server addresses exactly as the resolver formats them.
	 */
	@Override
	public String IConnectionsDnsSystemGetDnsServerIpAddresses() {
	    TraceLock.enter();
	    
	    try
	    	{
	        return DnsResolver.getInstance().getDnsServerIpAddresses();
	    	}
	    finally
	    	{
	    	TraceLock.leave();
	    	}
	}

	/**
	 * Returns the raw GSM value from the last signal callback, for example 99 when the platform
	 * reports it as unknown, or 0 before any callback.
	 */
	@Override
	public int IConnectionsGetSignalStrength() {
	    TraceLock.enter();
	    
	    try
	    	{
	        return getSignalStrength();
	    	}
	    finally
	    	{
	    	TraceLock.leave();
	    	}
	}

	/**
	 * Asks Connections for a fast reconnect only when a data connection is available and otherwise
	 * does nothing. The log line computes the connection type again, which can update the user
	 * state.
	 */
	@Override
	public void fastReconnect()
		{
	    TraceLock.enter();
	    
	    try
	    	{
			if (IConnectionsIsDataConnectionAvailable() == true)
				{
				AppLogger.log(LogCategory.Connectivity, "FastReconnect issued, type:" + getInternetConnectionType());
				
				Connections.getInstance().SetFastReconnect();
				}
	    	}
	    finally
	    	{
	    	TraceLock.leave();
	    	}
		}
	
	/**
	 * Sends one mail on its own thread by opening the platform chooser for a send intent, then
	 * reports the outcome to Connections at most once. m_oSync guards the cancel flag and the
	 * thread reference, which stop and notifyResult use so that no result is reported after a
	 * cancel.
	 */
	class MailSender implements Runnable
	    {
	    private final Object m_oSync = new Object();
	    private boolean m_bCanceled = false;
	    private int m_iReference;
	    private String m_sRecipient;
	    private String m_sSubject;
	    private String m_sText;
	    private Thread m_oThread;

	    /**
	     * Creates the thread but does not start it; start must be called afterwards.
	     */
	    public MailSender(int iReference, String sRecipient, String sSubject, String sText)
	        {
	        m_iReference = iReference;
	        m_sRecipient = sRecipient;
	        m_sSubject = sSubject;
	        m_sText = sText;

	        m_oThread = new Thread(this);
	        }

	    @Override
	    public void run()
	    	{	
	        try
	        	{
	            Intent emailIntent = new Intent(Intent.ACTION_SEND);
	            // The recipient goes in as a one-element array because EXTRA_EMAIL expects a list
	            // of addresses.
	            emailIntent.setType("plain/text");
	            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {m_sRecipient});
	            emailIntent.putExtra(Intent.EXTRA_SUBJECT, m_sSubject);
	            emailIntent.putExtra(Intent.EXTRA_TEXT, m_sText);

	            try
	            	{
	                Intent intent = Intent.createChooser(emailIntent, m_oContext.getResources().getString(R.string.FeedbackActivity_TextSendMail));

	    			/* needed to start activity from non button action */
	    			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

	                // A cancelled mail opens no chooser and shows no notification.
	                synchronized (m_oSync)
	                	{
	                	if (m_bCanceled)
	                		{
	                		return;
	                		}
	                	}

	                // When no app can handle the chooser, the user sees a notification but the
	                // result is still reported as success; only an ActivityNotFoundException or
	                // another throwable reports an error.
	                if (BaseActivity.isIntentAvailable(m_oContext, intent))
	                	{
	                	m_oContext.startActivity(intent);
	                	}
	                else
	                	{
	                    m_oUserNotifier.showNotification(m_oContext.getResources().getString(R.string.FeedbackActivity_NoMailClient), Toast.LENGTH_LONG, Gravity.CENTER);
	                	}
	                
	                notifyResult(false, "");
	            	} 
	            catch (ActivityNotFoundException ex)
	               	{
	                m_oUserNotifier.showNotification(m_oContext.getResources().getString(R.string.FeedbackActivity_NoMailClient), Toast.LENGTH_LONG, Gravity.CENTER);
	                notifyResult(true, ex.toString());
	                }
	        	} 
	        catch (Throwable ex)
	        	{
	            Log2.exception("AsyncMail", ex);
	            notifyResult(true, ex.toString());
	            }
	        }

	    /**
	     * Starts the thread under m_oSync and returns true. If starting throws, the thread is
	     * dropped and false is returned, so IConnectionsStartMail records nothing.
	     */
	    public boolean start()
	        {
	        boolean bResult;

	        try
	            {
	            synchronized (m_oSync)
	                {
	                m_oThread.start();
	                bResult = true;
	                }
	            }
	        catch (Throwable ex)
	            {
	            Log2.exception("AsyncMail", ex);

	            synchronized (m_oSync)
	                {
	                m_oThread = null;
	                bResult = false;
	                }
	            }

	        return bResult;
	        }

	    /**
	     * Marks the sender as cancelled, interrupts its thread and drops it. After this,
	     * notifyResult returns without reporting, so Connections gets no result for a cancelled
	     * mail.
	     */
	    public void stop()
	        {
	        try
	            {
	            synchronized (m_oSync)
	                {
	                m_bCanceled = true;

	                m_oThread.interrupt();
	                m_oThread = null;
	                }
	            }
	        catch (Throwable ex)
	            {
	            Log2.exception("AsyncMail", ex);
	            }
	        }

	    /**
	     * Reports once, under CLock and m_oSync, and then removes the sender from m_oMailTasks. It
	     * returns without reporting when the sender was cancelled or its thread is gone.
	     */
	    private void notifyResult(boolean bIsError, String sError)
	    	{
	    	CLock.getInstance().myLock();
	    	TraceLock.enter();
	    	
	        try
	            {
	            synchronized (m_oSync)
	                {
	                if ((m_oThread == null) || m_bCanceled)
	                    {
	                    return;
	                    }

	                if (bIsError)
	                    {
	                    Connections.getInstance().ConnectionMailResultError(m_iReference, sError);
	                    }
	                else
	                    {
	                    Connections.getInstance().ConnectionMailResultOk(m_iReference);
	                    }
	                    
	                m_oMailTasks.remove(m_iReference);
	                }
	            }
	        catch (Throwable ex)
	            {
	            Log2.exception("AsyncMail", ex);
	            }
	        finally
	        	{
	        	TraceLock.leave();
	        	CLock.getInstance().myUnlock();
	        	}
	        }
	    }

	/**
	 * Returns false when the thread cannot start; otherwise it records the sender under its
	 * reference so that a cancel can find it.
	 */
	@Override
	public boolean IConnectionsStartMail(int iReference, String sRecipient, String sSubject, String sText)
	    {
	    TraceLock.enter();
	    
	    try
	    	{
	        MailSender oMailSender = new MailSender(iReference, sRecipient, sSubject, sText);
	        if (oMailSender.start() == false)
	            {
	            return false;
	            }
	
	        m_oMailTasks.put(iReference, oMailSender);
	        return true;
	    	}
	    finally
	    	{
	    	TraceLock.leave();
	    	}
	    }

	@Override
	public void IConnectionsCancelMail(int iReference)
	    {
	    TraceLock.enter();
	    
	    try
	    	{
	        // A reference that is unknown or already finished has no task, so nothing is stopped.
	        MailSender oMailSender = m_oMailTasks.get(iReference);
	        if (oMailSender != null)
	            {
	            oMailSender.stop();
	            }
	        // The entry is removed whether or not a sender was found.
	        m_oMailTasks.remove(iReference);
	    	}
	    finally
	    	{
	    	TraceLock.leave();
	    	}
	    }

		private class WifiScanReceiver extends BroadcastReceiver 
		{
			/**
			 * Set by Start before registration; the receiver uses it to reach the controller's
			 * context.
			 */
			ConnectivityControl oController;
		  
			@Override
		  	public void onReceive(Context context, Intent intent) 
			  	{
				// Only scan-result broadcasts are handled. The radio details are recorded in the
				// state register only for the network whose SSID matches the connected one,
				// compared without regard to case. WifiInfo gives the name in quotes, a scan
				// result without.
				if (intent.getAction().equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) 
				  	{
					WifiManager oWifiManager = (WifiManager)oController.m_oContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
					List<ScanResult> oScanResultlist = oWifiManager.getScanResults();
					
			        WifiInfo oWifiInfo = oWifiManager.getConnectionInfo();
		            String  sConnectedSSID = (oWifiInfo != null) ? oWifiInfo.getSSID() : null;
					
					for (ScanResult result : oScanResultlist) 
						{
						// The lock is taken and released once for each scan result, not once
						// around the whole list.
						CLock.getInstance().myLock();
						TraceLock.enter();
				
						try
							{
							TraceLock.trace(this, "WIFI Signal --> SSID{%s} Level{%ddBm} Frequency{%dMHz} Capabilities{%s} BSSID{%s}", 
								  							result.SSID,
								  							result.level,	
								  							result.frequency,
								  							result.capabilities,
								  							result.BSSID
															);
					
							// For example, a connected SSID reported as "Net", with quotes,
							// matches a scan result Net or NET, and only that result is written to
							// the state register.
							if ((sConnectedSSID != null) && (sConnectedSSID.compareToIgnoreCase("\"" + result.SSID + "\"") == 0))
								{
								if (MobileApplication.instance.isOverviewEnabled() == true)
									{
									StateRegister.instance.Set("WIFI", "SSID",  	   result.SSID);
									StateRegister.instance.Set("WIFI", "dBm level", result.level);
									StateRegister.instance.Set("WIFI", "MHz Freq",    result.frequency);
										
									StateRegister.instance.Set("WIFI", "Capabilities",result.capabilities); 
									StateRegister.instance.Set("WIFI", "BSSID", 	  result.BSSID);
									}
								}
							}
							finally
							{
							TraceLock.leave();
							CLock.getInstance().myUnlock();
							}
						}
					}
				}
		  }
	}
