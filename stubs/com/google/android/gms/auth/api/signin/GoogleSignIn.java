// Stand-in for Google sign-in (not rebuilt): a device where no account is signed in.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Task;

import java.util.Arrays;

/**
 * Stand-in for Play services' sign-in entry point. No account is signed in on this device, and the
 * sign-in screen of Play services is not here to return one: a sign-in result always fails.
 */
public final class GoogleSignIn {

	public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
		return new GoogleSignInClient(options);
	}

	public static GoogleSignInAccount getLastSignedInAccount(Context context) {
		return null;
	}

	public static boolean hasPermissions(GoogleSignInAccount account, Scope... scopes) {
		return account != null && account.grantedScopes.containsAll(Arrays.asList(scopes));
	}

	public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
		return new Task<>(null, new Exception("12501: sign-in cancelled"));
	}
}
