/*
 * Maps an error code to its localized message and caption; only connectionLostError has texts, and
 * any other code gives an empty string.
 */
package shared.MobileVoip;

import android.content.Context;

import solredor.VoipCheapGlobal.R;

/**
 * Texts shown to the user for a network error.
 */
public class NetworkErrorMessages {
	public static final int connectionLostError = 1;

	public static String getMessage(int code, Context context) {
		return (code == connectionLostError) ? context.getString(R.string.NetworkErrorMessages_ConnectionLostMessage) : "";
	}

	public static String getCaption(int code, Context context) {
		return (code == connectionLostError) ? context.getString(R.string.NetworkErrorMessages_ConnectionLostCaption) : "";
	}
}
