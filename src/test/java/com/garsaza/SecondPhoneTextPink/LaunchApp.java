/*
 * Runs the launcher path in Robolectric with native graphics, so the contact list draws into a
 * real bitmap at a fixed 480 by 800 size. printTexts walks the decor view tree depth first and
 * prints only visible TextViews with non-empty text.
 */
package com.garsaza.SecondPhoneTextPink;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app on its host: the launcher activity, followed to the contact list, whose texts are
 * printed and whose screen is written to target/screen.png. Not part of the default test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp
{
	@Test
	public void launch() throws Exception
	{
		Activity start = Robolectric.buildActivity(SpaTextStart.class).setup().get();
		Intent next = shadowOf(start).getNextStartedActivity();
		Activity list = Robolectric.buildActivity(SpaTextContactList.class, next).setup().get();
		View root = list.getWindow().getDecorView();
		printTexts(root);
		// Measure and layout must run with exact sizes before draw, or the views have no size to
		// draw into.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new android.graphics.Canvas(bitmap));
		// The target directory must already exist. Try-with-resources closes the stream even if
		// compress fails.
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	private void printTexts(View v)
	{
		if (v instanceof TextView && v.getVisibility() == View.VISIBLE && ((TextView) v).getText().length() > 0)
			System.out.println(((TextView) v).getText());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				printTexts(((ViewGroup) v).getChildAt(i));
	}
}
