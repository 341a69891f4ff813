/*
 * Retrofit GET that fetches a BootstrapResponse from a coroutine, sending the code and app version
 * as query parameters.
 */
package com.torreza.dialer.data

import retrofit2.http.GET
import retrofit2.http.Query

interface DialerApi {
    @GET("patu-dialer/bootstrap")
    suspend fun bootstrap(
        @Query("code") code: String,
        @Query("app_version") appVersion: String,
    ): BootstrapResponse
}
