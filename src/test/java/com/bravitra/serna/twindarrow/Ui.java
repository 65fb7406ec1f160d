package com.bravitra.serna.twindarrow;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Drives the app's views as a user would; shared by the start and the tests. */
final class Ui {
	private Ui() {
	}

	/** Lets the app's background tasks, and what their results start, finish and deliver. */
	static void settle() {
		for (int round = 0; round < 2; round++) {
			CountDownLatch done = new CountDownLatch(1);
			AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
			waitFor(() -> done.getCount() == 0 && shadowOf(Looper.getMainLooper()).isIdle());
		}
	}

	/** Lets background work and the main looper run until the condition holds (10 s at most). */
	static void waitFor(BooleanSupplier condition) {
		for (int i = 0; i < 200; i++) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (condition.getAsBoolean()) {
				return;
			}
		}
		throw new AssertionError("timed out waiting");
	}

	/**
	 * The first shown view with that id name ("list" for android:id/list), a tab's indicator by its
	 * tag, or a view without id by its text.
	 */
	@SuppressWarnings("unchecked")
	static <T extends View> T find(Activity activity, String name) {
		if (activity instanceof TabActivity) {
			TabHost host = ((TabActivity) activity).getTabHost();
			List<TabHost.TabSpec> tabs = ReflectionHelpers.getField(host, "mTabSpecs");
			for (int i = 0; i < tabs.size(); i++) {
				if (tabs.get(i).getTag().equals(name)) {
					return (T) host.getTabWidget().getChildTabViewAt(i);
				}
			}
		}
		int id = name.equals("list") ? android.R.id.list
				: activity.getResources().getIdentifier(name, "id", activity.getPackageName());
		T view = find(activity.getWindow().getDecorView(), id, name);
		if (view == null) {
			throw new IllegalArgumentException("no shown view " + name);
		}
		return view;
	}

	@SuppressWarnings("unchecked")
	private static <T extends View> T find(View view, int id, String text) {
		if (!view.isShown()) {
			return null;
		}
		if (id != 0 ? view.getId() == id : view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
			return (T) view;
		}
		if (view instanceof ViewGroup && !(view instanceof ListView)) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), id, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The texts of a list's row, as the user sees them, joined by " | ". */
	static String row(ListView list, int position) {
		StringBuilder texts = new StringBuilder();
		collectTexts(list.getAdapter().getView(position, null, list), texts);
		return texts.toString();
	}

	private static void collectTexts(View view, StringBuilder texts) {
		if (view instanceof TextView) {
			texts.append(texts.length() == 0 ? "" : " | ").append(((TextView) view).getText());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collectTexts(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}

	/**
	 * Long-presses a list's row and chooses the context menu item with that id name or title (an
	 * entry of a submenu too).
	 */
	static void longPress(Activity activity, ListView list, int position, String item) {
		list.setSelection(position);
		settle();
		list.getChildAt(position - list.getFirstVisiblePosition()).performLongClick();
		Menu menu = ReflectionHelpers.getField(activity.getWindow(), "mContextMenu");
		int id = activity.getResources().getIdentifier(item, "id", activity.getPackageName());
		if (!choose(menu, id, item)) {
			menu.close();
			throw new IllegalArgumentException("no menu item " + item);
		}
	}

	private static boolean choose(Menu menu, int id, String title) {
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if ((id != 0 && item.getItemId() == id) || title.equals(String.valueOf(item.getTitle()))) {
				ReflectionHelpers.callInstanceMethod(menu, "performItemAction",
						ClassParameter.from(MenuItem.class, item), ClassParameter.from(int.class, 0));
				return true;
			}
			if (item.hasSubMenu() && choose(item.getSubMenu(), id, title)) {
				return true;
			}
		}
		return false;
	}
}
