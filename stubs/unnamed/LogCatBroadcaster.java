/*
 * Stand-in for the development tool's log relay, which no registry serves. It reads the app's
 * log from logcat and sends each line as a broadcast from the given context; where logcat cannot
 * run, as off a device, it ends quietly.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public final class LogCatBroadcaster {
	private static boolean started;

	public static synchronized void start(final Context context) {
		if (started)
			return;
		started = true;
		Thread relay = new Thread() {
			@Override
			public void run() {
				try {
					Process logcat = Runtime.getRuntime().exec(new String[] { "logcat", "-v", "threadtime" });
					BufferedReader reader = new BufferedReader(new InputStreamReader(logcat.getInputStream()));
					String line;
					while ((line = reader.readLine()) != null)
						context.sendBroadcast(new Intent("unnamed.LOGCAT").putExtra("line", line));
				} catch (IOException e) {
				}
			}
		};
		relay.setDaemon(true);
		relay.start();
	}
}
