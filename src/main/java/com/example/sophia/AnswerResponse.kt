/*
 * Wraps a single answer string in an immutable value with generated equality and copy.
 */
package com.example.sophia

data class AnswerResponse(val answer: String)
