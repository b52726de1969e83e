package com.velteno.liboffers.utils;

/**
 * A Velteno dependency is not present in the application. The actual
 * dependency is supplied in the message.
 */
public class VeltenoDependencyException extends IllegalStateException {

    private static final long serialVersionUID = -7018514505313415688L;

    /**
     * The dependency name becomes the message and inner becomes the cause.
     */
    public VeltenoDependencyException(final String dependency, final Throwable inner) {
        super(dependency, inner);
    }
}
