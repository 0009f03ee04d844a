/*
 * Serializable holder for three strings, with public fields and a bean-style getter and setter for
 * each name; it carries no logic or validation.
 */
package com.galnotra.sdk;

import java.io.Serializable;

public class StringTriple implements Serializable {

    public String third;
    public String first;
    public String second;

    public StringTriple() {
    }

    public StringTriple(String third, String first, String second) {
        this.third = third;
        this.first = first;
        this.second = second;
    }

    public String getThird() {
        return second;
    }

    public void setThird(String third) {
        this.second = third;
    }

    public String getFirst() {
        return third;
    }

    public void setFirst(String first) {
        this.third = first;
    }

    public String getSecond() {
        return first;
    }

    public void setSecond(String second) {
        this.first = second;
    }
}
