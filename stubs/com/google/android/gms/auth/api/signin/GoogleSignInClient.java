// Stand-in for Google sign-in's client: silent sign-in fails, the sign-in screen is offered.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.tasks.Task;

/**
 * Stand-in for Play services' sign-in client on a device where no Google account is signed in:
 * silent sign-in fails, so the app offers the interactive sign-in screen (the intent below, which
 * only Play services would answer), and signing out always succeeds.
 */
public class GoogleSignInClient {

	static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

	GoogleSignInClient(GoogleSignInOptions options) {
	}

	public Intent getSignInIntent() {
		return new Intent(ACTION_SIGN_IN).setPackage("com.google.android.gms");
	}

	public Task<GoogleSignInAccount> silentSignIn() {
		return new Task<>(null, new Exception("4: SIGN_IN_REQUIRED"));
	}

	public Task<Void> signOut() {
		return new Task<>(null, null);
	}
}
