/*
 * Builds MainViewModel instances from one shared repository and token store, so a
 * ViewModelProvider can supply the view model with these dependencies.
 */
package com.altevel.ai

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.altevel.ai.data.CyberRepository
import com.altevel.ai.data.SecureTokenStore

class MainViewModelFactory(
    private val repository: CyberRepository,
    private val store: SecureTokenStore
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // A requested class that MainViewModel cannot be assigned to makes require throw
        // IllegalArgumentException.
        require(modelClass.isAssignableFrom(MainViewModel::class.java))
        @Suppress("UNCHECKED_CAST")
        return MainViewModel(repository, store) as T
    }
}
