// Stand-in for Google sign-in's client: silent sign-in finds the account that signed in, if any; otherwise it fails and the sign-in screen is offered.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Task;

/**
 * Stand-in for Play services' sign-in client: silent sign-in finds the account that signed in until
 * sign-out; with none, it fails, so the app offers the interactive sign-in screen (the intent below, which
 * only Play services would answer: it names the scopes asked for, and an answer that signs in names
 * the account id and the scopes granted), and signing out always succeeds.
 */
public class GoogleSignInClient {

	static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
	static final String EXTRA_SCOPES = "scopes";
	static final String EXTRA_ACCOUNT_ID = "accountId";

	private final GoogleSignInOptions options;

	GoogleSignInClient(GoogleSignInOptions options) {
		this.options = options;
	}

	public Intent getSignInIntent() {
		String[] scopes = options.scopes.stream().map(Scope::getScopeUri).toArray(String[]::new);
		return new Intent(ACTION_SIGN_IN).setPackage("com.google.android.gms").putExtra(EXTRA_SCOPES, scopes);
	}

	public Task<GoogleSignInAccount> silentSignIn() {
		if (GoogleSignIn.lastAccount != null) {
			return new Task<>(GoogleSignIn.lastAccount, null);
		}
		return new Task<>(null, new Exception("4: SIGN_IN_REQUIRED"));
	}

	public Task<Void> signOut() {
		GoogleSignIn.lastAccount = null;
		return new Task<>(null, null);
	}
}
