/*
 * Wires the app at startup: one token store is shared by the API client and the view model
 * factory, the repository wraps that client, and the view model from ViewModelProvider is handed
 * to the Compose root.
 */
package com.altevel.ai

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.lifecycle.ViewModelProvider
import com.altevel.ai.data.CyberApiClient
import com.altevel.ai.data.CyberRepository
import com.altevel.ai.data.SecureTokenStore
import com.altevel.ai.ui.AlteVelApp

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val store = SecureTokenStore(applicationContext)
        val repository = CyberRepository(CyberApiClient(store))
        val viewModel = ViewModelProvider(this, MainViewModelFactory(repository, store))[MainViewModel::class.java]
        // Pairing starts by itself when the app opens; a recreated activity keeps its view model.
        if (!viewModel.state.value.paired) viewModel.autoPair()
        setContent { AlteVelApp(viewModel) }
    }
}
