// Stand-in for Google Play services' tasks API (com.google.android.gms.tasks): only the members
// the app calls. Google's push servers cannot be reached here.
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
