/*
 * Holds a two-core background pool and a Gson converter that maps snake_case keys to camelCase
 * fields, set up as in the other API clients, but declares no request methods that use them.
 */
package com.belriza.simplesearchlauncher.api;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class UberApiClient {

    private static final String TAG = UberApiClient.class.getSimpleName();

    private ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(2, 5, 500,
            TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());

    private Gson gsonConverter = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
}
