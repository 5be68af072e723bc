/*
 * Checks two paths of the control. A mail request opens a chooser that carries the recipient,
 * subject and text, and each reference reports ConnectionMailResultOk once, or nothing once it is
 * cancelled. Connection-close callbacks log Analytics events through BaseActivity's current or
 * fallback activity. Results come from the shared Connections queue through next and none, keyed
 * by each test's own references.
 */
package solredor.MobileVoip.connectivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import JavaVoipCommonCodebaseItf.CLock;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import solredor.MobileVoip.ui.activities.BaseActivity;

/**
 * Mail through the device's mail app, and the analytics event sent when a connection closes.
 */
public class MailAndAnalyticsTest extends Harness {
	@Test
	public void mailOpensTheChooserWithTheMail() throws Exception {
		// An activity is registered for ACTION_CHOOSER so the chooser can start and its intent can
		// be inspected. The next test registers none and gets the no-mail-app toast instead.
		ResolveInfo chooser = new ResolveInfo();
		chooser.activityInfo = new ActivityInfo();
		chooser.activityInfo.packageName = "android";
		chooser.activityInfo.name = "Chooser";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_CHOOSER), chooser);

		control.IConnectionsStartMail(91, "support@voip.test", "Subject", "Text");
		assertEquals("ConnectionMailResultOk 91", next(91));
		// The started chooser wraps the mail in EXTRA_INTENT. The three fields are joined with
		// spaces so one assertion checks them all.
		Intent mail = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("support@voip.test Subject Text", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0] + " "
			+ mail.getStringExtra(Intent.EXTRA_SUBJECT) + " " + mail.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void withoutMailAppTheUserIsToldAndEachMailReportsOnce() throws Exception {
		// With no chooser registered, both mails still report Ok, and none then checks for half a
		// second that no second line follows for either reference.
		control.IConnectionsStartMail(92, "support@voip.test", "Subject", "Text");
		control.IConnectionsStartMail(93, "support@voip.test", "Subject", "Text");
		assertEquals("ConnectionMailResultOk 92", next(92));
		assertEquals("ConnectionMailResultOk 93", next(93));
		none(92);
		none(93);
		// The toast is visible only after the main looper has been idled.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("No mail app is installed.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void cancelledMailReportsNothing() throws Exception {
		// Start and cancel both happen while CLock is held, so the cancel is in place before the
		// lock is released. none then expects no result for 94.
		CLock.getInstance().myLock();
		try {
			control.IConnectionsStartMail(94, "support@voip.test", "Subject", "Text");
			control.IConnectionsCancelMail(94);
		}
		finally {
			CLock.getInstance().myUnlock();
		}
		none(94);
		// a mail that is no longer running
		control.IConnectionsCancelMail(94);
	}

	/**
	 * Each expected close event is one log line under the Analytics tag.
	 */
	int events() {
		return ShadowLog.getLogsForTag("Analytics").size();
	}

	@Test
	public void closedConnectionsGoToTheCurrentOrFallbackActivitysAnalytics() {
		// setup drives the activity through create, start and resume, after which it is
		// BaseActivity.c_oCurrentActivity.
		ActivityController<BaseActivity> screen = Robolectric.buildActivity(BaseActivity.class).setup();
		// The three closes log in call order as entries 0, 1 and 2: TCP, UDP, SSL. The UDP entry
		// at 1 is not checked.
		control.onTcpClosed(95);
		control.onUdpClosed(96);
		control.onSslClosed(97, false);
		assertEquals("Active call/Connection closed (TCP)/Total clicks/1", ShadowLog.getLogsForTag("Analytics").get(0).msg);
		assertEquals("Active call/Connection closed (SSL)/Total clicks/1", ShadowLog.getLogsForTag("Analytics").get(2).msg);
		assertTrue(BaseActivity.c_oCurrentActivity == screen.get());

		// After pause, a UDP close still logs, as entry 3. Clearing c_oFallbackActivity then
		// leaves nothing to log through, so the TCP close keeps the count at four.
		screen.pause();
		control.onUdpClosed(98);
		assertEquals("Active call/Connection closed (UDP)/Total clicks/1", ShadowLog.getLogsForTag("Analytics").get(3).msg);

		BaseActivity.c_oFallbackActivity = null;
		control.onTcpClosed(99);
		assertEquals(4, events());
	}
}
