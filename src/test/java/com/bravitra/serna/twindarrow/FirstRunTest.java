/*
 * With no stored account, MainActivity starts AccountActivity for a result with ACCOUNT_CREATE.
 * Delivering RESULT_CANCELED back, which leaves the app still without an account, makes
 * MainActivity finish.
 */
package com.bravitra.serna.twindarrow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

public class FirstRunTest extends AppTest {
	@Test
	public void withNoAccountTheAccountScreenOpensAndComingBackWithNoneClosesTheApp() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		ShadowActivity main = shadowOf((Activity) controller.get());
		ShadowActivity.IntentForResult started = main.getNextStartedActivityForResult();
		assertEquals(AccountActivity.class.getName(), started.intent.getComponent().getClassName());
		assertEquals(MainActivity.ACCOUNT_CREATE, started.requestCode);

		// The result is fed to the shadow as the answer to the intent that was started.
		main.receiveResult(started.intent, Activity.RESULT_CANCELED, new Intent());
		assertTrue(controller.get().isFinishing());
	}
}
