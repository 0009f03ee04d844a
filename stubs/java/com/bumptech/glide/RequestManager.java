// Stand-in for Glide (com.bumptech.glide.RequestManager).
package com.bumptech.glide;

public class RequestManager {
    private final Glide glide;

    RequestManager(Glide glide) {
        this.glide = glide;
    }

    public RequestBuilder load(String string) {
        return new RequestBuilder(glide, string);
    }
}
