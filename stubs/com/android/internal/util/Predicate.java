// Stand-in for the platform's hidden com.android.internal.util.Predicate, which Fresco 1.x's image
// pipeline refers to and which the android-all jar used here lacks.
package com.android.internal.util;

public interface Predicate<T> {
    boolean apply(T t);
}
