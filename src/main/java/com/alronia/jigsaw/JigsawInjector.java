package com.alronia.jigsaw;

/**
 * Implemented by the Application: Jigsaw views cast the application context to it to reach the
 * shared Jigsaw instance and inject themselves.
 */
public interface JigsawInjector {
    Jigsaw getJigsaw();
}
