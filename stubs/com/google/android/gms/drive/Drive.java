// Stand-in for Play services' Drive: the app-folder scope that sign-in asks for.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.Scope;

/** Stand-in for Play services' Drive: only the app-folder scope that sign-in asks for. */
public final class Drive {
	public static final Scope SCOPE_APPFOLDER = new Scope("https://www.googleapis.com/auth/drive.appdata");
}
