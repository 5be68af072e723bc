package solredor.MobileVoip.connectivity;

import JavaVoipCommonCodebaseItf.UserAccount.IUserAccount;

/**
 * Shows messages to the user and tells the user's state.
 */
public interface UserNotifier {
	/**
	 * duration and gravity are passed on to the Toast as they are.
	 */
	void showNotification(String text, int duration, int gravity);
	IUserAccount.UserState getUserState();
}
