package com.velteno.liboffers.gui.ui.scenenodes.emitternode;

/**
 * A particle emitter; its particles start at a point, anywhere in an area, or on its perimeter.
 */
public interface EmitterNode {
    enum EmitterType { ET_POINT, ET_AREA, ET_PERIMETER }
}
