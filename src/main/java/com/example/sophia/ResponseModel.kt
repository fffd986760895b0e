/*
 * Holds an ordered list of Choice entries as one immutable value with generated equality.
 */
package com.example.sophia

data class ResponseModel(
    val choices: List<Choice>
)
