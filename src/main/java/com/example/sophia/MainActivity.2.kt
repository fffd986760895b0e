package com.example.sophia

import android.content.Context
import okhttp3.OkHttpClient
import java.io.BufferedReader
import java.io.InputStreamReader
import java.util.concurrent.TimeUnit

/**
 * Shared client; connect may wait two minutes, reads and writes four.
 */
val client = OkHttpClient.Builder()
    .connectTimeout(120, TimeUnit.SECONDS)
    .readTimeout(240, TimeUnit.SECONDS)
    .writeTimeout(240, TimeUnit.SECONDS)
    .build()


// Reads an asset file line by line; returns the lines read so far if an error occurs.
fun lireFichierDepuisAssets(context: Context, fileName: String): List<String> {
    val lignes = mutableListOf<String>()
    try {
        val stream = context.assets.open(fileName)
        // use closes reader and underlying asset stream even when reading fails.
        BufferedReader(InputStreamReader(stream)).use { reader ->
            reader.lineSequence().forEach { lignes.add(it) }
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }
    return lignes
}
