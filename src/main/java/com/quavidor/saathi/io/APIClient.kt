/*
 * Sends the app's JSON-bodied API requests (login, FCM token update, config, status, logout)
 * through one lazily built Retrofit instance and reports each result to a
 * RetrofitCallbackListener. Each call method builds a JsonObject holding an action name and the
 * hardware id, starts a coroutine on the IO dispatcher to create the request, then switches to the
 * main thread to await it and invoke the listener. The shared client adds device and auth headers
 * to every request by reading Factory when the request is sent, so the client never needs
 * rebuilding after login or logout. Two further private builders produce variants with string
 * conversion or optional headers.
 */
package com.quavidor.saathi.io

import android.content.pm.PackageManager
import android.text.TextUtils
import com.google.gson.JsonObject
import com.jakewharton.retrofit2.adapter.kotlin.coroutines.CoroutineCallAdapterFactory
import com.orhanobut.logger.Logger
import com.quavidor.saathi.utility.Constants
import com.quavidor.saathi.utility.Factory
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.HttpException
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory

/**
 * Holds no per-instance state; everything lives in the companion, so callers use
 * APIClient.callLoginAPI and the like without constructing anything.
 */
class APIClient {
    /**
     * Callback pair that every call method reports to, always from the main thread; the success
     * side receives the raw Response object as returned by await.
     */
    interface RetrofitCallbackListener {
        @Throws(PackageManager.NameNotFoundException::class)
        fun onSuccessResponseListener(response: Response<Any>)
        fun onFailureResponseListener()
    }

