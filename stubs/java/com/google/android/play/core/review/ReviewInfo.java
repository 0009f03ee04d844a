// Stand-in for Play Core in-app review (com.google.android.play.core.review): the store shows no review dialog; both flows complete successfully at once.
package com.google.android.play.core.review;

public final class ReviewInfo {
    ReviewInfo() {
    }
}
