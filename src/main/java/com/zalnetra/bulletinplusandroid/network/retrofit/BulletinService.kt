/*
 * Declares two form-encoded POST endpoints resolved against the base URL, each returning the raw
 * response body as an Observable.
 */
package com.zalnetra.bulletinplusandroid.network.retrofit

import io.reactivex.Observable

import okhttp3.ResponseBody

import retrofit2.http.Field
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

interface BulletinService {

    /**
     * Entries of params become extra form fields next to token, model and church_id.
     */
    @FormUrlEncoded @POST("register")
    fun sendRegistrationToken(@Field("token") token: String, @Field("model") model: String,
                              @Field("church_id") id: String, @FieldMap params: Map<String, String>): Observable<ResponseBody>

    @FormUrlEncoded @POST("statistic")
    fun sendStatistic(@Field("token") token: String, @Field("church_id") id: String): Observable<ResponseBody>
}
