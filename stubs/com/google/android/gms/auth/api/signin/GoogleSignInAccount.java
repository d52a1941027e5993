// Stand-in for Google sign-in's account.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

import java.util.Set;

/** Stand-in for Play services' signed-in account: its player id and the scopes it granted. */
public class GoogleSignInAccount {

	final String id;
	final Set<Scope> grantedScopes;

	GoogleSignInAccount(String id, Set<Scope> grantedScopes) {
		this.id = id;
		this.grantedScopes = grantedScopes;
	}

	public String getId() {
		return id;
	}
}
