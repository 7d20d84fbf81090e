/*
 * Drives the coach tab through the real activity. Each test passes the gates, stores one 1,500,000
 * TZS sale through the view model and opens the tab, then checks both the screen and the view
 * model's chat history. Without a saved key, the reply is built offline from the stored figures.
 * With a key, the app posts to whatever base URL the gemini.base.url property names: here a local
 * MockWebServer that serves its queued responses in order. tearDown clears that property and stops
 * the server after each test.
 */
package com.example

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The AI Coach tab: offline advice, the keyed Gemini call against a local server, clearing. */
@RunWith(RobolectricTestRunner::class)
class CoachTest {
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * freshAppPerTest is the outer rule, so its cleanup runs only after the compose rule has
     * closed the activity.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(freshAppPerTest()).around(compose)

    private val server = MockWebServer()

    @After
    fun tearDown() {
        System.clearProperty("gemini.base.url")
        server.shutdown()
    }

    /** Past the gates with one sale stored, on the coach tab. */
    private fun openCoachWithSale() {
        compose.passGates()
        // The write runs asynchronously, so the wait below is needed before the tab can show the
        // figures.
        compose.runOnUiThread { compose.viewModel.logTransaction("INCOME", 1_500_000.0, "Sales", "Shop sales", "") }
        compose.waitUntil(10_000) { compose.viewModel.transactions.value.size == 1 }
        compose.onNodeWithText("AI Coach").performClick()
    }

    // The coach's page does not scroll, so its controls are used where they stand.
    private fun type(label: String, text: String) = compose.onNodeWithText(label).performTextReplacement(text)

    private fun click(text: String) = compose.onNodeWithText(text).performClick()

    private fun send(message: String) {
        type("Message", message)
        click("Send")
    }

    private fun roles() = compose.viewModel.chatHistory.value.map { it.role }

    @Test
    fun offlineAdviceReadsStoredFiguresAndClearEmptiesTheChat() {
        openCoachWithSale()
        // A blank message adds no turn: the history checked below holds just one user entry and
        // one model entry.
        send("   ")
        send("How am I doing?")
        compose.waitForText("tap AI Settings and paste your Gemini API Key", substring = true)
        // No expenses are stored, so the savings rate is (1,500,000 − 0) / 1,500,000 = 100.0%.
        compose.onNodeWithText("TZS 1,500,000 in total revenue and a savings rate of 100.0%", substring = true).assertExists()
        assertEquals(listOf("user", "model"), roles())

        click("Clear")
        compose.waitUntil(10_000) { compose.viewModel.chatHistory.value.isEmpty() }
    }

    @Test
    fun keyedCallSendsKeyFiguresAndMessageAndStoresAnswerOrError() {
        server.enqueue(MockResponse().setBody("""{"candidates":[{"content":{"parts":[{"text":"Cut rent by 10%."}],"role":"model"}}]}"""))
        // The first call gets the answer and the second gets a 500, which the follow-up below
        // turns into the error text.
        server.enqueue(MockResponse().setResponseCode(500))
        server.start()
        // This is set before the gates are passed, so every call the app makes goes to the local
        // server.
        System.setProperty("gemini.base.url", server.url("/").toString())
        openCoachWithSale()
        click("AI Settings")
        type("Gemini API key", "test-key")
        click("Save key")
        compose.waitForText("API key saved.")

        send("Should I open a branch?")
        compose.waitForText("Cut rent by 10%.")
        val request = server.takeRequest()
        // The key travels as a query parameter on the request path.
        assertEquals("/v1beta/models/gemini-1.5-flash:generateContent?key=test-key", request.path)
        val body = JSONObject(request.body.readUtf8())
        val instruction = body.getJSONObject("systemInstruction").getJSONArray("parts").getJSONObject(0).getString("text")
        // The prompt carries the raw double, unlike the grouped figure the screen shows.
        assertTrue(instruction.contains("- Total Revenue/Income: 1500000.0 TZS"))
        assertTrue(instruction.contains("Juma Traders"))
        val contents = body.getJSONArray("contents")
        // The newest message is the last entry of contents.
        assertEquals("Should I open a branch?", contents.getJSONObject(contents.length() - 1).getJSONArray("parts").getJSONObject(0).getString("text"))
        assertEquals(listOf("user", "model"), roles())

        send("And now?")
        compose.waitForText("Operational Error in Advisor Link", substring = true)
        // The follow-up carries the earlier turns with their roles, and the new message once.
        val turns = JSONObject(server.takeRequest().body.readUtf8()).getJSONArray("contents")
        // optString yields an empty role for a turn that has none, so a missing role fails the
        // comparison below.
        val sent = (0 until turns.length()).map { turns.getJSONObject(it).optString("role") to turns.getJSONObject(it).getJSONArray("parts").getJSONObject(0).getString("text") }
        assertEquals(listOf("user" to "Should I open a branch?", "model" to "Cut rent by 10%.", "user" to "And now?"), sent)
        // The failed call still stores a model turn, so the history grows to four entries.
        assertEquals(listOf("user", "model", "user", "model"), roles())
    }
}
