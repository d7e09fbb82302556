/*
 * Retrofit interface for a GET to the given URL with lat and lon query parameters; Retrofit leaves
 * out any query parameter passed as null.
 */
package com.alronia.jigsaw.services.api;

import com.alronia.jigsaw.services.api.models.RealtimeActionResponse;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;
import retrofit2.http.Url;

public interface BasicRealtimeApiService {

    @GET
    Call<RealtimeActionResponse> lookup(@Url String action, @Query("lat") Double latitude, @Query("lon") Double longitude);

}
