/*
 * Immutable text record of title, description and source, compared by value.
 */
package com.example.ui.viewmodel

data class WealthPrinciple(
    val title: String,
    val description: String,
    val source: String
)
