/*
 * Decides whether a transaction counts as money set aside for wealth: only expenses qualify,
 * matched by keywords in the category or purpose.
 */
package com.example.ui.viewmodel

import com.example.data.model.Transaction

fun isWealthAllocationTransaction(tx: Transaction): Boolean {
    if (tx.type != "EXPENSE") return false
    // Trimming and lowercasing make the checks ignore case and surrounding spaces, so " Savings "
    // matches "saving".
    val cat = tx.category.trim().lowercase()
    val purpose = tx.definitePurpose.trim().lowercase()
    
    // Matches English or Swahili investment/saving keywords
    return cat == "investment" || 
           cat.contains("invest") || 
           cat.contains("saving") ||
           cat.contains("akiba") ||
           cat.contains("uwekezaji") ||
           cat.contains("hifadhi") ||
           purpose.contains("pay yourself first") ||
           purpose.contains("jilipe kwanza")
}
