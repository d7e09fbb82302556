/*
 * Keeps static listener lists for startup and several load-completed events, and fans each
 * notification out to the registered listeners on one shared background executor. A loader calls a
 * notify method when its work finishes. If that event has listeners, the call queues one task, and
 * the task calls every listener, newest registration first. Startup listeners also get an
 * immediate callback when they register, provided the manager set through setLocalAppsManager
 * already reports startup as complete. So setLocalAppsManager must be called before any
 * registration that relies on that catch-up. All state is static and shared across the process.
 */
package com.belriza.simplesearchlauncher.model.managers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Lets loaders that require the LocalAppManager to have finished loading & initializing either wait
 * for the notification or start up immediately if LocalAppManager had already finished.
 */
public class LoadingNotificationsHelper
{
    public interface StartupCompletedListener {
        public void onStartupCompleted();
    }
    public interface SearchConfigLoadedListener {
        public void onSearchConfigLoaded();
    }
    public interface LocalAppsLoadedListener {
        /**
         * initialStartup is the value passed to notifyLocalAppsLoaded, forwarded as is to each
         * listener.
         */
        public void onLocalAppsLoaded(boolean initialStartup);
    }
    public interface ContactsLoadedListener {
        public void onContactsLoaded();
    }
    public interface SettingsDeeplinksLoadedListener {
        public void onSettingsDeeplinksLoaded();
    }
    public interface BrowserHistoryLoadedListener {
        public void onBrowserHistoryLoaded();
    }

    /**
     * The queue is an unbounded LinkedBlockingQueue, so the executor only ever runs its single
     * core thread, because ThreadPoolExecutor adds threads only when the queue is full.
     * Notification tasks therefore run one after another, in the order their notify calls were
     * made.
     */
    private static final ThreadPoolExecutor THREAD_POOL_EXECUTOR = new ThreadPoolExecutor(1, 10, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
    /**
     * Read only by registerStartupCompletedListener; while it is null, registration makes no
     * immediate startup callback.
     */
    private static LocalAppsManager sLocalAppsManager;
    /**
     * Copy-on-write lists let other threads register and unregister while a notification task is
     * reading the list.
     */
    private static List<StartupCompletedListener> startupCompletedListeners = new CopyOnWriteArrayList<>();
    private static List<SearchConfigLoadedListener> searchConfigLoadedListeners = new CopyOnWriteArrayList<>();
    /**
     * The remaining lists are plain ArrayLists, read from the executor thread by the notify
     * methods below.
     */
    private static List<LocalAppsLoadedListener> localAppsLoadedListeners = new ArrayList<>();
    private static List<ContactsLoadedListener> contactsLoadedListeners = new ArrayList<>();
    private static List<SettingsDeeplinksLoadedListener> settingsDeeplinksLoadedListeners = new ArrayList<>();
    private static List<BrowserHistoryLoadedListener> browserHistoryLoadedListeners = new ArrayList<>();

    public static void setLocalAppsManager( LocalAppsManager appsManager )
    {
        sLocalAppsManager = appsManager;
    }

    public static void registerStartupCompletedListener(StartupCompletedListener listener)
    {
        // Notify the new listener right away if the manager has already finished starting up.
        if (listener != null && !startupCompletedListeners.contains( listener ) ) {
            startupCompletedListeners.add( listener );
            if ( sLocalAppsManager != null && sLocalAppsManager.isStartupCompleted() )
            {
                // This catch-up call runs synchronously on the registering thread, while
                // notifyStartupCompleted calls listeners on the executor thread.
                listener.onStartupCompleted();
            }
        }
    }

    public static void unregisterStartupCompletedListener(StartupCompletedListener listener)
    {
        // Removing null or a listener that was never added leaves the list unchanged.
        startupCompletedListeners.remove( listener );
    }

    public static void registerSearchConfigLoadedListener( SearchConfigLoadedListener listener )
    {
        // There is no catch-up call here as there is for startup: a listener added after
        // notifySearchConfigLoaded has run is never told the config is loaded.
        if (listener != null && !searchConfigLoadedListeners.contains( listener ) ) {
            searchConfigLoadedListeners.add( listener );
        }
    }

    public static void unregisterSearchConfigLoadedListener(SearchConfigLoadedListener listener)
    {
        searchConfigLoadedListeners.remove( listener );
    }

    public static void notifyStartupCompleted()
    {
        // The size check runs on the calling thread. With no listeners, nothing is queued, and
        // later startup registrants rely on the isStartupCompleted check instead.
        if ( startupCompletedListeners.size() > 0 )
        {
            THREAD_POOL_EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    // Walking a snapshot lets a listener unregister itself from inside its callback
                    // without the loop skipping the next listener.
                    List<StartupCompletedListener> snapshot = new ArrayList<>( startupCompletedListeners );
                    // Counting down from the last index calls the most recently registered
                    // listener first.
                    for (int i = snapshot.size() - 1; i >= 0; i--)
                    {
                        snapshot.get(i).onStartupCompleted();
                    }
                }
            });
        }
    }

    public static void notifySearchConfigLoaded()
    {
        if ( searchConfigLoadedListeners.size() > 0 )
        {
            THREAD_POOL_EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    // The snapshot is taken when the task runs, not when notify was called, so
                    // listeners that register in between are included.
                    List<SearchConfigLoadedListener> snapshot = new ArrayList<>( searchConfigLoadedListeners );
                    for (int i = snapshot.size() - 1; i >= 0; i--)
                    {
                        snapshot.get(i).onSearchConfigLoaded();
                    }
                }
            });
        }
    }

    public static void notifyLocalAppsLoaded( final boolean initialStartup )
    {
        if ( localAppsLoadedListeners.size() > 0 )
        {
            THREAD_POOL_EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    // Counting down over the live list means that a listener removing itself only
                    // shifts entries above its index, so the lower indices still to be visited
                    // stay where they were.
                    for (int i = localAppsLoadedListeners.size() - 1; i >= 0; i--)
                    {
                        localAppsLoadedListeners.get(i).onLocalAppsLoaded( initialStartup );
                    }
                }
            });
        }
    }

    public static void notifyContactsLoaded()
    {
        if ( contactsLoadedListeners.size() > 0 )
        {
            THREAD_POOL_EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    for (int i = contactsLoadedListeners.size() - 1; i >= 0; i--)
                    {
                        contactsLoadedListeners.get(i).onContactsLoaded();
                    }
                }
            });
        }
    }

    public static void notifySettingsDeeplinksLoaded()
    {
        if ( settingsDeeplinksLoadedListeners.size() > 0 )
        {
            THREAD_POOL_EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    for (int i = settingsDeeplinksLoadedListeners.size() - 1; i >= 0; i--)
                    {
                        settingsDeeplinksLoadedListeners.get(i).onSettingsDeeplinksLoaded();
                    }
                }
            });
        }
    }

    public static void notifyBrowserHistoryLoaded()
    {
        if ( browserHistoryLoadedListeners.size() > 0 )
        {
            THREAD_POOL_EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    for (int i = browserHistoryLoadedListeners.size() - 1; i >= 0; i--)
                    {
                        browserHistoryLoadedListeners.get(i).onBrowserHistoryLoaded();
                    }
                }
            });
        }
    }
}
