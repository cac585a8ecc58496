/*
 * Shows the upgrade layout with two buttons. Buy sends SpaTextConsts.subscriptionURL to whichever
 * activity handles ACTION_VIEW for it, and Cancel closes the screen. The activity keeps no state
 * and sets no result.
 */
package com.garsaza.SecondPhoneTextPink;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

/**
 * Explains the licensed version; Buy opens the maker's subscription page.
 */
public class SpaTextUpgrade extends Activity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.upgrade);
		((Button) findViewById(R.id.upgradeBuyBtn)).setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(SpaTextConsts.subscriptionURL)));
			}
		});
		((Button) findViewById(R.id.upgradeCancelBtn)).setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}
}
