/*
 * A mutable holder that pairs a value with a name and an integer code. The factories build
 * value-only, name-and-code-only, or SDK-info-derived instances.
 */
package com.galnotra.sdk;

public class TaggedValue<T> {
    public int code;
    public String name;
    public T value;

    /**
     * Value-only instances get the name "" and code 0.
     */
    public TaggedValue(T value2) {
        this("", 0, value2);
    }

    /**
     * Leaves the value null until setValue is called.
     */
    public TaggedValue(String name2, int code2) {
        this(name2, code2, null);
    }

    public TaggedValue(String name2, int code2, T value2) {
        this.value = value2;
        this.code = code2;
        this.name = name2;
    }

    /**
     * Copies the provider's name and code at call time and leaves the value null.
     */
    public static <T> TaggedValue<T> from(SdkInfoProvider sdkInfo) {
        return new TaggedValue<>(sdkInfo.getSdkName(), sdkInfo.getSdkCode());
    }

    public static <T> TaggedValue<T> of(String name2, int code2) {
        return new TaggedValue<>(name2, code2);
    }

    public static <T> TaggedValue<T> ofValue(T value2) {
        return new TaggedValue<>(value2);
    }

    public T getValue() {
        return this.value;
    }

    public int getCode() {
        return this.code;
    }

    public String getName() {
        return this.name;
    }

    public void setCode(int i) {
        this.code = i;
    }

    public void setValue(T t) {
        this.value = t;
    }

    public void setName(String str) {
        this.name = str;
    }
}
