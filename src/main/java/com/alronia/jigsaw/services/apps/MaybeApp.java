/*
 * Resolves an app described by a package name and activity name, with the package field mapped to
 * the JSON key package through Gson's SerializedName.
 */
package com.alronia.jigsaw.services.apps;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import com.google.gson.annotations.SerializedName;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@Getter
@ToString
@EqualsAndHashCode
public class MaybeApp extends App {

    @SerializedName("package")
    private String packageName;
    private String activity;

    @Override
    public App.Data resolve(Context context) {
        PackageManager pm = context.getPackageManager();
        // With activity ANY this finds the launch activity, and load then replaces the literal
        // class name set below with that activity.
        ActivityInfo info = lookup(pm, packageName, activity);

        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setClassName(packageName, activity);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Returns null when lookup found nothing, such as an uninstalled package.
        return load(pm, info, intent);
    }
}
