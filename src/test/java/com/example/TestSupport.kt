package com.example

import android.app.Application
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.core.content.FileProvider
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.test.ext.junit.rules.ActivityScenarioRule
import androidx.test.core.app.ApplicationProvider
import com.example.data.local.AppDatabase
import com.example.ui.viewmodel.BusinessViewModel
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

/** The view model as the app makes it: on the application. */
fun newViewModel() = BusinessViewModel(ApplicationProvider.getApplicationContext<Application>())

/**
 * Robolectric gives each test a fresh application and files but keeps static fields: close the
 * database singleton so that the next test opens its own file.
 */
fun closeDatabase() {
    val field = AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }
    (field.get(null) as AppDatabase?)?.close()
    field.set(null, null)
}

/** Collects a WhileSubscribed flow, as a screen would, until it holds [size] rows or [until] holds. */
fun <T> BusinessViewModel.awaitRows(
    flow: StateFlow<List<T>>,
    size: Int,
    until: (List<T>) -> Boolean = { it.size >= size }
): List<T> {
    val job = viewModelScope.launch { flow.collect {} }
    val deadline = System.currentTimeMillis() + 10_000
    while (!until(flow.value) && System.currentTimeMillis() < deadline) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
    job.cancel()
    return flow.value
}

typealias AppRule = AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>

/**
 * Outermost rule of a UI test. Robolectric keeps static fields between tests: once the activity is
 * gone, close the database, drop the view-model factory that holds this test's application and
 * FileProvider's cached paths into this test's cache directory, so that the next test starts as a
 * fresh install.
 */
fun freshAppPerTest() = object : ExternalResource() {
    override fun after() {
        closeDatabase()
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }
            .set(null, null)
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>)
            .clear()
    }
}

/** The view model that MainActivity got from viewModel(). */
val AppRule.viewModel: BusinessViewModel
    get() = ViewModelProvider(activity)[BusinessViewModel::class.java]

fun AppRule.clickOn(text: String) = onNodeWithText(text).performScrollTo().performClick()

fun AppRule.typeInto(label: String, text: String) =
    onNodeWithText(label).performScrollTo().performTextReplacement(text)

fun AppRule.waitForText(text: String, substring: Boolean = false) = waitUntil(10_000) {
    onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
}

/**
 * Past the gates the way an owner gets there: the app's own seller activation with the seller
 * PIN, then a registration with Google or, when [google] is false, an enrolled fingerprint.
 */
fun AppRule.passGates(google: Boolean = true) {
    typeInto("Buyer name", "Amina Juma")
    typeInto("Business name", "Juma Traders")
    typeInto("Seller PIN", "7890")
    clickOn("Seller activate")
    typeInto("Name", "Amina Juma")
    typeInto("Email", "amina@example.com")
    clickOn(if (google) "Sign in with Google" else "Enroll fingerprint")
    waitUntil(10_000) { onAllNodesWithContentDescription("Settings").fetchSemanticsNodes().isNotEmpty() }
}

/** The text and content descriptions under [node], in the order the screen shows them. */
fun screenText(node: SemanticsNode): List<String> =
    node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
        node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() +
        node.children.flatMap { screenText(it) }
