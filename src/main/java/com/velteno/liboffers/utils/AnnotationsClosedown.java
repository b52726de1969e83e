package com.velteno.liboffers.utils;

/**
 * An annotated bean that can let go of what its generated class keeps statically.
 */
public interface AnnotationsClosedown {
    void annotationsClosedown();
}
