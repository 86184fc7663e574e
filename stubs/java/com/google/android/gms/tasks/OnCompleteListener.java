// Stand-in for Google Play services' Tasks library (not served by a reachable registry):
// only what CoverScanner calls.
package com.google.android.gms.tasks;

public interface OnCompleteListener<T> {
    void onComplete(Task<T> task);
}
