/*
 * Drives MainActivity under Robolectric and follows each button tap into service c, checking the
 * windows c adds through the window manager, the list and search filter in its expanded panel, and
 * its foreground notification. A fresh activity is set up before every test; start() then taps the
 * start button, takes the intent the shadow recorded and builds c from it. The helpers read c's
 * windows back from the shadow window manager, so a test must call start() before using them,
 * since service is null until then.
 */
package com.fennovik.ie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** Each job from MainActivity's buttons through service c, as the app joins them. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private static final String PERMISSION_TEXT = "打开设置给软件悬浮窗权限，才可以使用";
	/**
	 * The exact order the panel's adapter shows with no filter, which an empty query must bring
	 * back.
	 */
	private static final List<String> ALL_LINES = Arrays.asList("苹果", "香蕉", "Apple", "apple", "banana", "快手查询");
	private MainActivity activity;
	private ServiceController<c> service;

	@Before
	public void launch() {
		activity = Robolectric.setupActivity(MainActivity.class);
	}

	/** Taps start and runs the service that the tap asked for. */
	private void start() {
		activity.findViewById(R.id.kai).performClick();
		Intent started = shadowOf(activity).getNextStartedService();
		assertEquals(c.class.getName(), started.getComponent().getClassName());
		// Flags 0 with start id 1; later calls pass ids 2 and 3 to stand for repeated taps on the
		// same running service.
		service = Robolectric.buildService(c.class, started).create().startCommand(0, 1);
	}

	/** The windows that c attached, beside the activity's own. */
	private List<View> floating() {
		ShadowWindowManagerImpl windows = Shadow.extract(activity.getApplicationContext().getSystemService(Context.WINDOW_SERVICE));
		List<View> views = new ArrayList<View>(windows.getViews());
		// Removing the activity's decor view leaves only what c attached, so an empty result means
		// c removed all of its views.
		views.remove(activity.getWindow().getDecorView());
		return views;
	}

	private View onlyFloating() {
		List<View> views = floating();
		// Requiring exactly one view checks that switching between button and panel removes the
		// old view; a leftover makes the size 2 and fails here.
		assertEquals(1, views.size());
		return views.get(0);
	}

	private List<String> listed() {
		// The panel is looked up again on each call because expanding and collapsing replace the
		// attached view.
		ListAdapter adapter = ((ListView) onlyFloating().findViewById(R.id.list)).getAdapter();
		List<String> lines = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++)
			lines.add((String) adapter.getItem(i));
		return lines;
	}

	private void search(String query) {
		((EditText) onlyFloating().findViewById(R.id.eee)).setText(query);
		// The view is fetched again rather than kept, so the click reaches whatever view is
		// attached after the text change.
		onlyFloating().findViewById(R.id.lk).performClick();
	}

	@Test
	public void launchShowsPermissionToastAndButtons() {
		assertEquals(PERMISSION_TEXT, ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.kai).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.guan).getVisibility());
	}

	@Test
	public void startAttachesSmallButtonOverOtherApps() {
		start();
		View button = onlyFloating();
		assertEquals(R.id.mButton1, button.getId());
		WindowManager.LayoutParams params = (WindowManager.LayoutParams) button.getLayoutParams();
		assertEquals(WindowManager.LayoutParams.TYPE_SYSTEM_ERROR, params.type);
		assertEquals(WindowManager.LayoutParams.WRAP_CONTENT, params.height);
	}

	@Test
	public void expandShowsFullHeightPanelWithEveryLine() {
		start();
		onlyFloating().performClick();
		View panel = onlyFloating();
		assertEquals(WindowManager.LayoutParams.MATCH_PARENT, panel.getLayoutParams().height);
		assertEquals(ALL_LINES, listed());
	}

	@Test
	public void searchKeepsLinesThatContainTheQueryCaseSensitively() {
		start();
		onlyFloating().performClick();
		search("pple");
		// "pple" matches both "Apple" and "apple", while "apple" drops "Apple", showing the match
		// is case sensitive; an empty query then restores every line.
		assertEquals(Arrays.asList("Apple", "apple"), listed());
		search("apple");
		assertEquals(Arrays.asList("apple"), listed());
		search("");
		assertEquals(ALL_LINES, listed());
	}

	@Test
	public void collapseSwapsTheSmallButtonBack() {
		start();
		onlyFloating().performClick();
		onlyFloating().findViewById(R.id.mmmImageButton1).performClick();
		View button = onlyFloating();
		assertEquals(R.id.mButton1, button.getId());
		assertEquals(WindowManager.LayoutParams.WRAP_CONTENT, button.getLayoutParams().height);
		service.destroy();
		assertTrue(floating().isEmpty());
	}

	@Test
	public void notificationIsOngoingAndOpensMainActivity() throws InterruptedException {
		// Threads already alive are recorded so that only notification threads started by this
		// test are joined below.
		Set<Thread> earlier = Thread.getAllStackTraces().keySet();
		start();
		Notification notification = null;
		// The notification is posted from another thread, so this polls up to 100 times 50 ms,
		// about five seconds, before giving up.
		for (int i = 0; i < 100 && notification == null; i++) {
			Thread.sleep(50);
			notification = shadowOf(service.get()).getLastForegroundNotification();
		}
		assertNotNull(notification);
		assertEquals(1000, shadowOf(service.get()).getLastForegroundNotificationId());
		// Masking with these two flags lets the notification carry other flags without failing the
		// check.
		int kept = Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;
		assertEquals(kept, notification.flags & kept);
		assertEquals(R.drawable.ic_launcher, notification.icon);
		assertEquals("作者简介", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals(PERMISSION_TEXT, notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
		assertTrue(shadowOf(notification.contentIntent).isActivityIntent());
		assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());

		service.destroy();
		// Every notification thread this test started must end within two seconds of destroy, or
		// the test fails.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread instanceof c.NotificationThread && !earlier.contains(thread)) {
				thread.join(2000);
				assertFalse(thread.isAlive());
			}
		}
	}

	@Test
	public void stopRemovesWhicheverViewIsAttached() {
		start();
		activity.findViewById(R.id.guan).performClick();
		assertEquals(c.class.getName(), shadowOf(activity).getNextStoppedService().getComponent().getClassName());
		service.destroy();
		assertTrue(floating().isEmpty());

		start();
		onlyFloating().performClick();
		service.destroy();
		assertTrue(floating().isEmpty());

		start();
		activity.findViewById(R.id.kai).performClick();
		// The second tap only records an intent; startCommand with id 2 delivers it to the running
		// service, and the panel is then opened before a third start, so destroy must clear the
		// panel after repeated starts.
		service.startCommand(0, 2);
		onlyFloating().performClick();
		activity.findViewById(R.id.kai).performClick();
		service.startCommand(0, 3);
		service.destroy();
		assertTrue(floating().isEmpty());
	}
}
