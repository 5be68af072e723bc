// Stand-in for the VoIP engine's user account (the engine is not part of this project).
package JavaVoipCommonCodebaseItf.UserAccount;

import android.util.Log;

/**
 * Keeps the state set on it; the account always connects through VTP.
 */
public class UserAccount implements IUserAccount {
	private volatile UserState state;

	@Override
	public void setUserState(UserState state, String caption, String message) {
		Log.i("UserAccount", state + ": " + caption + " - " + message);
		this.state = state;
	}

	@Override
	public UserState getUserState() {
		return state;
	}

	@Override
	public ConnectionType getConnectionType() {
		return ConnectionType.VTP;
	}
}
