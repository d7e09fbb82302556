/*
 * Holds a single CalendarEventManager created from the Context passed to the constructor, and
 * hands out that same object each time the graph asks for one.
 */
package com.belriza.simplesearchlauncher.dagger.module;

import android.content.Context;

import com.belriza.simplesearchlauncher.model.managers.CalendarEventManager;

import dagger.Module;
import dagger.Provides;

@Module
public class CalendarEventManagerModule {
    private CalendarEventManager calendarEventManager;
    public CalendarEventManagerModule(Context context) {
        calendarEventManager = new CalendarEventManager(context);
    }

    @Provides
    public CalendarEventManager provideCalendarEventManager() {
        return calendarEventManager;
    }
}
