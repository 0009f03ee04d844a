// Stand-in for Glide (com.bumptech.glide.request.target.ViewTarget): the view tag id Glide keeps its requests under.
package com.bumptech.glide.request.target;

public abstract class ViewTarget<T, Z> implements Target<Z> {
    private static Integer tagId;

    public static void setTagId(int tagId) {
        if (ViewTarget.tagId != null) {
            // Only a repeated call throws here; Glide also refuses once a request has used the id.
            throw new IllegalArgumentException("You cannot set the tag id more than once or change the tag id after the first request has been made");
        }
        ViewTarget.tagId = tagId;
    }
}
