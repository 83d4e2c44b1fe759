/*
 * Hosts the game engine view and answers engine events with native actions: ad visibility, the
 * rating prompt, the Facebook page and story sharing. onCreate sets up RenrevexUtils and
 * FacebookUtils and registers the engine listener. The lifecycle overrides forward activity
 * results, saved state and destruction to FacebookUtils.
 */
package com.renrevex.games.falling.aliens;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.renrevex.ge.Ge;
import com.renrevex.ge.GeActivity;
import com.renrevex.ge.system.Event;
import com.renrevex.ge.system.EventListener;

public class GameActivity extends GeActivity {

	/**
	 * Forwarding lets the Facebook session complete a login that FacebookUtils started.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		facebookUtils.onActivityResult(requestCode, resultCode, data);
	}

	private FacebookUtils facebookUtils;

	private View adView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before anything below, because the static RenrevexUtils state is set here.
		RenrevexUtils.init(this, "Falling Aliens");

		setContentView(R.layout.main);
		facebookUtils = new FacebookUtils(this);

		RelativeLayout rl = (RelativeLayout) findViewById(R.id.main);
		// Index 0 puts the engine view beneath the layout's other children, such as the ad view.
		rl.addView(createGeView(false), 0);

		adView = findViewById(R.id.admob);

		// The callback ignores the location it receives.
		RenrevexUtils.getLocation(new RenrevexUtils.LocationCallback() {

			@Override
			public void onLocationAcquired(Location location) {

			}
		});

		Ge.setEventListener(new EventListener() {

			@Override
			public void onEvent(final Event evt) {
				// The handler changes views, so the work is moved onto the UI thread; event names
				// not matched below are ignored.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if ("ShowAds".equals(evt.getName())) {
							adView.setVisibility(View.VISIBLE);
						} else if ("HideAds".equals(evt.getName())) {
							adView.setVisibility(View.GONE);
						} else if ("MainScreen".equals(evt.getName())) {
							// Each visit to the main screen counts as one launch toward the rating
							// prompt.
							RenrevexUtils.rate();
						} else if ("Feedback".equals(evt.getName())) {
							RenrevexUtils.openFacebookPage();
						} else if ("ShareLevel".equals(evt.getName())) {
							// Story fields come straight from the event's attributes and reach the
							// feed dialog as given.
							FacebookUtils.PostStory story = new FacebookUtils.PostStory();
							story.title = evt.getAttribute("title");
							story.caption = evt.getAttribute("caption");
							story.description = evt.getAttribute("description");
							story.link = evt.getAttribute("link");
							story.picture = evt.getAttribute("picture");
							facebookUtils.confirmFacebookPost(story);
						}
					}
				});
			}
		});

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		facebookUtils.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		facebookUtils.onSaveInstanceState(outState);
	}

}
