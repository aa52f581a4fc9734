// Stand-in for React Native's Promise: keeps its outcome.
package com.facebook.react.bridge;

public class Promise {
    public boolean settled;
    /** The resolved value, or the message of a rejection. */
    public Object value;
    /** The rejection's code; null while pending or once resolved. */
    public String code;

    public void resolve(Object value) {
        this.value = value;
        settled = true;
    }

    public void reject(String code, String message) {
        this.code = code;
        resolve(message);
    }

    public void reject(Throwable throwable) {
        reject("EUNSPECIFIED", throwable.getMessage());
    }

    @Override
    public String toString() {
        return !settled ? "pending" : code == null ? "resolved " + value : "rejected " + code + ": " + value;
    }
}
