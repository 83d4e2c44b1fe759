package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Facebook SDK 3.x session (a sign-in service, not rebuilt). It talks to no
 * server: the login and permission screens are asked for with an Intent of this stand-in's own,
 * started for result, and the result handed to onActivityResult opens the session or grants the
 * asked permissions (RESULT_OK) or fails the login (RESULT_CANCELED).
 */
public class Session {

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static final class NewPermissionsRequest {
		final Activity activity;
		final List<String> permissions;

		public NewPermissionsRequest(Activity activity, List<String> permissions) {
			this.activity = activity;
			this.permissions = permissions;
		}
	}

	/** The Intent actions and request codes of the stand-in's login and permission screens. */
	public static final String ACTION_LOGIN = "com.facebook.stub.LOGIN";
	public static final String ACTION_PERMISSIONS = "com.facebook.stub.PERMISSIONS";
	public static final String EXTRA_PERMISSIONS = "permissions";
	public static final int LOGIN_REQUEST_CODE = 0x6001;
	public static final int PERMISSIONS_REQUEST_CODE = 0x6002;

	private static Session activeSession;

	private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();
	private final List<String> permissions = new ArrayList<String>();
	private List<String> pendingPermissions;
	private SessionState state = SessionState.CREATED;

	public Session(Context context) {
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	public static void setActiveSession(Session session) {
		activeSession = session;
	}

	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
		if (activeSession == null || activeSession.isClosed()) {
			activeSession = new Session(activity);
		}
		activeSession.addCallback(callback);
		if (allowLoginUI) {
			activeSession.state = SessionState.OPENING;
			activity.startActivityForResult(new Intent(ACTION_LOGIN), LOGIN_REQUEST_CODE);
		}
		return activeSession;
	}

	public static void saveSession(Session session, Bundle bundle) {
		if (session != null) {
			bundle.putString("com.facebook.Session.state", session.state.name());
			bundle.putStringArrayList("com.facebook.Session.permissions", new ArrayList<String>(session.permissions));
		}
	}

	public void addCallback(StatusCallback callback) {
		if (callback != null && !callbacks.contains(callback)) {
			callbacks.add(callback);
		}
	}

	public void closeAndClearTokenInformation() {
		permissions.clear();
		pendingPermissions = null;
		setState(SessionState.CLOSED, null);
	}

	public List<String> getPermissions() {
		return new ArrayList<String>(permissions);
	}

	public boolean isClosed() {
		return state.isClosed();
	}

	public boolean isOpened() {
		return state.isOpened();
	}

	/**
	 * Returns false for a request code that is not one of this stand-in's screens.
	 */
	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		boolean ok = resultCode == Activity.RESULT_OK;
		if (requestCode == LOGIN_REQUEST_CODE && state == SessionState.OPENING) {
			setState(ok ? SessionState.OPENED : SessionState.CLOSED_LOGIN_FAILED,
					ok ? null : new FacebookException("Log in attempt aborted."));
			return true;
		}
		if (requestCode == PERMISSIONS_REQUEST_CODE && pendingPermissions != null) {
			if (ok) {
				for (String permission : pendingPermissions) {
					if (!permissions.contains(permission)) {
						permissions.add(permission);
					}
				}
			}
			pendingPermissions = null;
			setState(ok ? SessionState.OPENED_TOKEN_UPDATED : state, null);
			return true;
		}
		return false;
	}

	public void requestNewPublishPermissions(NewPermissionsRequest request) {
		if (!isOpened()) {
			throw new UnsupportedOperationException("Session: an attempt was made to request new permissions for a session that is not open.");
		}
		pendingPermissions = new ArrayList<String>(request.permissions);
		Intent intent = new Intent(ACTION_PERMISSIONS);
		intent.putStringArrayListExtra(EXTRA_PERMISSIONS, new ArrayList<String>(request.permissions));
		request.activity.startActivityForResult(intent, PERMISSIONS_REQUEST_CODE);
	}

	private void setState(SessionState newState, Exception exception) {
		state = newState;
		// A copy, since a callback may close the session and so call back in.
		for (StatusCallback callback : new ArrayList<StatusCallback>(callbacks)) {
			callback.call(this, newState, exception);
		}
	}
}
