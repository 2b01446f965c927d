/*
 * Walks the app's screens from the launcher, at most ten steps. Each step builds the activity
 * named by the last intent through its full start-up lifecycle, lets the main looper run the work
 * it posted, then reports the screen and saves its picture. The next step's intent is the activity
 * the current screen asked to start, so the walk ends once a screen starts none. The office server
 * is started first; in the finally block the connection AppGlobals may hold is stopped before the
 * server.
 */
package fi.dallatra.ape;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import fi.dallatra.ape.stubs.OfficeServer;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README): the app from its launcher, on Robolectric, with the office-server
 * stand-in. It grants the runtime permissions as the device's user would, starts LoginActivity
 * with the launcher intent, follows each activity that the app starts, prints each screen's
 * title and texts and writes a picture of it to target/start-N-Screen.png. Its name keeps it
 * out of the normal test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		OfficeServer server = new OfficeServer();
		server.start();
		Application app = RuntimeEnvironment.getApplication();
		// Gives the device a fixed ANDROID_ID, so the app reads the same one on every run.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
		// Granted before the launch, so the app's permission checks pass without asking.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.BLUETOOTH_CONNECT);
		try {
			Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
					.setClassName(app.getPackageName(), LoginActivity.class.getName());
			// The cap of ten ends a chain of screens that keep starting one another.
			for (int n = 1; intent != null && n <= 10; n++) {
				@SuppressWarnings("unchecked")
				Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
				Activity a = Robolectric.buildActivity(screen, intent).setup().get();
				// Runs the work posted during start-up, so the texts and the picture show the
				// settled screen.
				shadowOf(Looper.getMainLooper()).idle();
				System.out.println("== Screen " + n + ": " + screen.getSimpleName() + " — " + a.getTitle());
				printTexts(a.getWindow().getDecorView(), "   ");
				File png = new File("target/start-" + n + "-" + screen.getSimpleName() + ".png");
				writePicture(a.getWindow().getDecorView(), png);
				System.out.println("   picture: " + png.getPath());
				// This is null when the screen started no activity, which ends the loop.
				intent = shadowOf(a).getNextStartedActivity();
			}
		} finally {
			// AppGlobals.Comm is null when the app never set up its globals.
			if (AppGlobals.Comm != null) AppGlobals.Comm.stop(0);
			server.stop();
		}
	}

	static void printTexts(View v, String indent) {
		// A view that is not visible is skipped together with all its children.
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView) {
			TextView t = (TextView) v;
			// Prints the text, or else the hint in parentheses; a view with neither prints
			// nothing.
			String text = t.getText().length() > 0 ? t.getText().toString() : (t.getHint() != null ? "(" + t.getHint() + ")" : "");
			if (!text.isEmpty()) System.out.println(indent + v.getClass().getSimpleName() + ": " + text);
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			// Children keep the same indent, so the listing comes out flat rather than as a tree.
			for (int i = 0; i < g.getChildCount(); i++) printTexts(g.getChildAt(i), indent);
		}
	}

	static void writePicture(View root, File png) throws Exception {
		int w = 480, h = 800;
		// The tree is measured and laid out at exactly 480 × 800 before drawing, so every picture
		// has that size whatever the window's own size.
		root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, w, h);
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// Creates the target directory if it does not exist yet.
		png.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}
}
