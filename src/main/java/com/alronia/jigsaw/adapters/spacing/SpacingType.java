/*
 * Two named spacing modes, none and regular, with no behavior attached to them here.
 */
package com.alronia.jigsaw.adapters.spacing;

public enum SpacingType {

    none,
    regular


}
