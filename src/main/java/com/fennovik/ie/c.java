/*
 * Service that keeps a floating overlay on screen: a small button that expands into a list panel
 * of lines read from the asset ass.txt, with a text filter. onStartCommand builds the window once.
 * The expand and collapse listeners swap which view is attached through the shared WindowManager
 * and layout params, and the compact flag records which one is attached so onDestroy removes the
 * right view. A background thread reposts an ongoing foreground notification until the service is
 * destroyed.
 */
package com.fennovik.ie;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.IBinder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.util.EncodingUtils;

import unnamed.LogCatBroadcaster;

public class c extends Service {
	/**
	 * Static, so all listeners share the window manager and the params; the same params object is
	 * mutated and reused for whichever view is attached.
	 */
	private static WindowManager windowManager;
	private static WindowManager.LayoutParams params;
	private View floatView;
	private Button floatButton;
	LinearLayout floatPanel;
	// true while the small button is shown instead of the list panel
	boolean compact = true;
	private NotificationThread notificationThread;

	/**
	 * Inflates both the compact button and the panel up front but attaches only the button; the
	 * panel stays detached until ExpandClickListener adds it.
	 */
	private void showFloatWindow() {
		floatView = LayoutInflater.from(this).inflate(
				R.layout.m, null);
		floatButton = (Button) this.floatView.findViewById(R.id.mButton1);
		
		floatButton.setOnClickListener(new ExpandClickListener());
		floatPanel = (LinearLayout) LayoutInflater.from(this).inflate(
				R.layout.mmm, null);
		((ImageButton) this.floatPanel
				.findViewById(R.id.mmmImageButton1))
				.setOnClickListener(new CollapseClickListener());
		((ImageButton) this.floatPanel.findViewById(R.id.lk))
		.setOnClickListener(new SearchClickListener());
		// Fills the list before the panel is first shown, so floatPanel must already be inflated
		// here.
		this.listAllLines();
		windowManager = (WindowManager) getApplicationContext()
				.getSystemService(Context.WINDOW_SERVICE);
		params = new WindowManager.LayoutParams();
		// TYPE_SYSTEM_ERROR places the window above other apps, which needs the overlay permission
		// the activity's toast asks for.
		params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
		params.format = PixelFormat.RGBA_8888;
		// FLAG_NOT_FOCUSABLE sends key input to the app underneath while only the button is shown,
		// and FLAG_NOT_TOUCH_MODAL lets touches outside the window pass through.
		params.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
				| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
		params.gravity = Gravity.LEFT | Gravity.TOP;
		params.x = 0;
		// With top-left gravity, x and y are offsets from that corner, so the button sits at the
		// left edge 80 px down.
		params.y = 80;
		params.width = WindowManager.LayoutParams.WRAP_CONTENT;
		params.height = WindowManager.LayoutParams.WRAP_CONTENT;
		windowManager.addView(this.floatView, params);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		LogCatBroadcaster.start(this);
		super.onCreate();
		notificationThread = new NotificationThread();
		notificationThread.start();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		notificationThread.interrupt();
		// Only one of the two views is attached at a time, so compact picks which to remove;
		// removeView on a view that is not attached throws.
		if (!this.compact)
			windowManager.removeView(this.floatPanel);
		else
			windowManager.removeView(this.floatView);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		// A repeated start keeps the window already attached.
		if (this.floatView == null)
			this.showFloatWindow();
		return START_STICKY;
	}

	class ExpandClickListener implements android.view.View.OnClickListener {
		private final c owner = c.this;

		@Override
		public void onClick(android.view.View v) {
			// Dropping FLAG_NOT_FOCUSABLE lets the panel's search field take keyboard input.
			params.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
			owner.compact = false;
			// Swaps views: the button is detached and the panel attached with the same params, so
			// the x and y position carries over.
			windowManager.removeView(owner.floatView);
			params.width = WindowManager.LayoutParams.WRAP_CONTENT;
			// The panel takes full height with wrap width; collapsing restores the compact
			// flags and size.
			params.height = WindowManager.LayoutParams.MATCH_PARENT;
			windowManager.addView(owner.floatPanel, params);
		}
	}

	class CollapseClickListener implements android.view.View.OnClickListener {
		private final c owner = c.this;

		@Override
		public void onClick(android.view.View v) {
			// Set first so that onDestroy removes the button from here on.
			owner.compact = true;
			windowManager.removeView(owner.floatPanel);
			params.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
					| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
			params.width = WindowManager.LayoutParams.WRAP_CONTENT;
			params.height = WindowManager.LayoutParams.WRAP_CONTENT;
			windowManager.addView(owner.floatView, params);
		}
	}
	
	class SearchClickListener implements android.view.View.OnClickListener {
		private final c owner = c.this;

