package com.misatix.minecraft.network;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Url;

/** Retrofit service: a plain GET of a full URL, the body as a String. */
public interface InterfaceNetwork {
    @GET
    Call<String> googleapis(@Url String url);
}
