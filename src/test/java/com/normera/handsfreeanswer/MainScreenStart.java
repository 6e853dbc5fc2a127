/*
 * Launches MainActivity from the package's launcher intent with native graphics. It draws the
 * window's decor view into an ARGB bitmap, saves it as a PNG under target, then prints each mode
 * toggle's label, whether it is hidden, and whether it is on. It asserts nothing; its output is
 * the picture and the printed lines.
 */
package com.normera.handsfreeanswer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ToggleButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start (README): runs the app under Robolectric as the phone does, from the launcher intent,
 * writes a picture of the main screen to target/main-screen.png and prints the toggles. Its name
 * keeps it out of the test command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainScreenStart {

	@Test
	public void start() throws Exception {
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.normera.handsfreeanswer");
		Activity main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
		// Idling lets the posted startup and layout work finish, so the decor view has its
		// measured size before the bitmap is made.
		shadowOf(Looper.getMainLooper()).idle();

		View screen = main.getWindow().getDecorView();
		// The bitmap takes the decor view's size, which is zero until layout has run.
		Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(picture));
		// try-with-resources closes the stream even if compress fails; FileOutputStream throws if
		// the target directory does not exist.
		try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Main screen written to target/main-screen.png");
		for (int id : new int[] {R.id.toggleButtonAlwaysOn, R.id.toggleButtonDriving, R.id.toggleButtonBT, R.id.toggleButtonHeadSet}) {
			ToggleButton toggle = main.findViewById(id);
			// A hidden toggle, such as headset without the licence, is still listed, marked
			// hidden.
			System.out.println(toggle.getText() + (toggle.getVisibility() == View.VISIBLE ? "" : " (hidden)") + ": " + (toggle.isChecked() ? "on" : "off"));
		}
	}
}
