package com.belrotro.music.data

import android.app.Application
import android.content.Context
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.test.core.app.ApplicationProvider
import com.belrotro.music.AppTest
import com.belrotro.music.ui.MainViewModel
import org.junit.After

/** A fresh stand-in server, a fresh player and MainViewModels made by the app's own factory. */
abstract class DataTestBase : AppTest() {
    val ctx: Application get() = ApplicationProvider.getApplicationContext()
    val prefs get() = ctx.getSharedPreferences("belrotro_settings", Context.MODE_PRIVATE)
    private val stores = mutableListOf<ViewModelStore>()

    @After
    fun clearViewModels() = stores.forEach { it.clear() }

    /** A new MainViewModel whose start-up flow (config … saying, notice, update) has finished. */
    fun newVm(): MainViewModel {
        val vm = ViewModelProvider(ViewModelStore().also { stores += it }, MainViewModel.factory(ctx))[MainViewModel::class.java]
        waitUntil { vm.saying.value != null }
        return vm
    }

    fun search(vm: MainViewModel, keyword: String) {
        vm.onKeywordChange(keyword)
        vm.search()
        waitUntil { vm.uiState.value.hasSearched && !vm.uiState.value.isLoading }
    }
}