		@Override
		public void onClick(android.view.View v) {
			// The field is read on each click, and the filter below is a plain case-sensitive
			// substring match.
			EditText queryField = (EditText) owner.floatPanel.findViewById(R.id.eee);
			String query = queryField.getText().toString();
			if(query.equals("") && query.equals(null)) {
				owner.listAllLines();
			} else {
				try {
					InputStream is = c.this.getResources().getAssets().open("ass.txt");
					int size = is.available();
					byte[] buffer = new byte[size];
					is.read(buffer);

					String text = EncodingUtils.getString(buffer, "UTF-8");
					is.close();
					
					ListView listView = (ListView) owner.floatPanel.findViewById(R.id.list);
					// Lines are split on \n only, so a \r from CRLF text stays at the end of each
					// entry.
					String[] lines = text.split("\n");
					List<String> shownLines = new ArrayList<String>();

					for(int i = 0; i < lines.length; i++) {
						// Example: query "ab" over lines "abc", "xyz", "cab" keeps "abc" and
						// "cab"; an empty query matches every line, so the whole file is listed.
						if(lines[i].contains(query))
							shownLines.add(lines[i]);
					}

					ArrayAdapter<String> adapter = new ArrayAdapter<String>(
							owner,
							android.R.layout.simple_spinner_item, shownLines);
					// The drop-down resource only matters for spinners; the ListView draws each
					// row with simple_spinner_item.
					adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					listView.setAdapter(adapter);
					listView.setSelection(0);
				} catch (IOException e) {
				}
			} 
		}
	}

	/**
	 * Loads ass.txt as UTF-8 and shows every line in the panel's list; an IOException leaves the
	 * list as it was.
	 */
	public void listAllLines() {
		try {
			InputStream is = c.this.getResources().getAssets().open("ass.txt");
			int size = is.available();
			byte[] buffer = new byte[size];
			is.read(buffer);

			String text = EncodingUtils.getString(buffer, "UTF-8");
			is.close();
			
			ListView listView = (ListView) this.floatPanel.findViewById(R.id.list);
			String[] lines = text.split("\n");
			List<String> shownLines = new ArrayList<String>();

			for(int i = 0; i < lines.length; i++) {
				shownLines.add(lines[i]);
			}

			ArrayAdapter<String> adapter = new ArrayAdapter<String>(
					this,
					android.R.layout.simple_spinner_item, shownLines);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			listView.setAdapter(adapter);
			listView.setSelection(0);
		} catch (IOException e) {
		}
	}

	/**
	 * Keeps the service in the foreground with notification id 1000; reposting under the same id
	 * replaces the earlier notification instead of adding another.
	 */
	class NotificationThread extends java.lang.Thread {
		private final c owner = c.this;

		@Override
		public void run() {
			// Runs until onDestroy interrupts it. Every 500 ms it rebuilds and reposts foreground
			// notification 1000.
			while (true) {
				try {
					sleep(500);
				} catch (InterruptedException e) {
					// An interrupt during sleep ends the loop. An interrupt that arrives while the
					// notification is being built leaves the flag set, so the next sleep throws at
					// once.
					return;
				}

				CharSequence contentTitle = "开起快手查询。";
				CharSequence contentText = "打开设置给软件悬浮窗权限，才可以使用";

				long when = System.currentTimeMillis();
				Notification notification = new Notification(R.drawable.ic_launcher,
						contentTitle, when);
				// FLAG_NO_CLEAR and FLAG_ONGOING_EVENT keep the notification from being swiped
				// away.
				notification.flags = android.app.Notification.FLAG_NO_CLEAR
						| android.app.Notification.FLAG_ONGOING_EVENT;
				Intent notificationIntent = new Intent(owner, MainActivity.class);
				PendingIntent contentIntent = PendingIntent.getActivity(owner,
						0, notificationIntent, 0);
				notification.setLatestEventInfo(owner, "作者简介", contentText,
						contentIntent);
				owner.startForeground(1000, notification);
			}
		}
	}

	/**
	 * Posts RepeatingNotifyTask on a Handler after 500 ms; the Handler binds to the looper of the
	 * thread that creates it.
	 */
	class DelayedNotificationThread extends java.lang.Thread {
		private final c owner = c.this;

		@Override
		public void run() {
			Handler handler = new Handler();
			handler.postDelayed(new RepeatingNotifyTask(handler), 500);
		}

		class RepeatingNotifyTask implements Runnable {
			/**
			 * owner.owner reaches the enclosing service, which supplies the Context and
			 * startForeground.
			 */
			private final DelayedNotificationThread owner = DelayedNotificationThread.this;
			private final Handler handler;

			RepeatingNotifyTask(Handler handler) {
				this.handler = handler;
			}

			@Override
			public void run() {
				// Re-posts itself with zero delay before doing its work, so the task repeats back
				// to back on the handler's looper.
				this.handler.postDelayed(this,0);

				CharSequence contentTitle = "开起快手查询。";
				CharSequence contentText = "软件制作人你猜";

				long when = System.currentTimeMillis();
				Notification notification = new Notification(R.drawable.ic_launcher,
						contentTitle, when);
				notification.flags = android.app.Notification.FLAG_NO_CLEAR
						| android.app.Notification.FLAG_ONGOING_EVENT;
				Class<MainActivity> activityClass;
				try {
					// Resolves MainActivity by name; a failed lookup is rethrown as
					// NoClassDefFoundError.
					activityClass = (Class<MainActivity>) java.lang.Class
							.forName("com.fennovik.ie.MainActivity");
				} catch (ClassNotFoundException e) {
					String message = e.getMessage();
					throw new NoClassDefFoundError(message);
				}
				Intent notificationIntent = new Intent(owner.owner, activityClass);
				PendingIntent contentIntent = PendingIntent.getActivity(
						owner.owner, 0, notificationIntent, 0);
				notification.setLatestEventInfo(owner.owner, "作者简介",
						contentText, contentIntent);
				owner.owner.startForeground(1000, notification);
			}

		}

	}
}
