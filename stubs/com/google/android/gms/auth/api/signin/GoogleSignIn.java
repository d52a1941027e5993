// Stand-in for Google sign-in (not rebuilt): a device where no account is signed in until Play services' sign-in screen answers with one.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Task;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for Play services' sign-in entry point. No account is signed in on this device. Play
 * services' sign-in screen is not here: a sign-in result fails unless whoever plays that screen
 * answers with an account id and the scopes it grants; that account then stays signed in for the
 * life of the process, until sign-out.
 */
public final class GoogleSignIn {

	static GoogleSignInAccount lastAccount;

	public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
		return new GoogleSignInClient(options);
	}

	public static GoogleSignInAccount getLastSignedInAccount(Context context) {
		return lastAccount;
	}

	public static boolean hasPermissions(GoogleSignInAccount account, Scope... scopes) {
		return account != null && account.grantedScopes.containsAll(Arrays.asList(scopes));
	}

	public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
		String id = data == null ? null : data.getStringExtra(GoogleSignInClient.EXTRA_ACCOUNT_ID);
		if (id == null) {
			return new Task<>(null, new Exception("12501: sign-in cancelled"));
		}
		Set<Scope> granted = new HashSet<>();
		for (String uri : data.getStringArrayExtra(GoogleSignInClient.EXTRA_SCOPES)) {
			granted.add(new Scope(uri));
		}
		lastAccount = new GoogleSignInAccount(id, granted);
		return new Task<>(lastAccount, null);
	}
}
