/*
 * Two named scrolling modes, none and regular, with no behavior attached to them here.
 */
package com.alronia.jigsaw.adapters.scrolling;

public enum ScrollingType {

    none,
    regular

}
