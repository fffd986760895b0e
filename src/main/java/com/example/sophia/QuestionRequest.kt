/*
 * Holds a single question string in an immutable value with generated equality and copy.
 */
package com.example.sophia

data class QuestionRequest(
    val question: String
)
