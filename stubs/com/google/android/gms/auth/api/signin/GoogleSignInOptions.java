// Stand-in for Google sign-in's options: the scopes asked for.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/** Stand-in for Play services' sign-in options: the scopes that sign-in asks for. */
public class GoogleSignInOptions {

	public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(Collections.emptySet());

	final Set<Scope> scopes;

	private GoogleSignInOptions(Set<Scope> scopes) {
		this.scopes = scopes;
	}

	public static final class Builder {
		private final Set<Scope> scopes;

		public Builder(GoogleSignInOptions options) {
			scopes = new HashSet<>(options.scopes);
		}

		public Builder requestScopes(Scope scope, Scope... more) {
			scopes.add(scope);
			scopes.addAll(Arrays.asList(more));
			return this;
		}

		public GoogleSignInOptions build() {
			return new GoogleSignInOptions(scopes);
		}
	}
}
