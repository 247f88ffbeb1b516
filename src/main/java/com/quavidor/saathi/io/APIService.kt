/*
 * Declares the Retrofit calls to the backend. All five post a JSON body to the same saathi.php
 * path, so the body the caller builds is what separates one request from another.
 */
package com.quavidor.saathi.io

import com.google.gson.JsonObject
import com.quavidor.saathi.model.ConfigResponse
import com.quavidor.saathi.model.FcmResponse
import com.quavidor.saathi.model.LogoutResultResponse
import com.quavidor.saathi.model.UserDetails
import kotlinx.coroutines.Deferred
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST

interface APIService {

    @POST("saathi.php")
    fun loginUser(@Body fieldMap: JsonObject): Deferred<Response<UserDetails>>

    @POST("saathi.php")
    fun getConfig(@Body fieldMap: JsonObject): Deferred<Response<ConfigResponse>>


    @POST("saathi.php")
    fun updateFcm(@Body fieldMap: JsonObject): Deferred<Response<FcmResponse>>

    @POST("saathi.php")
    fun userStatus(@Body fieldMap: JsonObject): Deferred<Response<UserDetails>>

    /**
     * This is the only call that also sends a header, carrying the session id as SESSION_ID.
     */
    @POST("saathi.php")
    fun logoutUser(@Header("SESSION_ID") session: String, @Body fieldMap: JsonObject): Deferred<Response<LogoutResultResponse>>



}
