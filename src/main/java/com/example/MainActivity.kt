/*
 * Starts the Compose UI: the activity obtains one BusinessViewModel and hands it to AppRoot inside
 * the app theme.
 */
package com.example

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.ui.screens.AppRoot
import com.example.ui.theme.MyApplicationTheme
import com.example.ui.viewmodel.BusinessViewModel

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            // viewModel() ties the instance to this activity, so it outlives rotation and
            // recomposition.
            val viewModel: BusinessViewModel = viewModel()
            MyApplicationTheme { AppRoot(viewModel) }
        }
    }
}
