/*
 * Posts a game story to a Facebook feed through the SDK's feed dialog, logging in and asking for
 * publish permission first when needed. The constructor installs a fresh active Session with this
 * object as its status callback. confirmFacebookPost stores the story and then either shows the
 * dialog at once or opens the session, after which call() steps through publishState until
 * publishStory runs. The owning activity must forward onActivityResult, onSaveInstanceState and
 * onDestroy, so the session sees login results and is saved and closed.
 */
package com.renrevex.games.falling.aliens;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.facebook.FacebookException;
import com.facebook.LoggingBehavior;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.Settings;
import com.facebook.widget.WebDialog;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class FacebookUtils implements Session.StatusCallback {

	/**
	 * publishStory copies these fields into the feed dialog's parameters, with title going under
	 * the "name" key.
	 */
	public static class PostStory {
		String caption;

		String description;

		String link;

		String picture;

		String title;
	}

	/**
	 * READY waits for an open session, PERMISSION waits for the answer to a permission request,
	 * PUBLISH means the dialog should be shown, and PUBLISHING means it has been; only a closed
	 * session returns the state to READY.
	 */
	private enum PublishState {
		READY, PERMISSION, PUBLISH, PUBLISHING;
	}

	private static final List<String> PERMISSIONS = Arrays.asList("publish_actions");

	private final Activity context;

	/**
	 * Kept until the dialog reports success, so a failed post leaves it in place for the next
	 * publishStory.
	 */
	private PostStory pendingStory = null;

	private PublishState publishState = PublishState.READY;

	public FacebookUtils(Activity context) {
		this.context = context;

		// Access tokens will appear in the SDK's log output, in debug builds only.
		if (BuildConfig.DEBUG) {
			Settings.addLoggingBehavior(LoggingBehavior.INCLUDE_ACCESS_TOKENS);
		}

		Session session = new Session(context.getApplicationContext());
		session.addCallback(this);
		Session.setActiveSession(session);
	}

	/**
	 * True when every element of subset is in superset; an empty subset gives true.
	 */
	private boolean isSubsetOf(Collection<String> subset, Collection<String> superset) {
		for (String string : subset) {
			if (!superset.contains(string)) {
				return false;
			}
		}
		return true;
	}

	private void publishStory() {
		Session session = Session.getActiveSession();

		// Does nothing without a pending story or an open session.
		if (pendingStory != null && session.isOpened()) {
			Bundle postParams = new Bundle();
			postParams.putString("name", pendingStory.title);
			postParams.putString("caption", pendingStory.caption);
			postParams.putString("description", pendingStory.description);
			postParams.putString("link", pendingStory.link);
			postParams.putString("picture", pendingStory.picture);

			WebDialog dialog = (new WebDialog.FeedDialogBuilder(context, Session.getActiveSession(), postParams))
					.setOnCompleteListener(new WebDialog.OnCompleteListener() {
						@Override
						public void onComplete(Bundle values, FacebookException error) {
							if (error != null) {
								Toast.makeText(context, error.getMessage(), Toast.LENGTH_SHORT).show();
							} else {
								pendingStory = null;
							}
						}
					}).build();
			dialog.show();
		}
	}

	/**
	 * Runs on each session state change. A session that already holds publish_actions goes from
	 * READY to PUBLISH in one call and publishes; otherwise the request goes out and the grant is
	 * checked on a later call.
	 */
	@Override
	public void call(Session session, SessionState state, Exception exception) {
		if (publishState == PublishState.READY && session.isOpened()) {
			publishState = PublishState.PERMISSION;
			List<String> permissions = session.getPermissions();
			if (!isSubsetOf(PERMISSIONS, permissions)) {
				session.requestNewPublishPermissions(new Session.NewPermissionsRequest(context, PERMISSIONS));
			} else {
				publishState = PublishState.PUBLISH;
			}
		} else if (publishState == PublishState.PERMISSION && session.isOpened()) {
			// The answer to the permission request, which comes in a later call.
			List<String> permissions = session.getPermissions();
			if (!isSubsetOf(PERMISSIONS, permissions)) {
				Toast.makeText(context, "Permission to post denied.", Toast.LENGTH_LONG).show();
				// A refusal closes the session, and the isClosed check at the end of this method
				// resets the state to READY once the session reports closed.
				session.closeAndClearTokenInformation();
			} else {
				publishState = PublishState.PUBLISH;
			}
		}

		if (publishState == PublishState.PUBLISH) {
			publishState = PublishState.PUBLISHING;
			publishStory();
		}

		if (session.isClosed()) {
			publishState = PublishState.READY;
		}
	}

	/**
	 * Once the state reaches PUBLISHING it stays there while the session is open, so later stories
	 * take the direct publishStory branch here.
	 */
	public void confirmFacebookPost(PostStory story) {
		pendingStory = story;

		if (Session.getActiveSession().isOpened()) {
			publishStory();
		} else {
			// True allows the login UI; the result comes back through onActivityResult and then
			// call().
			Session.openActiveSession(context, true, this);
		}
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Session.getActiveSession().onActivityResult(context, requestCode, resultCode, data);
	}

	public void onDestroy() {
		if (!Session.getActiveSession().isClosed()) {
			Session.getActiveSession().closeAndClearTokenInformation();
		}

	}

	public void onSaveInstanceState(Bundle bundle) {
		Session.saveSession(Session.getActiveSession(), bundle);
	}
}
