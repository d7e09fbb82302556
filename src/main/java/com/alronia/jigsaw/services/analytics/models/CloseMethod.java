/*
 * Enumerates three close methods, told apart by what was touched: the view, hardware, or empty
 * space.
 */
package com.alronia.jigsaw.services.analytics.models;

public enum CloseMethod {
    VIEW_TOUCH, HARDWARE_TOUCH, EMPTY_SPACE_TOUCH
}
