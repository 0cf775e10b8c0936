/* Stand-in for Play services Tasks: the listener of a Task's completion. */
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
