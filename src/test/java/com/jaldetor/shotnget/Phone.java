package com.jaldetor.shotnget;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;
import com.android.vending.billing.UnpaidBillingService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * The phone's part around the app under Robolectric: it grants the manifest's permissions, gives the
 * phone a device id, serves the billing stand-in for Play's intent, launches SplashActivity as the
 * launcher (or a link or file) does, runs each activity that a screen starts and hands its result
 * back when it finishes. Intents that leave the app are kept in {@link #outside}.
 */
public class Phone {

	public final Application app = RuntimeEnvironment.getApplication();
	/** Running screens, the one in front last. */
	public final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
	/** Intents that no activity of the app answers (mail, market, browser, gallery...). */
	public final List<Intent> outside = new ArrayList<>();
	private final Map<Activity, Activity> parents = new IdentityHashMap<>();
	private final Map<Activity, Intent> forResult = new IdentityHashMap<>();
	/** Reads the activity starts of the whole app (Robolectric keeps them app-wide). */
	private ShadowActivity launcher;

	public Phone() {
		this(new UnpaidBillingService());
	}

	public Phone(IBinder billing) {
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.INTERNET,
				Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
				new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"), billing);
		// Robolectric keeps the app's statics from one test to the next: each phone starts a new process
		restart();
	}

	/** Starts the app as the launcher does, or as when the uri (a link or a file) is opened. */
	public Phone launch(Uri uri) {
		Intent intent = uri == null ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				: new Intent(Intent.ACTION_VIEW, uri);
		intent.setClass(app, SplashActivity.class);
		stack.add(Robolectric.buildActivity(SplashActivity.class, intent).setup());
		launcher = shadowOf(front());
		return run(1500);
	}

	/**
	 * A new install as a user makes it: launch, welcome page, terms accepted, master password
	 * created; the main screen is then in front, and the background sync of the start
	 * (SynchroThread) has ended, as it has before a user's first scan.
	 */
	public Phone install(String password) {
		launch(null).click(R.id.BSuivant).click(R.id.BAccepter);
		type(R.id.ETNouveauMdp, password).type(R.id.ETConfirm, password).click(R.id.BValider);
		run(1000).until(() -> !running(com.jaldetor.shotnget.thread.SynchroThread.class));
		return this;
	}

	/** Whether a thread of that class (the app's background work) is alive. */
	public static boolean running(Class<? extends Thread> cls) {
		return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> cls.isInstance(t) && t.isAlive());
	}

	/** The screen in front. */
	public Activity front() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
	}

	@SuppressWarnings("unchecked")
	public <T extends Activity> T front(Class<T> cls) {
		Activity a = front();
		if (!cls.isInstance(a))
			throw new AssertionError("in front: " + (a == null ? "nothing" : a.getClass().getSimpleName()) + ", not " + cls.getSimpleName());
		return (T) a;
	}

	/** Lets time pass on the main looper (and background work end) while screens come and go. */
	public Phone run(long millis) {
		long end = System.currentTimeMillis() + Math.max(millis, 200);
		do {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			while (step())
				shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		} while (System.currentTimeMillis() < end);
		return this;
	}

	public Phone run() {
		return run(300);
	}

	public Phone click(int id) {
		front().findViewById(id).performClick();
		return run();
	}

	public Phone type(int id, String text) {
		((TextView) front().findViewById(id)).setText(text);
		return this;
	}

	/** Clicks a button of the dialog in front (DialogInterface.BUTTON_POSITIVE...). */
	public Phone answer(int which) {
		((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
		return run();
	}

	/** Picks an item of the options menu (or of one of its sub-menus) of the screen in front. */
	public Phone menu(int itemId) {
		return menu(options -> options.findItem(itemId), itemId);
	}

	/** Presses back on the screen in front. */
	public Phone back() {
		front().onBackPressed();
		return run();
	}

	private boolean step() {
		boolean moved = answerSenders();
		if (launcher == null)
			return false;
		List<Intent> results = new ArrayList<>();
		for (ShadowActivity.IntentForResult r; (r = launcher.getNextStartedActivityForResult()) != null; )
			results.add(r.intent);
		for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
			final Intent intent = next;
			moved = true;
			// a screen being set up may already have started another one (a reply handled meanwhile)
			for (ShadowActivity.IntentForResult r; (r = launcher.getNextStartedActivityForResult()) != null; )
				results.add(r.intent);
			ComponentName component = intent.resolveActivity(app.getPackageManager());
			if (intent.getComponent() == null || component == null) {
				outside.add(intent);
				continue;
			}
			Activity parent = front();
			Class<? extends Activity> cls;
			try {
				cls = Class.forName(component.getClassName()).asSubclass(Activity.class);
			} catch (ClassNotFoundException e) {
				throw new RuntimeException(e);
			}
			if (parent != null && !parent.isFinishing())
				stack.get(stack.size() - 1).pause().stop();
			ActivityController<? extends Activity> child = Robolectric.buildActivity(cls, intent).setup();
			parents.put(child.get(), parent);
			if (results.stream().anyMatch(r -> r == intent))
				forResult.put(child.get(), intent);
			stack.add(child);
		}
		for (int i = stack.size() - 1; i >= 0; i--) {
			ActivityController<? extends Activity> c = stack.get(i);
			Activity a = c.get();
			if (!a.isFinishing())
				continue;
			moved = true;
			stack.remove(i);
			// the result is the one set when the screen finished, as Android hands it on
			int resultCode = shadowOf(a).getResultCode();
			Intent resultData = shadowOf(a).getResultIntent();
			c.pause().stop().destroy();
			Activity parent = parents.remove(a);
			Intent request = forResult.remove(a);
			if (parent != null && !parent.isFinishing()) {
				ActivityController<? extends Activity> p = controllerOf(parent);
				boolean isFront = p == stack.get(stack.size() - 1);
				if (isFront)
					p.restart();
				if (request != null)
					shadowOf(parent).receiveResult(request, resultCode, resultData);
				if (isFront && !parent.isFinishing())
					p.resume();
			}
		}
		return moved;
	}

	private ActivityController<? extends Activity> controllerOf(Activity a) {
		for (ActivityController<? extends Activity> c : stack)
			if (c.get() == a)
				return c;
		return null;
	}

	/** The visible texts of the screen in front, and of its dialog if one shows. */
	public String screen() {
		StringBuilder out = new StringBuilder();
		Activity a = front();
		out.append(a == null ? "(app closed)" : a.getClass().getSimpleName()).append('\n');
		Dialog d = ShadowDialog.getLatestDialog();
		if (d != null && d.isShowing())
			texts(d.getWindow().getDecorView(), out.append("[dialog]\n"));
		else if (a != null)
			texts(a.getWindow().getDecorView(), out);
		return out.toString();
	}

	private static void texts(View v, StringBuilder out) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof WebView)
			out.append("  [page] ").append(page((WebView) v)).append('\n');
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			out.append("  ").append(((TextView) v).getText()).append('\n');
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				texts(((ViewGroup) v).getChildAt(i), out);
	}

	/** The page a WebView shows: its address, or the text of the HTML it was given. */
	public static String page(WebView web) {
		ShadowWebView shadow = shadowOf(web);
		if (shadow.getLastLoadData() == null && shadow.getLastLoadDataWithBaseURL() == null)
			return String.valueOf(web.getUrl());
		String html = shadow.getLastLoadData() != null ? shadow.getLastLoadData().data : shadow.getLastLoadDataWithBaseURL().data;
		return Uri.decode(html).replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim();
	}

	/** A still picture shows the screens' entry animations ended. */
	private static void still(View v) {
		if (v instanceof ViewGroup) {
			((ViewGroup) v).setLayoutAnimation(null);
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				still(((ViewGroup) v).getChildAt(i));
		}
	}

	/** Draws the screen in front into a PNG file. */
	public void picture(String path) throws Exception {
		View root = front().getWindow().getDecorView().getRootView();
		Dialog d = ShadowDialog.getLatestDialog();
		if (d != null && d.isShowing())
			root = d.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		still(root);
		root.draw(new android.graphics.Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(path)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/** Clicks the preference with that key on the preference screen in front. */
	public Phone preference(String key) {
		android.preference.PreferenceActivity a = front(android.preference.PreferenceActivity.class);
		android.widget.ListView list = a.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i) == a.findPreference(key))
				list.performItemClick(null, i, list.getAdapter().getItemId(i));
		return run();
	}

	/** Taps the row at pos of the list with that id on the screen in front. */
	public Phone item(int listId, int pos) {
		android.widget.ListView list = front().findViewById(listId);
		list.performItemClick(null, pos, list.getAdapter().getItemId(pos));
		return run();
	}

	/** Picks the item of the options menu (or of one of its sub-menus) that shows that title. */
	public Phone menu(String title) {
		return menu(options -> titled(options, title), title);
	}

	private Phone menu(java.util.function.Function<android.view.Menu, android.view.MenuItem> find, Object what) {
		Activity a = front();
		// the menu the screen's window made, as a screen makes it once (an action view in it), or a new one
		Object panel = org.robolectric.util.ReflectionHelpers.callInstanceMethod(a.getWindow(), "getPanelState",
				org.robolectric.util.ReflectionHelpers.ClassParameter.from(int.class, android.view.Window.FEATURE_OPTIONS_PANEL),
				org.robolectric.util.ReflectionHelpers.ClassParameter.from(boolean.class, false));
		MenuBuilder options = panel == null ? null : org.robolectric.util.ReflectionHelpers.getField(panel, "menu");
		if (options == null) {
			options = new MenuBuilder(a);
			a.onCreatePanelMenu(android.view.Window.FEATURE_OPTIONS_PANEL, options);
		}
		a.onPreparePanel(android.view.Window.FEATURE_OPTIONS_PANEL, null, options);
		android.view.MenuItem item = find.apply(options);
		if (item == null)
			throw new AssertionError("no menu item " + what + " on " + a.getClass().getSimpleName());
		a.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, item);
		return run();
	}

	private static android.view.MenuItem titled(android.view.Menu menu, String title) {
		for (int i = 0; i < menu.size(); i++) {
			android.view.MenuItem item = menu.getItem(i), sub = item.hasSubMenu() ? titled(item.getSubMenu(), title) : null;
			if (title.contentEquals(item.getTitle()))
				return item;
			if (sub != null)
				return sub;
		}
		return null;
	}

	/**
	 * The app's process ends (its files stay): the screens are gone and the app's static state is
	 * as a new process starts it. launch() then starts the app again.
	 */
	public Phone restart() {
		stack.clear();
		parents.clear();
		forResult.clear();
		launcher = null;
		com.jaldetor.shotnget.util.Var.settings = null;
		com.jaldetor.shotnget.util.Var.security = null;
		com.jaldetor.shotnget.util.Var.pwdDerivedKey = null;
		com.jaldetor.shotnget.util.Var.ListeFiches = null;
		com.jaldetor.shotnget.util.Var.ListeTmplFiches = null;
		com.jaldetor.shotnget.util.Var.LOADED = false;
		com.jaldetor.shotnget.util.Var.TPS_HOME = 0;
		com.jaldetor.shotnget.util.Var.traces = new ArrayList<>();
		com.jaldetor.shotnget.util.Var.MODIFICATIONs_FICHES = false;
		com.jaldetor.shotnget.util.Var.modeltemp = null;
		com.jaldetor.shotnget.util.Var.paramTemp = null;
		com.jaldetor.shotnget.util.Var.imgTemp = null;
		com.jaldetor.shotnget.util.Var.tempBitmap = null;
		com.jaldetor.shotnget.activity.ShotActivity.cmdEnCours = null;
		com.jaldetor.shotnget.activity.ShotActivity.CmdTraitee = null;
		com.jaldetor.shotnget.activity.ShotActivity.hasCmdPlugin = false;
		com.jaldetor.shotnget.activity.ShotActivity.url = null;
		return this;
	}

	/** The user leaves the app (home key): the screen in front pauses and stops. */
	public Phone home() {
		stack.get(stack.size() - 1).pause().stop();
		return this;
	}

	/** The user comes back to the app left with home(): the screen in front starts and resumes. */
	public Phone reopen() {
		stack.get(stack.size() - 1).restart().resume();
		return run();
	}

	/**
	 * How the apps outside answer an intent that a screen started for a result through an
	 * IntentSender (a PendingIntent, as Play's purchase screen): by default they cancel.
	 */
	public java.util.function.Function<Intent, android.app.Instrumentation.ActivityResult> outsideAnswer =
			intent -> new android.app.Instrumentation.ActivityResult(Activity.RESULT_CANCELED, null);
	private final java.util.Set<Object> sendersAnswered = java.util.Collections.newSetFromMap(new IdentityHashMap<>());

	/** Hands each screen the outside answer to its startIntentSenderForResult. */
	private boolean answerSenders() {
		boolean moved = false;
		for (ActivityController<? extends Activity> c : new ArrayList<>(stack)) {
			ShadowActivity.IntentSenderRequest r = shadowOf(c.get()).getLastIntentSenderRequest();
			if (r == null || !sendersAnswered.add(r))
				continue;
			Intent intent = shadowOf(((org.robolectric.fakes.RoboIntentSender) r.intentSender).getPendingIntent()).getSavedIntent();
			android.app.Instrumentation.ActivityResult result = outsideAnswer.apply(intent);
			shadowOf(c.get()).callOnActivityResult(r.requestCode, result.getResultCode(), result.getResultData());
			moved = true;
		}
		return moved;
	}

	/** Lets time pass until the condition holds (background work, a server's answer), 20 s at most. */
	public boolean until(java.util.function.BooleanSupplier done) {
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++)
			run(200);
		return done.getAsBoolean();
	}

	/** The phone's external storage, mounted (as an SD card in place). */
	public java.io.File sdcard() {
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		return android.os.Environment.getExternalStorageDirectory();
	}

	/**
	 * The phone's content resolver serves these bytes at uri (as a mail app its attachment), in two
	 * pieces as from a pipe: available() and one read give only the first.
	 */
	public Phone serve(Uri uri, byte[] bytes) {
		shadowOf(app.getContentResolver()).registerInputStreamSupplier(uri, () -> new java.io.SequenceInputStream(
				new java.io.ByteArrayInputStream(bytes, 0, bytes.length / 2),
				new java.io.ByteArrayInputStream(bytes, bytes.length / 2, bytes.length - bytes.length / 2)));
		return this;
	}

	/**
	 * Picks an item of the options menu (or of its sub-menus) that the screen in front already made,
	 * as a touch does; for screens whose menu cannot be made twice (an action view in it).
	 */
	public Phone menuItem(int itemId) {
		front().getWindow().performPanelIdentifierAction(android.view.Window.FEATURE_OPTIONS_PANEL, itemId, 0);
		return run();
	}

	/** The first view of that class in the tree under v (v itself included), depth first, or null. */
	public static <T extends View> T first(View v, Class<T> cls) {
		if (cls.isInstance(v))
			return cls.cast(v);
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			T found = first(((ViewGroup) v).getChildAt(i), cls);
			if (found != null)
				return found;
		}
		return null;
	}

	/** The list of the screen in front holding a row that shows the text, and that row's position. */
	private Object[] row(String text) {
		List<View> views = new ArrayList<>();
		views.add(front().getWindow().getDecorView());
		for (int v = 0; v < views.size(); v++) {
			if (views.get(v) instanceof ViewGroup)
				for (int i = 0; i < ((ViewGroup) views.get(v)).getChildCount(); i++)
					views.add(((ViewGroup) views.get(v)).getChildAt(i));
			if (!(views.get(v) instanceof ListView) || ((ListView) views.get(v)).getAdapter() == null)
				continue;
			ListView list = (ListView) views.get(v);
			for (int pos = 0; pos < list.getAdapter().getCount(); pos++) {
				View row = list.getAdapter().getView(pos, null, list);
				StringBuilder shown = new StringBuilder();
				if (row != null)
					texts(row, shown);
				if (shown.toString().contains(text))
					return new Object[] {list, pos, row};
			}
		}
		throw new AssertionError("no row showing " + text + " on " + screen());
	}

	/** Taps the row of a list that shows the text. */
	public Phone item(String text) {
		Object[] r = row(text);
		ListView list = (ListView) r[0];
		int pos = (Integer) r[1];
		list.performItemClick((View) r[2], pos, list.getAdapter().getItemId(pos));
		return run();
	}

	/** Long-presses the row of a list that shows the text and picks an item of its context menu. */
	public Phone contextItem(String text, int itemId) {
		Object[] r = row(text);
		ListView list = (ListView) r[0];
		int pos = (Integer) r[1];
		ContextMenuBuilder menu = new ContextMenuBuilder(front());
		AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo((View) r[2], pos, list.getAdapter().getItemId(pos));
		menu.setCurrentMenuInfo(info);
		front().onCreateContextMenu(menu, list, info);
		front().onMenuItemSelected(android.view.Window.FEATURE_CONTEXT_MENU, menu.findItem(itemId));
		return run();
	}

	/**
	 * The gallery answers the latest ACTION_PICK the app sent with the picture file, as a content
	 * URI whose DATA column names the file.
	 */
	public Phone pick(java.io.File picture) {
		Intent request = null;
		for (Intent i : outside)
			if (Intent.ACTION_PICK.equals(i.getAction()))
				request = i;
		if (request == null)
			throw new AssertionError("no ACTION_PICK sent");
		Uri uri = Uri.parse("content://gallery/images/" + Math.abs(picture.getPath().hashCode()));
		shadowOf(app.getContentResolver()).setCursor(uri, new BaseCursor() {
			@Override
			public boolean moveToFirst() {
				return true;
			}

			@Override
			public int getColumnIndex(String column) {
				return android.provider.MediaStore.Images.Media.DATA.equals(column) ? 0 : -1;
			}

			@Override
			public String getString(int column) {
				return picture.getPath();
			}

			@Override
			public void close() {
			}
		});
		outside.remove(request);
		shadowOf(front()).receiveResult(request, Activity.RESULT_OK, new Intent().setData(uri));
		return run();
	}
}
