/*
 * Entry screen that starts and stops the floating-window service c through two buttons. It first
 * shows a long toast twice about granting the overlay permission, then inflates the main layout.
 */
package com.fennovik.ie;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import unnamed.LogCatBroadcaster;

public class MainActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Toasts queue, so showing the same one twice back to back keeps the message up for about
		// two long-toast durations.
		Toast.makeText(this, "打开设置给软件悬浮窗权限，才可以使用", Toast.LENGTH_LONG).show();
		Toast.makeText(this, "打开设置给软件悬浮窗权限，才可以使用", Toast.LENGTH_LONG).show();
		LogCatBroadcaster.start(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		((Button) this.findViewById(R.id.kai)).setOnClickListener((new StartClickListener()));
		((Button) this.findViewById(R.id.guan)).setOnClickListener((new StopClickListener()));
	}

	class StartClickListener implements android.view.View.OnClickListener {
		private final MainActivity owner = MainActivity.this;

		@Override
		public void onClick(View v) {
			// Each press sends a start command. c only adds its window when none exists yet, so
			// repeated presses do not stack overlays.
			owner.startService(new Intent(owner, c.class));
		}
	}

	class StopClickListener implements android.view.View.OnClickListener {
		private final MainActivity owner = MainActivity.this;

		@Override
		public void onClick(View v) {
			owner.stopService(new Intent(owner, c.class));
		}
	}
}
