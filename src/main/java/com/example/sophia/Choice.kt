package com.example.sophia

/**
 * One entry of a chat-completions reply's "choices": the message that MainActivity reads.
 */
data class Choice(
    val message: Message
)
