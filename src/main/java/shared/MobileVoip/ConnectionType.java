package shared.MobileVoip;

/**
 * How the device reaches the internet; the engine reads the numeric code.
 */
public enum ConnectionType {
	/**
	 * The numbers are what the engine reads, so they must not change.
	 */
	connectionTypeUnknown(0),
	connectionTypeNoInternet(1),
	connectionTypeCellular(2),
	connectionTypeWiFi(3),
	connectionTypeEthernet(4);

	private final int value;

	ConnectionType(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
