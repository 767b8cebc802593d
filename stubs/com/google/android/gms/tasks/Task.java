// Stand-in for Play services' Task, holding a result that is already there.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

public class Task<T> {
    private final T result;
    public Task(T result){this.result=result;}
    // Listeners hear on the main thread, later, as with the real Task.
    public Task<T> addOnSuccessListener(OnSuccessListener<? super T> listener){new Handler(Looper.getMainLooper()).post(()->listener.onSuccess(result));return this;}
}
