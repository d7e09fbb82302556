/*
 * Creates a single MemoryRegistry with no arguments when the module is built, and returns that
 * same object from every provide call.
 */
package com.belriza.simplesearchlauncher.dagger.module;

import com.belriza.simplesearchlauncher.utils.MemoryRegistry;

import dagger.Module;
import dagger.Provides;

@Module
public class MemoryRegistryModule {

    private MemoryRegistry memoryRegistry;

    public MemoryRegistryModule() {
        memoryRegistry = new MemoryRegistry();
    }

    @Provides
    public MemoryRegistry provideMemoryRegistry() {
        return memoryRegistry;
    }
}