    companion object {
        /**
         * Built on first access and then shared by every call method; because headers are read per
         * request, one instance serves every login state.
         */
        val mRetrofit: Retrofit by lazy { getClient() }
        /**
         * Connect timeout in seconds; read and write timeouts are left at OkHttp's defaults.
         */
        val TIMEOUT: Long = 60

        private fun getClient(): Retrofit {
            val loggingInterceptor = HttpLoggingInterceptor(HttpLoggingInterceptor.Logger {
                Logger.d(it)
            }).apply {
                // Bodies are not logged: the login body carries the access token.
                level = HttpLoggingInterceptor.Level.HEADERS
                // OkHttp matches redacted names case-insensitively, so these values still go on
                // the wire but appear masked in the log.
                redactHeader("authorization")
                redactHeader("api-key")
            }
            // Adds the device and auth headers, plus the user id once a user is logged in
            val httpClient = OkHttpClient.Builder()
                .addInterceptor(object : Interceptor {
                    // Runs for every request before it is sent; header() replaces any value the
                    // API interface already set for these names, so these values always win.
                    override fun intercept(chain: Interceptor.Chain): okhttp3.Response {
                        val request = chain.request().newBuilder()
                            .header("DEVICE_TYPE", "ANDROID")
                            .header("DEVICE_ID", Factory.encode(Factory.deviceId))
                            .header("authorization", Factory.authorization)
                            .header("api-key", Factory.APIKey)
                        // Read on each request rather than captured at build time, so USER_ID
                        // appears as soon as Factory.user is set and disappears once it is
                        // cleared. addHeader appends, so a USER_ID already on the request would be
                        // sent twice.
                        val user = Factory.user
                        if(user != null)
                            request.addHeader("USER_ID", user.user_id.toString())
                        // Interceptors run in the order added, so the logging interceptor
                        // registered after this one sees the added headers.
                        return chain.proceed(request.build())
                    }
                })
                .addInterceptor(loggingInterceptor).connectTimeout(TIMEOUT, TimeUnit.SECONDS).build()
            // Gson converts request bodies and responses, and the coroutine adapter lets
            // APIService methods return a Deferred that the call methods await.
            return Retrofit.Builder().baseUrl(Constants.API_BASE_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(CoroutineCallAdapterFactory())
                .client(httpClient).build()
        }

        /**
         * Adds the same headers as the shared client, but responses are converted as plain strings
         * by the scalars converter and no coroutine adapter is installed, so services built on it
         * cannot return Deferred.
         */
        private fun getStringClient(): Retrofit {
            val loggingInterceptor = HttpLoggingInterceptor(HttpLoggingInterceptor.Logger {
                Logger.d(it)
            }).apply {
                level = HttpLoggingInterceptor.Level.BODY
                redactHeader("authorization")
                redactHeader("api-key")
            }
            val httpClient = OkHttpClient.Builder()
                .addInterceptor(object : Interceptor {
                    override fun intercept(chain: Interceptor.Chain): okhttp3.Response {
                        val request = chain.request().newBuilder()
                            .header("DEVICE_TYPE", "ANDROID")
                            .header("DEVICE_ID", Factory.encode(Factory.deviceId))
                            .header("authorization", Factory.authorization)
                            .header("api-key", Factory.APIKey)
                        val user = Factory.user
                        if(user != null)
                            request.addHeader("USER_ID", user.user_id.toString())
                        return chain.proceed(request.build())
                    }
                })
                .addInterceptor(loggingInterceptor).connectTimeout(TIMEOUT, TimeUnit.SECONDS).build()
            return Retrofit.Builder().baseUrl(Constants.API_BASE_URL)
                .addConverterFactory(ScalarsConverterFactory.create())
                .client(httpClient).build()
        }

        /**
         * With isInterceptor true the device and auth headers are added but USER_ID never is; with
         * false, requests go out with no added headers at all.
         */
        private fun getClient(isInterceptor: Boolean): Retrofit {
            val loggingInterceptor = HttpLoggingInterceptor(HttpLoggingInterceptor.Logger {
                Logger.d(it)
            }).apply {
                level = HttpLoggingInterceptor.Level.BODY
                redactHeader("authorization")
                redactHeader("api-key")
            }
            val httpClient : OkHttpClient
            if (isInterceptor) {
                httpClient = OkHttpClient.Builder()
                    .addInterceptor(object : Interceptor {
                        override fun intercept(chain: Interceptor.Chain): okhttp3.Response {
                            val request = chain.request().newBuilder()
                                .header("DEVICE_TYPE", "ANDROID")
                                .header("DEVICE_ID", Factory.encode(Factory.deviceId))
                                .header("authorization", Factory.authorization)
                                .header("api-key", Factory.APIKey)
                            return chain.proceed(request.build())
                        }
                    })
                    .addInterceptor(loggingInterceptor).connectTimeout(TIMEOUT, TimeUnit.SECONDS).build()
            }else
                httpClient = OkHttpClient.Builder()
                    .addInterceptor(loggingInterceptor).connectTimeout(TIMEOUT, TimeUnit.SECONDS).build()

            return Retrofit.Builder().baseUrl(Constants.API_BASE_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(CoroutineCallAdapterFactory())
                .client(httpClient).build()
        }

        /**
         * Returns at once; the listener is called later on the main thread, so callers must not
         * expect a result before this method returns.
         */
        fun callLoginAPI(retrofitCallbackListener: RetrofitCallbackListener, action: String, token: String, socialId: String, userType: String, referrer: String, language: String) {
            Logger.d("REFFER LINK $referrer")
            val paramObject = JsonObject()
            paramObject.addProperty("action", action)
            paramObject.addProperty("hardware_id", Factory.hardwareId())
            paramObject.addProperty(Constants.post_key_access_token, token)
            paramObject.addProperty(Constants.post_key_referrer, referrer)
            // Only a value equal to Constants.HINDI yields HINDI; anything else, an empty string
            // for example, is sent as ENGLISH.
            if(language == Constants.HINDI) paramObject.addProperty(Constants.post_key_language, "HINDI")
            else paramObject.addProperty(Constants.post_key_language, "ENGLISH")
            // The social id key is left out of the body entirely when socialId is empty, rather
            // than sent blank.
            if(!TextUtils.isEmpty(socialId)) paramObject.addProperty(Constants.post_key_social_id, socialId)
            paramObject.addProperty(Constants.post_key_user_type, userType)

            // Logs a deep copy with the access token removed; removing it from paramObject itself
            // would send the login without its token.
            Logger.json(paramObject.deepCopy().apply { remove(Constants.post_key_access_token) }.toString())
            val service = mRetrofit.create(APIService::class.java)
            // Each call gets a fresh scope that nothing here cancels, so the listener may fire
            // after the caller has gone away and must cope with that.
            CoroutineScope(Dispatchers.IO).launch {
                val request = service.loginUser(paramObject)
                // The request is created on IO but awaited on Main; await suspends rather than
                // blocks, so the main thread stays free while the response is pending.
                withContext(Dispatchers.Main) {
                    try {
                        // Unchecked cast that holds only if the APIService method yields a
                        // Response; otherwise the resulting ClassCastException lands in the
                        // Throwable handler and reports failure.
                        val response = request.await() as Response<Any>
                        // This call sits inside the try, so an exception thrown by
                        // onSuccessResponseListener itself is caught below and
                        // onFailureResponseListener is then called as well.
                        retrofitCallbackListener.onSuccessResponseListener(response)
                    } catch (e: HttpException) {
                        Logger.d(e)
                        // HTTP errors and every other throwable get the same treatment: the
                        // exception is logged and the listener learns nothing beyond the failure
                        // call.
                        retrofitCallbackListener.onFailureResponseListener()
                    } catch (e: Throwable) {
                        Logger.d(e)
                        retrofitCallbackListener.onFailureResponseListener()
                    }
                }
            }
        }

        /**
         * Constants.post_key_fcm serves both as the action value and as the key holding the token.
         */
        fun doUpdateFCM(fcm: String, retrofitCallbackListener: RetrofitCallbackListener) {
            val paramObject = JsonObject()
            paramObject.addProperty("action", Constants.post_key_fcm)
            paramObject.addProperty("hardware_id", Factory.hardwareId())
            paramObject.addProperty(Constants.post_key_fcm, fcm)
            val service = mRetrofit.create(APIService::class.java)
            CoroutineScope(Dispatchers.IO).launch {
                val request = service.updateFcm(paramObject)
                withContext(Dispatchers.Main) {
                    try {
                        val response = request.await() as Response<Any>
                        retrofitCallbackListener.onSuccessResponseListener(response)
                    } catch (e: HttpException) {
                        Logger.d(e)
                        retrofitCallbackListener.onFailureResponseListener()
                    } catch (e: Throwable) {
                        Logger.d(e)
                        retrofitCallbackListener.onFailureResponseListener()
                    }
                }
            }
        }


        /**
         * The body carries only the action and hardware id; the response is handed to the listener
         * uninterpreted.
         */
        fun doGetConfig(retrofitCallbackListener: RetrofitCallbackListener) {
            val paramObject = JsonObject()
            paramObject.addProperty("action", Constants.post_key_config)
            paramObject.addProperty("hardware_id", Factory.hardwareId())
            val service = mRetrofit.create(APIService::class.java)
            CoroutineScope(Dispatchers.IO).launch {
                val request = service.getConfig(paramObject)
                withContext(Dispatchers.Main) {
                    try {
                        val response = request.await() as Response<Any>
                        retrofitCallbackListener.onSuccessResponseListener(response)
                    } catch (e: HttpException) {
                        Logger.d(e)
                        retrofitCallbackListener.onFailureResponseListener()
                    } catch (e: Throwable) {
                        Logger.d(e)
                        retrofitCallbackListener.onFailureResponseListener()
                    }
                }
            }
        }

        /**
         * Action value sent by callGetStatus.
         */
        val action_saathi_status = "saathi_status"

        /**
         * Same flow as doGetConfig, but calls userStatus with the action_saathi_status action.
         */
        fun callGetStatus(retrofitCallbackListener: RetrofitCallbackListener) {
            val paramObject = JsonObject()
            paramObject.addProperty("action", action_saathi_status)
            paramObject.addProperty("hardware_id", Factory.hardwareId())
            val service = mRetrofit.create(APIService::class.java)
            CoroutineScope(Dispatchers.IO).launch {
                val request = service.userStatus(paramObject)
                withContext(Dispatchers.Main) {
                    try {
                        val response = request.await() as Response<Any>
                        retrofitCallbackListener.onSuccessResponseListener(response)
                    } catch (e: HttpException) {
                        Logger.d(e)
                        retrofitCallbackListener.onFailureResponseListener()
                    } catch (e: Throwable) {
                        Logger.d(e)
                        retrofitCallbackListener.onFailureResponseListener()
                    }
                }
            }
        }

        /**
         * Action value sent by callLogOut.
         */
        val action_logout = "logout"

        /**
         * sessionID goes to logoutUser as its own argument, outside the JSON body, which carries
         * only the action and hardware id. Headers are read when the request is sent, so clearing
         * Factory.user right after this call may drop USER_ID from the logout request.
         */
        fun callLogOut(sessionID: String, retrofitCallbackListener: RetrofitCallbackListener) {
            val paramObject = JsonObject()
            paramObject.addProperty("action", action_logout)
            paramObject.addProperty("hardware_id", Factory.hardwareId())
            val service = mRetrofit.create(APIService::class.java)
            CoroutineScope(Dispatchers.IO).launch {
                val request = service.logoutUser(sessionID, paramObject)
                withContext(Dispatchers.Main) {
                    try {
                        val response = request.await() as Response<Any>
                        retrofitCallbackListener.onSuccessResponseListener(response)
                    } catch (e: HttpException) {
                        Logger.d(e)
                        retrofitCallbackListener.onFailureResponseListener()
                    } catch (e: Throwable) {
                        Logger.d(e)
                        retrofitCallbackListener.onFailureResponseListener()
                    }
                }
            }
        }
    }
}
