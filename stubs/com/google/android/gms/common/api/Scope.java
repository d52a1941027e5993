// Stand-in for Play services' OAuth scope.
package com.google.android.gms.common.api;

/** Stand-in for Play services' OAuth scope: a name, equal to another scope of the same name. */
public final class Scope {

	private final String uri;

	public Scope(String uri) {
		this.uri = uri;
	}

	public String getScopeUri() {
		return uri;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Scope && uri.equals(((Scope) o).uri);
	}

	@Override
	public int hashCode() {
		return uri.hashCode();
	}
}
