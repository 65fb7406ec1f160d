/*
 * Runs the app under Robolectric as an interactive session driven by standard input. main runs the
 * one JUnit test, which uses an ApiServer already listening or else starts one, then launches
 * MainActivity as the launcher would. Each command acts on the top activity through Ui. settle
 * then drains background work and plays out activity starts and finishes on a stack, delivering
 * results by request code, and print writes new toasts and the named views of the top screen.
 * Reading stops at end of input or when the stack is empty.
 */
package com.bravitra.serna.twindarrow;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.TabActivity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import stubs.ApiServer;

/**
 * The app's start: runs it in Robolectric as Android would (launcher, activity stack, results)
 * and drives it with commands read from standard input, printing the screen after each (README).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	/**
	 * Exits with 0 when the run succeeds, 1 otherwise.
	 */
	public static void main(String[] args) {
		System.exit(JUnitCore.runClasses(Start.class).wasSuccessful() ? 0 : 1);
	}

	/** Each running activity with the request code it was started with, the top first. */
	private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
	/**
	 * Pushed and popped together with the stack; -1 from the launcher start means no result is
	 * delivered.
	 */
	private final Deque<Integer> requestCodes = new ArrayDeque<>();
	/**
	 * Toasts already printed, so that each is printed once.
	 */
	private int toastsShown;

	@Test
	public void run() throws Exception {
		ApiServer.configureClient();
		try {
			// If this probe fails, a server is started in this process.
			new URL(ApiServer.BASE + "images/0.png").openStream().close();
		} catch (IOException notRunning) {
			ApiServer.start();
		}
		launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(RuntimeEnvironment.getApplication(), MainActivity.class), -1);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		// The first pass has an empty line, so it only settles and prints the start screen; later
		// lines are read only while an activity is left.
		for (String line = ""; line != null; line = stack.isEmpty() ? null : in.readLine()) {
			if (!line.isBlank()) {
				System.out.println("> " + line);
				try {
					// Splits the command from the rest at the first run of spaces, so "type box hi
					// there" gives "type" and "box hi there".
					command(line.trim().split(" +", 2));
				} catch (RuntimeException | AssertionError e) {
					System.out.println("error: " + e.getMessage());
				}
			}
			try {
				settle();
			} catch (AssertionError timedOut) {
				System.out.println("(still working)");
			}
			print();
		}
		System.out.println(stack.isEmpty() ? "(no activity left)" : "(end of input)");
	}

	private void command(String[] words) throws InterruptedException {
		Activity activity = stack.peek().get();
		// At most three words, so in "long list 1 reply to this" args[2] is "reply to this".
		String[] args = words.length > 1 ? words[1].split(" ", 3) : new String[0];
		switch (words[0]) {
		case "tap":
			Ui.find(activity, words[1]).performClick();
			break;
		case "type":
			((EditText) Ui.find(activity, args[0])).setText(words[1].substring(args[0].length()).trim());
			break;
		case "row": {
			ListView list = Ui.find(activity, args[0]);
			int position = Integer.parseInt(args[1]);
			// A fresh row view is passed, as a real click would supply.
			list.performItemClick(list.getAdapter().getView(position, null, list), position,
					list.getItemIdAtPosition(position));
			break;
		}
		case "long":
			Ui.longPress(activity, Ui.find(activity, args[0]), Integer.parseInt(args[1]), args[2]);
			break;
		case "menu":
			shadowOf(activity).clickMenuItem(
					activity.getResources().getIdentifier(args[0], "id", activity.getPackageName()));
			break;
		case "back":
			// Back lets the activity finish itself; settle then pops it and delivers its result.
			activity.onBackPressed();
			break;
		case "wait":
			// Real time, so background work and streams can progress.
			Thread.sleep(2000);
			break;
		default:
			System.out.println("commands: tap ID | type ID TEXT | row LIST N | long LIST N ITEM | menu ITEM | back | wait");
		}
	}

	private void launch(Intent intent, int requestCode) throws ClassNotFoundException {
		@SuppressWarnings("unchecked")
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		// The intent is passed so the activity sees its extras; setup() brings it to resumed.
		stack.push(Robolectric.buildActivity(type, intent).setup());
		requestCodes.push(requestCode);
	}

	/** Lets work finish, following started and finished activities as Android would. */
	private void settle() throws ClassNotFoundException {
		Ui.settle();
		while (!stack.isEmpty()) {
			Activity top = stack.peek().get();
			ShadowActivity.IntentForResult started = shadowOf(top).getNextStartedActivityForResult();
			// An intent with no component is not one of the app's activities, so it is only
			// reported; it has been taken from the shadow, so the loop moves on.
			if (started != null && started.intent.getComponent() == null) {
				System.out.println("opened in browser: " + started.intent.getDataString());
			} else if (started != null) {
				// The current top is paused and stopped before the new activity is built, as
				// Android does.
				stack.peek().pause().stop();
				launch(started.intent, started.requestCode);
				Ui.settle();
			} else if (top.isFinishing()) {
				// The finishing top is destroyed with its request code; the one below restarts,
				// receives the result when the code is not negative, then resumes.
				stack.pop().pause().stop().destroy();
				int requestCode = requestCodes.pop();
				if (!stack.isEmpty()) {
					stack.peek().restart();
					if (requestCode >= 0) {
						shadowOf(stack.peek().get()).callOnActivityResult(requestCode, shadowOf(top).getResultCode(),
								shadowOf(top).getResultIntent());
					}
					stack.peek().resume();
					Ui.settle();
				}
			} else {
				// Nothing started and nothing finishing means the stack is stable.
				return;
			}
		}
	}

	private void print() {
		Application application = RuntimeEnvironment.getApplication();
		List<Toast> toasts = shadowOf(application).getShownToasts();
		for (; toastsShown < toasts.size(); toastsShown++) {
			// The toast text is read from its shadow's "text" field.
			System.out.println("toast: " + ReflectionHelpers.getField(Shadow.extract(toasts.get(toastsShown)), "text"));
		}
		if (stack.isEmpty()) {
			return;
		}
		Activity activity = stack.peek().get();
		System.out.println("== " + activity.getClass().getSimpleName()
				+ (activity instanceof TabActivity ? " tab " + ((TabActivity) activity).getTabHost().getCurrentTabTag() : ""));
		print(activity, activity.getWindow().getDecorView());
	}

	private void print(Activity activity, View view) {
		// Hidden views and all their children are skipped.
		if (!view.isShown()) {
			return;
		}
		String name = null;
		// App resource ids carry 0x7f as their top byte; only those views and android:id/list get
		// a name.
		if (view.getId() >>> 24 == 0x7f || view.getId() == android.R.id.list) {
			name = activity.getResources().getResourceEntryName(view.getId());
		}
		if (view instanceof ListView) {
			ListView list = (ListView) view;
			System.out.println("  " + name + ": " + list.getCount() + " rows");
			for (int i = 0; i < list.getCount(); i++) {
				System.out.println("    " + i + ": " + Ui.row(list, i));
			}
			// A list is printed row by row, and its children are not visited.
			return;
		} else if (name != null && view instanceof WebView) {
			System.out.println("  " + name + ": " + shadowOf((WebView) view).getLastLoadedUrl());
		} else if (name != null && view instanceof CompoundButton) {
			System.out.println("  " + name + ": [" + (((CompoundButton) view).isChecked() ? "on" : "off") + "] "
					+ ((TextView) view).getText());
		} else if (name != null && view instanceof TextView) {
			System.out.println("  " + name + ": " + ((TextView) view).getText());
		}
		// Unnamed views print nothing, but their children are still visited.
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(activity, ((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
