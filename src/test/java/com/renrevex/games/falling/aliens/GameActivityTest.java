/*
 * Tests GameActivity and RenrevexUtils with the activity launched through EngineHost, which plays
 * frames on its own thread and records engine events. Events are sent in with
 * Ge.sendEventToApplication as the engine would; the dialogs, toasts, started intents and location
 * listeners that follow are read through Robolectric shadows. Facebook login and permission
 * screens are answered by feeding results back with receiveResult.
 */
package com.renrevex.games.falling.aliens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.Session;
import com.facebook.Settings;
import com.renrevex.ge.EngineHost;
import com.renrevex.ge.Ge;
import com.renrevex.ge.GeView;
import com.renrevex.ge.system.Event;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
	/**
	 * 2 × 24 × 60 × 60 × 1000 = 172,800,000 ms; tests put the first launch 1 s past or a minute
	 * short of it.
	 */
	private static final long TWO_DAYS = 2 * 24 * 60 * 60 * 1000L;
	private ActivityController<GameActivity> controller;
	private GameActivity activity;

	@Before
	public void start() {
		controller = EngineHost.launch(GameActivity.class);
		activity = controller.get();
	}

	@After
	public void finish() throws Exception {
		// Stops the frames thread; where a test already finished the activity, only the thread is
		// stopped, as EngineHost.finish skips a destroyed activity.
		EngineHost.finish(controller);
	}

	private static void send(String name, String... attributes) {
		Event event = new Event(name);
		// Attributes come as name, value pairs: send("e", "a", "1") adds a=1, and an odd count
		// throws when reading the missing value.
		for (int i = 0; i < attributes.length; i += 2) {
			event.addAttribute(attributes[i], attributes[i + 1]);
		}
		Ge.sendEventToApplication(event);
	}

	private static List<View> children(Dialog dialog) {
		// The dialog's content frame holds one layout; its children, in order, are what the tests
		// click by index.
		ViewGroup content = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
		List<View> children = new ArrayList<View>();
		for (int i = 0; i < content.getChildCount(); i++) {
			children.add(content.getChildAt(i));
		}
		return children;
	}

	private Intent nextStarted() {
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void startShowsTheGameViewBeneathTheAdAndListensToTheEngine() {
		ViewGroup main = activity.findViewById(R.id.main);
		assertTrue(main.getChildAt(0) instanceof GeView);
		assertEquals(R.id.admob, main.getChildAt(1).getId());
		assertSame(activity, RenrevexUtils.context);
		assertFalse(Session.getActiveSession().isOpened());
		assertTrue(((Set<?>) ReflectionHelpers.getStaticField(Settings.class, "loggingBehaviors")).isEmpty());
		LocationManager locations = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		assertEquals(1, shadowOf(locations).getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).size());
		// HideAds and ShowAds toggle the ad view between GONE and VISIBLE.
		send("HideAds");
		assertEquals(View.GONE, activity.findViewById(R.id.admob).getVisibility());
		send("ShowAds");
		assertEquals(View.VISIBLE, activity.findViewById(R.id.admob).getVisibility());
	}

	private void launches(int count, long firstLaunchAgo) {
		// Sets the first-launch time firstLaunchAgo milliseconds back, then sends MainScreen count
		// times as count launches.
		activity.getSharedPreferences("apprater", 0).edit().putLong("date_firstlaunch", System.currentTimeMillis() - firstLaunchAgo).commit();
		for (int i = 0; i < count; i++) {
			send("MainScreen");
		}
	}

	@Test
	public void mainScreenAsksForARatingAfterThreeLaunchesAndTwoDays() {
		// Three launches over two days show the rating dialog; its child at index 1 opens the
		// store page and closes the dialog.
		launches(3, TWO_DAYS + 1000);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Rate Falling Aliens", shadowOf(dialog).getTitle().toString());
		children(dialog).get(1).performClick();
		assertEquals(Uri.parse("market://details?id=com.renrevex.games.falling.aliens"), nextStarted().getData());
		assertFalse(dialog.isShowing());
		ShadowDialog.reset();
		// Once answered, a later MainScreen shows no dialog.
		send("MainScreen");
		assertNull(ShadowDialog.getLatestDialog());
		activity.getSharedPreferences("apprater", 0).edit().clear().commit();
		// With prefs cleared and only a browser left, the same button opens the store's web page
		// instead.
		browserOnly();
		launches(3, TWO_DAYS + 1000);
		children(ShadowDialog.getLatestDialog()).get(1).performClick();
		assertEquals(Uri.parse("http://play.google.com/store/apps/details?id=com.renrevex.games.falling.aliens"), nextStarted().getData());
	}

	@Test
	public void ratingWaitsForThreeLaunchesAndTwoDaysAndHonoursTheAnswer() {
		// Two launches are one short; five more with the first launch a minute under two days
		// still show nothing, so both limits must hold.
		launches(2, TWO_DAYS + 1000);
		assertNull(ShadowDialog.getLatestDialog());
		launches(5, TWO_DAYS - 60000);
		assertNull(ShadowDialog.getLatestDialog());
		launches(1, TWO_DAYS + 1000);
		// The answer at index 2 holds off the dialog only until RenrevexUtils.init runs again.
		children(ShadowDialog.getLatestDialog()).get(2).performClick();
		ShadowDialog.reset();
		send("MainScreen");
		assertNull(ShadowDialog.getLatestDialog());
		RenrevexUtils.init(activity, "Falling Aliens");
		send("MainScreen");
		// The answer at index 3 keeps it away even after init.
		children(ShadowDialog.getLatestDialog()).get(3).performClick();
		ShadowDialog.reset();
		RenrevexUtils.init(activity, "Falling Aliens");
		send("MainScreen");
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void feedbackOpensTheFacebookPageOrElseTheWebPage() {
		send("Feedback");
		// Feedback tries an fb: link first, and falls back to an http page when only a browser can
		// open links.
		assertEquals("fb", nextStarted().getData().getScheme());
		browserOnly();
		send("Feedback");
		assertEquals("http", nextStarted().getData().getScheme());
	}

	/** Leaves only a browser to open a link; starting anything else throws. */
	private void browserOnly() {
		// checkActivities makes startActivity throw when no activity matches; the one filter
		// matches VIEW with the default category and the http scheme only, so market: and fb:
		// links fail.
		shadowOf(activity.getApplication()).checkActivities(true);
		ComponentName browser = new ComponentName("org.example.browser", "Browser");
		IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
		web.addCategory(Intent.CATEGORY_DEFAULT);
		web.addDataScheme("http");
		shadowOf(activity.getPackageManager()).addActivityIfNotPresent(browser);
		shadowOf(activity.getPackageManager()).addIntentFilterForActivity(browser, web);
	}

	private ShadowActivity.IntentForResult screen(String action) {
		// Takes the next screen started for a result and checks its action, failing on a mismatch.
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(action, started.intent.getAction());
		return started;
	}

	private void answer(String action, int result) {
		shadowOf(activity).receiveResult(screen(action).intent, result, null);
	}

	private void share() {
		// Each attribute goes into the story shown by the feed dialog, such as title at child 0
		// and picture at child 4.
		send("ShareLevel", "title", "Level 3", "caption", "Cleared", "description", "All aliens down", "link", "http://example.org/l3", "picture", "http://example.org/l3.png");
	}

	private Object pendingStory() {
		return ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "facebookUtils"), "pendingStory");
	}

	@Test
	public void shareLevelLogsInAsksToPublishAndPostsTheStory() {
		share();
		// Login alone shows nothing; the feed dialog waits for the publish permission.
		answer(Session.ACTION_LOGIN, Activity.RESULT_OK);
		assertNull(ShadowToast.getLatestToast());
		assertNull(ShadowDialog.getLatestDialog());
		answer(Session.ACTION_PERMISSIONS, Activity.RESULT_OK);
		List<View> feed = children(ShadowDialog.getLatestDialog());
		assertEquals("Level 3", ((TextView) feed.get(0)).getText().toString());
		assertEquals("http://example.org/l3.png", ((TextView) feed.get(4)).getText().toString());
		// Child 5 posts the story and clears it.
		feed.get(5).performClick();
		assertNull(pendingStory());
		ShadowDialog.reset();
		share();
		// With the session open and permission granted, a second share goes straight to the feed
		// dialog.
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void deniedPermissionToastsAndClosesTheSession() {
		share();
		answer(Session.ACTION_LOGIN, Activity.RESULT_OK);
		answer(Session.ACTION_PERMISSIONS, Activity.RESULT_CANCELED);
		// A refused permission toasts, closes the session and shows no feed dialog, so the next
		// share starts with login again.
		assertEquals("Permission to post denied.", ShadowToast.getTextOfLatestToast());
		assertTrue(Session.getActiveSession().isClosed());
		assertNull(ShadowDialog.getLatestDialog());
		share();
		screen(Session.ACTION_LOGIN);
	}

	@Test
	public void feedDialogErrorToastsAndKeepsTheStory() {
		share();
		answer(Session.ACTION_LOGIN, Activity.RESULT_OK);
		answer(Session.ACTION_PERMISSIONS, Activity.RESULT_OK);
		// Child 6 cancels the post: a toast says so and the story stays for another try.
		children(ShadowDialog.getLatestDialog()).get(6).performClick();
		assertEquals("User canceled the post.", ShadowToast.getTextOfLatestToast());
		assertEquals("Level 3", ReflectionHelpers.getField(pendingStory(), "title"));
	}

	@Test
	public void sessionIsSavedWithTheStateAndClosedWithTheActivity() throws Exception {
		share();
		answer(Session.ACTION_LOGIN, Activity.RESULT_OK);
		Bundle state = new Bundle();
		controller.saveInstanceState(state);
		// The session state is saved under com.facebook.Session.state; destroying the activity
		// closes the session.
		assertEquals("OPENED", state.getString("com.facebook.Session.state"));
		EngineHost.finish(controller);
		assertTrue(Session.getActiveSession().isClosed());
	}

	@Test
	public void locationVersionPurchaseAndHashKey() throws Exception {
		LocationManager locations = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		List<Location> found = new ArrayList<Location>();
		Location last = new Location(LocationManager.NETWORK_PROVIDER);
		shadowOf(locations).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, last);
		// A last known location is handed over at once; with none known, the callback waits for
		// the next update.
		RenrevexUtils.getLocation(found::add);
		shadowOf(locations).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, null);
		RenrevexUtils.getLocation(found::add);
		Location update = new Location(LocationManager.NETWORK_PROVIDER);
		update.setLatitude(1);
		shadowOf(locations).simulateLocation(update);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, found.size());
		assertSame(last, found.get(0));
		assertEquals(1, found.get(1).getLatitude(), 0);
		// The listener was removed after its one update, so a second update adds nothing.
		shadowOf(locations).simulateLocation(update);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, found.size());
		assertTrue(shadowOf(locations).getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).isEmpty());

		PackageInfo info = shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName());
		info.versionName = "1.2 beta";
		info.signatures = new Signature[] { new Signature(new byte[] { 1, 2, 3 }) };
		RenrevexUtils.init(activity, "Falling Aliens");
		// A version name of 1.2 beta becomes 1.2; with no name the version is v0.0.
		assertEquals("1.2", RenrevexUtils.version);
		info.versionName = null;
		RenrevexUtils.init(activity, "Falling Aliens");
		assertEquals("v0.0", RenrevexUtils.version);

		assertFalse(RenrevexUtils.isPurchased());
		RenrevexUtils.markAsPurchased(true);
		RenrevexUtils.init(activity, "Falling Aliens");
		assertTrue(RenrevexUtils.isPurchased());

		RenrevexUtils.printHashKey();
		// The expected key is the Base64 of the SHA digest of the one signature's bytes, logged
		// under the tag KEY.
		String key = Base64.encodeToString(MessageDigest.getInstance("SHA").digest(new byte[] { 1, 2, 3 }), 0);
		assertEquals(key, ShadowLog.getLogsForTag("KEY").get(0).msg);
	}

	@Test
	public void marketFeedbackAndUrlsOpenTheirScreens() {
		// Market counts as installed only once something resolves a market search intent.
		assertFalse(RenrevexUtils.isMarketInstalled());
		ResolveInfo market = new ResolveInfo();
		market.activityInfo = shadowOf(activity.getPackageManager()).addActivityIfNotPresent(new ComponentName("org.example.market", "Market"));
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=dummy")), market);
		assertTrue(RenrevexUtils.isMarketInstalled());
		RenrevexUtils.openRenrevexApps();
		assertEquals("market", nextStarted().getData().getScheme());
		RenrevexUtils.openFeedback();
		// Feedback carries the mail intent in EXTRA_INTENT of the started intent.
		Intent mail = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Falling Aliens 1.0 feedback", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		RenrevexUtils.openURL("http://example.org/help");
		Intent url = nextStarted();
		assertEquals(Uri.parse("http://example.org/help"), url.getData());
		assertTrue(url.hasCategory(Intent.CATEGORY_BROWSABLE));
	}

	@Test
	public void messageDialogClampsItsWidthAndCallsBackOnAnyDismissal() {
		int[] calls = { 0 };
		RenrevexUtils.showMessageDialog("Hi", "Text", () -> calls[0]++);
		Dialog dialog = ShadowDialog.getLatestDialog();
		// On the default screen the message width is capped at 240; on a w1080dp screen at 600.
		assertEquals(240, ((TextView) children(dialog).get(0)).getMaxWidth());
		dialog.cancel();
		// Dialog cancel and dismiss callbacks arrive as main-looper messages, so the looper is
		// idled before counting.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, calls[0]);
		RuntimeEnvironment.setQualifiers("w1080dp-h1920dp");
		RenrevexUtils.init(activity, "Falling Aliens");
		RenrevexUtils.showMessageDialog("Hi", "Text", () -> calls[0]++);
		dialog = ShadowDialog.getLatestDialog();
		assertEquals(600, ((TextView) children(dialog).get(0)).getMaxWidth());
		children(dialog).get(1).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, calls[0]);
	}
}
