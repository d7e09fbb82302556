/*
 * Retrofit interface for a single GET whose full URL is the action argument. It sends location,
 * package, version, debug flag and analytics ID as request headers and expects a component back.
 */
package com.alronia.jigsaw.services.api;

import com.alronia.jigsaw.components.base.AbstractComponent;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.Url;

public interface BasicJigsawApiService {

    @Headers("Accept: application/vnd.jigsaw.v6+json")
    @GET
    Call<AbstractComponent> resolve(@Url String action, @Header("X-Location") String location, @Header("X-Package") String application, @Header("X-Version") int version, @Header("X-Debug") boolean debug, @Header("X-Analytics") String analyticsID);

}
