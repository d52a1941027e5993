// Stand-in for Play services' Task completion listener.
package com.google.android.gms.tasks;

/** Stand-in for Play services' completion listener of a Task. */
public interface OnCompleteListener<T> {
	void onComplete(Task<T> task);
}
