/*
 * Renders the chat with the advisor. The screen lists the turns MainScreen passes in, in the order
 * received, and keeps the last one in view; a loading bar follows the view model's isAiLoading
 * flag. A toggled settings panel edits the API key override locally and commits it only on Save.
 * Sending hands the typed message to sendChatMessage and empties the field, and Clear asks the
 * view model to drop the whole history.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.data.model.ChatHistory
import com.example.ui.theme.CardSlate
import com.example.ui.theme.CoralWarning
import com.example.ui.theme.DarkNavyGold
import com.example.ui.theme.LightMint
import com.example.ui.theme.LuxuryGold
import com.example.ui.theme.SoftGray
import com.example.ui.viewmodel.BusinessViewModel

@Composable
fun CoachScreen(viewModel: BusinessViewModel, chatHistory: List<ChatHistory>) {
    val isAiLoading by viewModel.isAiLoading.collectAsState()
    var showAiSettings by rememberSaveable { mutableStateOf(false) }
    // The field starts from the override's value on first composition and does not follow later
    // changes to it; after that, only typing or restored saved state changes it.
    var apiKey by rememberSaveable { mutableStateOf(viewModel.geminiApiKeyOverride.value) }
    var keyMessage by rememberSaveable { mutableStateOf("") }
    var message by rememberSaveable { mutableStateOf("") }
    val listState = rememberLazyListState()

    // The newest turn sits at the bottom; keep it in view as turns arrive.
    LaunchedEffect(chatHistory.size) {
        // Keyed on the count, so each added turn scrolls to the last index (5 turns scroll to
        // index 4); clearing to an empty list skips the scroll, since index -1 does not exist.
        if (chatHistory.isNotEmpty()) listState.scrollToItem(chatHistory.size - 1)
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(onClick = { showAiSettings = !showAiSettings }) {
                Text("AI Settings")
            }
            OutlinedButton(onClick = { viewModel.clearChatHistory() }) {
                Text("Clear", color = CoralWarning)
            }
        }
        if (showAiSettings) {
            FormField("Gemini API key", apiKey, password = true) { apiKey = it }
            // The key is saved trimmed, and the message tests for blank input, which gives the
            // same answer: "  " saves an empty key and reports offline advice.
            Button(
                onClick = {
                    viewModel.setKeyOverride(apiKey.trim())
                    keyMessage = if (apiKey.isBlank()) "Key cleared: offline advice." else "API key saved."
                    showAiSettings = false
                },
                modifier = Modifier.fillMaxWidth()
            ) {
                Text("Save key")
            }
        }
        ResultText(keyMessage)
        // weight(1f) gives the list whatever height the controls leave, which keeps the message
        // field and Send button at the bottom.
        LazyColumn(
            state = listState,
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Ids serve as item keys and must be distinct, since LazyColumn rejects duplicate
            // keys; stable keys keep each turn's item identity as the list grows.
            items(chatHistory, key = { it.id }) { turn ->
                ChatTurn(turn)
            }
        }
        // With no progress value the bar is indeterminate and only shows that a reply is pending.
        if (isAiLoading) {
            LinearProgressIndicator(color = LuxuryGold, modifier = Modifier.fillMaxWidth())
        }
        FormField("Message", message) { message = it }
        // The field empties right after the text is handed over, whatever the text is; any
        // handling of blank text is up to sendChatMessage.
        Button(
            onClick = {
                viewModel.sendChatMessage(message)
                message = ""
            },
            modifier = Modifier.fillMaxWidth()
        ) {
            Text("Send")
        }
    }
}

// One turn: the owner's ("user") on the right in slate, the advisor's ("model") in navy.
@Composable
private fun ChatTurn(turn: ChatHistory) {
    // Only the exact role "user" counts as the owner; "model" and any other value render as the
    // advisor.
    val fromUser = turn.role == "user"
    // The 32dp inset on the opposite side offsets the two speakers: user cards start 32dp in, and
    // advisor cards stop 32dp short of the right edge.
    Card(
        colors = CardDefaults.cardColors(containerColor = if (fromUser) CardSlate else DarkNavyGold),
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = if (fromUser) 32.dp else 0.dp, end = if (fromUser) 0.dp else 32.dp)
    ) {
        Column(modifier = Modifier.padding(12.dp)) {
            Text(
                text = if (fromUser) "You" else "Advisor",
                style = MaterialTheme.typography.labelSmall.copy(
                    color = if (fromUser) SoftGray else LuxuryGold,
                    fontWeight = FontWeight.Bold
                )
            )
            Text(
                text = turn.message,
                style = MaterialTheme.typography.bodyMedium.copy(color = if (fromUser) LightMint else LuxuryGold)
            )
        }
    }
}
