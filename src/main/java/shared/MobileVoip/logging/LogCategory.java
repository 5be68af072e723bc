/*
 * Categories whose constant names AppLogger uses as log tags.
 */
package shared.MobileVoip.logging;

public enum LogCategory {
	Connectivity,
	VCCB
}
