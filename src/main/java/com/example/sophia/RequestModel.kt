/*
 * Bundles model and content, defaulting to temperature 0.5, 200 max_tokens and streaming off.
 */
package com.example.sophia

data class RequestModel(
    val model: String,
    val content: String,
    val temperature: Float = 0.5f,
    val max_tokens: Int = 200,
    val stream: Boolean = false
)
