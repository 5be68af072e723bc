// Stand-in for the VoIP engine's user account interface (the engine is not part of this project).
package JavaVoipCommonCodebaseItf.UserAccount;

public interface IUserAccount {
	enum UserState {
		Disconnected,
		NoInternet
	}

	enum ConnectionType {
		VTP
	}

	void setUserState(UserState state, String caption, String message);
	UserState getUserState();
	ConnectionType getConnectionType();
}
