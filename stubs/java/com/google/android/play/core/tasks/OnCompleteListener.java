// Stand-in for Play Core tasks (com.google.android.play.core.tasks): tasks that are already complete; listeners run at once.
package com.google.android.play.core.tasks;

public interface OnCompleteListener<ResultT> {
    void onComplete(Task<ResultT> task);
}
