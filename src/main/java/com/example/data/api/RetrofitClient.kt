package com.example.data.api

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitClient {
    // The real service, unless the JVM property gemini.base.url names another (e.g. a local
    // stand-in at http://127.0.0.1:PORT/).
    private val baseUrl: String
        get() = System.getProperty("gemini.base.url") ?: "https://generativelanguage.googleapis.com/"

    val service: GeminiApiService
        get() = Retrofit.Builder()
            .baseUrl(baseUrl)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(GeminiApiService::class.java)
}
