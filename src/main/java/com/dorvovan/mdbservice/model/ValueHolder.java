/*
 * Wraps a single string, set once in the constructor and never changed.
 */
package com.dorvovan.mdbservice.model;

public class ValueHolder {
    private String value;

    public ValueHolder(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
