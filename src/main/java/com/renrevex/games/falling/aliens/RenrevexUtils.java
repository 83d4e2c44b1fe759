/*
 * Static helpers shared by the game: rating prompt, purchase flag, store and Facebook links,
 * feedback email, message dialog, location lookup and signing-key logging. init stores the
 * activity, title, version name, screen width and saved purchase flag in static fields. Every
 * other method reads that activity, so init must run first, and a new activity must run it again.
 * The rating prompt keeps its counters in the "apprater" preferences, and the purchase flag lives
 * in the "internal" preferences.
 */
package com.renrevex.games.falling.aliens;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.security.MessageDigest;

public class RenrevexUtils {

	public static interface LocationCallback {

		void onLocationAcquired(Location location);

	}

	/**
	 * Reports a location through the callback at most once: at once from the network provider's
	 * cached fix, or later from the first update.
	 */
	public static void getLocation(final LocationCallback callback) {
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		Location location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		if (location != null) {
			Log.v("Ge", "Location detected (using last known location): ");
			callback.onLocationAcquired(location);
		} else {
			// With no cached fix, updates are requested with zero minimum time and distance. The
			// first update that arrives reaches the callback and ends the updates.
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, new LocationListener() {
				@Override
				public void onStatusChanged(String provider, int status, Bundle extras) {
				}

				@Override
				public void onProviderEnabled(String provider) {
				}

				@Override
				public void onProviderDisabled(String provider) {
				}

				@Override
				public void onLocationChanged(Location location) {
					Log.v("Ge", "Location detected");
					locationManager.removeUpdates(this);
					callback.onLocationAcquired(location);
				}
			});
		}
	}

	/**
	 * Set by init; the helpers here use it to start activities, read preferences and build
	 * dialogs.
	 */
	static Activity context;

	private static String title;

	public static void init(Activity context, String title) {
		RenrevexUtils.context = context;
		RenrevexUtils.title = title;

		try {
			// Only the first space-separated token of the version name is kept, so "1.4 beta"
			// becomes "1.4"; any failure, including a null version name, gives "v0.0".
			version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			version = version.split(" ")[0];
		} catch (Throwable t) {
			Log.e("Utils", "Error getting the version", t);
			version = "v0.0";
		}

		// Reset on every init, so "Remind me later" lasts only until the next init.
		rateRemindLater = false;
		// Screen width in pixels, used by showMessageDialog to size its text.
		width = context.getWindowManager().getDefaultDisplay().getWidth();

		purchased = context.getSharedPreferences("internal", Activity.MODE_PRIVATE).getBoolean("purchased", false);
	}

	public static boolean isMarketInstalled() {
		// True when at least one installed activity can handle a market search URI.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=dummy"));
		return context.getPackageManager().queryIntentActivities(intent, 0).size() > 0;
	}

	private static boolean purchased;

	public static boolean isPurchased() {
		return purchased;
	}

	public static void markAsPurchased(boolean purchase) {
		// Writes preferences only when the value changes; the static copy is updated after the
		// commit.
		if (purchased != purchase) {
			final SharedPreferences store = context.getSharedPreferences("internal", Activity.MODE_PRIVATE);
			SharedPreferences.Editor editor = store.edit();
			editor.putBoolean("purchased", purchase);
			editor.commit();
			purchased = purchase;
		}
	}

	public static void openRenrevexApps() {
		// If no app handles the market URI, startActivity throws and the same search opens as a
		// web page.
		try {
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:Example+Studio"));
			context.startActivity(i);
		} catch (Exception e) {
			Intent i = new Intent(Intent.ACTION_VIEW, Uri
					.parse("http://play.google.com/store/search?q=pub:Example+Studio"));
			context.startActivity(i);
		}
	}

	public static void openFacebookPage() {
		// Same fallback pattern: the Facebook app URI first, then the web page when starting the
		// app throws.
		try {
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/000000000000000"));
			context.startActivity(i);
		} catch (Exception e) {
			Intent i = new Intent(Intent.ACTION_VIEW, Uri
					.parse("http://www.facebook.com/pages/Example-Studio/000000000000000"));
			context.startActivity(i);
		}
	}

	private static int width;

	public static String version;

	/**
	 * rate() shows the dialog only when both thresholds are met.
	 */
	private static final int DAYS_UNTIL_PROMPT = 2;

	private static final int LAUNCHES_UNTIL_PROMPT = 3;

	public static void openFeedback() {

		// Opens a chooser for an email with the feedback address, a subject of title plus version,
		// and a body naming the device maker, model and SDK level.
		final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.setType("text/html");
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "feedback@studio.example" });
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, title + " " + version + " feedback");

		String txt = "<br/><br/>Sent from my android phone " + Build.MANUFACTURER + " " + Build.MODEL + " "
				+ Build.VERSION.SDK;
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(txt));
		context.startActivity(Intent.createChooser(emailIntent, "Feedback - Talk to us!"));
	}

	public static void openURL(String url) {
		final Intent intent = new Intent(Intent.ACTION_VIEW);
		// The default and browsable categories make the view intent resolve to apps that handle
		// browsable links.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.addCategory(Intent.CATEGORY_BROWSABLE);
		intent.setData(Uri.parse(url));
		context.startActivity(intent);
	}

	/**
	 * In-memory only: it silences rate() for the rest of this run until init resets it.
	 */
	private static boolean rateRemindLater;

	/**
	 * Logs the Base64 SHA-1 digest of each signing certificate. Base64.DEFAULT appends a line break.
	 */
	public static void printHashKey() throws Exception {

		PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(),
				PackageManager.GET_SIGNATURES);
		for (Signature signature : info.signatures) {

			MessageDigest md = MessageDigest.getInstance("SHA");
			md.update(signature.toByteArray());

			Log.i("KEY", new String(Base64.encode(md.digest(), Base64.DEFAULT)));

		}
	}

	/**
	 * Each call counts as one launch, and the caller invokes it on every main-screen event. Rating and
	 * "No, thanks" stop all prompting for good.
	 */
	public static void rate() {
		if (rateRemindLater) {
			return;
		}

		final SharedPreferences prefs = context.getSharedPreferences("apprater", Activity.MODE_PRIVATE);
		if (prefs.getBoolean("dontshowagain", false)) {
			return;
		}
		SharedPreferences.Editor editor = prefs.edit();

		// Increment launch counter
		long launch_count = prefs.getLong("launch_count", 0) + 1;
		editor.putLong("launch_count", launch_count);

		// Get date of first launch
		Long date_firstLaunch = prefs.getLong("date_firstlaunch", 0);
		// Zero marks a first call, so the current time is saved as the start of the waiting
		// period.
		if (date_firstLaunch == 0) {
			date_firstLaunch = System.currentTimeMillis();
			editor.putLong("date_firstlaunch", date_firstLaunch);
		}

		editor.commit();

		// Wait at least n days before opening
		if (launch_count >= LAUNCHES_UNTIL_PROMPT) {
			// Two days is 2 * 24 * 60 * 60 * 1000 = 172,800,000 ms, so the dialog shows on the
			// third or later call made at least that long after the first.
			if (System.currentTimeMillis() >= date_firstLaunch + (DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000)) {
				showRateDialog();
			}
		}
	}

	public static void showMessageDialog(String title, String message, final Runnable callback) {
		// Text width is the screen width minus 100, clamped to 240..600: a 1080-pixel screen gives
		// 600, 480 gives 380 and 300 gives 240.
		int localWidth = width - 100;
		if (localWidth < 240) {
			localWidth = 240;
		} else if (localWidth > 600) {
			localWidth = 600;
		}

		final Dialog dialog = new Dialog(context);
		dialog.setTitle(title);

		LinearLayout ll = new LinearLayout(context);
		ll.setOrientation(LinearLayout.VERTICAL);

		TextView tv1 = new TextView(context);
		tv1.setText(message);
		tv1.setWidth(localWidth);
		tv1.setPadding(4, 0, 4, 10);
		ll.addView(tv1);

		Button b1 = new Button(context);
		b1.setText("OK");
		b1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					dialog.dismiss();
				} catch (Throwable t) {
				}
			}
		});
		ll.addView(b1);

		// The callback runs on any dismissal, whether from OK or from the back key, and may be
		// null.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				if (callback != null) {
					callback.run();
				}
			}
		});

		dialog.setContentView(ll);
		dialog.show();

	}

	/**
	 * Sets the flag that rate() checks before counting, which ends all future prompts.
	 */
	private static void dontShowAgain() {
		SharedPreferences.Editor editor = context.getSharedPreferences("apprater", Activity.MODE_PRIVATE).edit();
		editor.putBoolean("dontshowagain", true);
		editor.commit();
	}

	private static void showRateDialog() {
		// Offers three answers: rate and never be asked again, be reminded later in this run only,
		// or never be asked again.
		final Dialog dialog = new Dialog(context);
		dialog.setTitle("Rate " + title);

		LinearLayout ll = new LinearLayout(context);
		ll.setOrientation(LinearLayout.VERTICAL);

		TextView tv1 = new TextView(context);
		tv1.setText("If you enjoy playing " + title + ", please take a moment to rate it. Thanks!");
		tv1.setWidth(240);
		tv1.setPadding(4, 0, 4, 10);
		ll.addView(tv1);

		Button b1 = new Button(context);
		b1.setText("Rate " + title);
		b1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Falls back to the web page when no app handles the market: URI.
				try {
					context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="
							+ context.getPackageName())));
				} catch (Exception e) {
					context.startActivity(new Intent(Intent.ACTION_VIEW, Uri
							.parse("http://play.google.com/store/apps/details?id=" + context.getPackageName())));
				}
				// Rating is an answer too, so the prompt does not come back.
				dontShowAgain();
				try {
					dialog.dismiss();
				} catch (Throwable t) {
				}
			}
		});
		ll.addView(b1);

		Button b2 = new Button(context);
		b2.setText("Remind me later");
		b2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Nothing is written to preferences, so the launch count keeps growing and the
				// prompt can return after the next init.
				rateRemindLater = true;
				try {
					dialog.dismiss();
				} catch (Throwable t) {
				}
			}
		});
		ll.addView(b2);

		Button b3 = new Button(context);
		b3.setText("No, thanks");
		b3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dontShowAgain();
				try {
					dialog.dismiss();
				} catch (Throwable t) {
				}
			}
		});
		ll.addView(b3);

		dialog.setContentView(ll);
		dialog.show();
	}

}
