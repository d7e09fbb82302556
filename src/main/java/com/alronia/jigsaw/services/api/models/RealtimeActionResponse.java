/*
 * Gson model of a lookup response listing per-app items, with Lombok generating getters, equality
 * and toString. merge always marks the target resolved, even if no item matches. For each item
 * whose app ID equals the target's, it prepends the link and applies the shared message and
 * exclusive flag. It also sets the default flag when that app is the default item, and sets the
 * subtitle as the preferred description.
 */
package com.alronia.jigsaw.services.api.models;

import android.text.TextUtils;

import com.alronia.jigsaw.components.actions.AbstractActionComponent;
import com.google.gson.annotations.SerializedName;

import java.util.Collections;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@Getter
@EqualsAndHashCode
@ToString
public class RealtimeActionResponse {

    private String action;

    private String title;

    private String exclusive;

    @SerializedName("default_item")
    private String defaultApp;

    @SerializedName("default_message")
    private String defaultMessage;

    private List<RealtimeActionResponseItem> items = Collections.emptyList();

    @Getter
    @EqualsAndHashCode
    @ToString
    public static class RealtimeActionResponseItem {

        @SerializedName("app_id")
        private String app;

        @SerializedName("link_url")
        private String link;

        private List<String> subtitle = Collections.emptyList();

        /**
         * Replaces the Lombok getter by joining the parts with a spaced middle dot, e.g. ["Free",
         * "HD"] becomes Free · HD; an empty list gives an empty string.
         */
        public String getSubtitle() {
            return TextUtils.join(" \u00b7 ", this.subtitle);
        }

    }

    public void merge(AbstractActionComponent.ActionItem target) {
        target.setResolved(true);

        if (this.items != null) {
            for (RealtimeActionResponseItem item1 : this.items) {
                // Each matching item is applied in turn, so with several matches each link goes in
                // at index 0 and the last match's link ends up first.
                if (item1.getApp().equals(target.getAppId())) {
                    if (!TextUtils.isEmpty(item1.getLink())) {
                        target.getLinks().add(0, item1.getLink());
                    }
                    if (!TextUtils.isEmpty(this.defaultMessage)) {
                        target.setDescription(this.defaultMessage);
                    }
                    if (!TextUtils.isEmpty(this.exclusive)) {
                        target.setExclusive(true);
                    }
                    if (!TextUtils.isEmpty(this.defaultApp) && this.defaultApp.equals(item1.getApp())) {
                        target.setDefault(true);
                    }
                    String subtitle = item1.getSubtitle();
                    if (!TextUtils.isEmpty(subtitle)) {
                        target.setPreferredDescription(subtitle);
                        // The default flag may come from this pass or from before merge; either
                        // way the parent's description also gets the subtitle.
                        if (target.isDefault()) {
                            target.getParent().setDescription(subtitle);
                        }
                    }
                }
            }
        }
    }

}
