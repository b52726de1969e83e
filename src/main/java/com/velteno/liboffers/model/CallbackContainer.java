package com.velteno.liboffers.model;

/**
 * The outcome of a call: whether it succeeded, why not, and its result.
 */
public class CallbackContainer<T> {
    private boolean success;
    private String reason;
    private T result;

    public boolean getSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public T getResult() {
        return result;
    }

    public void setResult(T result) {
        this.result = result;
    }
}
