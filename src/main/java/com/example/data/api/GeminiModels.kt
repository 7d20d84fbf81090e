package com.example.data.api

// Request and response bodies of the Gemini generateContent call, as Gson maps them.
data class Part(val text: String)

data class Content(val parts: List<Part>, val role: String? = null)

data class GenerateContentRequest(
    val contents: List<Content>,
    val systemInstruction: Content? = null
)

data class Candidate(val content: Content?)

data class GenerateContentResponse(val candidates: List<Candidate>?)
