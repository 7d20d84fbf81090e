package com.example

import android.app.Application
import android.os.Looper
import androidx.lifecycle.viewModelScope
import androidx.test.core.app.ApplicationProvider
import com.example.data.local.AppDatabase
import com.example.ui.viewmodel.BusinessViewModel
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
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

/** Collects a WhileSubscribed flow, as a screen would, until it holds [size] rows. */
fun <T> BusinessViewModel.awaitRows(flow: StateFlow<List<T>>, size: Int): List<T> {
    val job = viewModelScope.launch { flow.collect {} }
    val deadline = System.currentTimeMillis() + 10_000
    while (flow.value.size < size && System.currentTimeMillis() < deadline) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
    job.cancel()
    return flow.value
}
