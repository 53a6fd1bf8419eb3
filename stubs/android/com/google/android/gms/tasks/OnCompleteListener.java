// Stand-in for Google Play services tasks (not served by Maven Central): only the members the app calls.
package com.google.android.gms.tasks;

import androidx.annotation.NonNull;

public interface OnCompleteListener<T> {
    void onComplete(@NonNull Task<T> task);
}
