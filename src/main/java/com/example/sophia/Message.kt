/*
 * Pairs a role string with its prompt text in one immutable value with generated equality.
 */
package com.example.sophia

data class Message(
    val role: String,
    val prompt: String
)
