/*
 * Builds one JsonHelper at construction from a Context and ten entity managers, then returns that
 * instance from every provideJsonHelper() call, so all injected users share it.
 */
package com.belriza.simplesearchlauncher.dagger.module;

import android.content.Context;

import com.belriza.simplesearchlauncher.model.managers.BrowserHistoryManager;
import com.belriza.simplesearchlauncher.model.managers.CalendarEventManager;
import com.belriza.simplesearchlauncher.model.managers.ContactEntityManager;
import com.belriza.simplesearchlauncher.model.managers.JsonHelper;
import com.belriza.simplesearchlauncher.model.managers.LocalAppsManager;
import com.belriza.simplesearchlauncher.model.managers.MusicEntityManager;
import com.belriza.simplesearchlauncher.model.managers.PlaceEntityManager;
import com.belriza.simplesearchlauncher.model.managers.RemoteAppEntityManager;
import com.belriza.simplesearchlauncher.model.managers.SettingsDeeplinkManager;
import com.belriza.simplesearchlauncher.model.managers.SuggestionEntityManager;
import com.belriza.simplesearchlauncher.model.managers.TvContentEntityManager;

import dagger.Module;
import dagger.Provides;

@Module
public class JsonHelperModule {
  private JsonHelper jsonHelper;
  /**
   * Every manager listed must be constructed before this module, since all of them are handed
   * directly to JsonHelper. They are passed on positionally in the order received, so adding or
   * removing a manager means changing this parameter list and the JsonHelper call together,
   * keeping both in the same order.
   */
  public JsonHelperModule(Context context, LocalAppsManager localAppsManager,
                          ContactEntityManager contactEntityManager,
                          PlaceEntityManager placeEntityManager,
                          TvContentEntityManager tvContentEntityManager,
                          MusicEntityManager musicEntityManager,
                          SuggestionEntityManager suggestionEntityManager,
                          CalendarEventManager calendarEventManager,
                          BrowserHistoryManager browserHistoryManager,
                          SettingsDeeplinkManager settingsDeeplinkManager,
                          RemoteAppEntityManager remoteAppEntityManager) {
    jsonHelper = new JsonHelper(context, localAppsManager, contactEntityManager,
            placeEntityManager, tvContentEntityManager, musicEntityManager, suggestionEntityManager, calendarEventManager,
            browserHistoryManager, settingsDeeplinkManager, remoteAppEntityManager);
  }

  @Provides
  public JsonHelper provideJsonHelper(){
    return jsonHelper;
  }
}
