/*
 * Shares a loading flag, false at the start, that subclasses switch with showProgress and
 * hideProgress on the main thread (setValue requires it), while views only observe it.
 */
package com.fendabex.adiscope.core.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

/** 오퍼월 ViewModel 공통: the loading indicator's state. */
open class BaseViewModel : ViewModel() {
    private val _loadingLiveData = MutableLiveData(false)
    val loadingLiveData: LiveData<Boolean> get() = _loadingLiveData

    protected fun showProgress() {
        _loadingLiveData.value = true
    }

    protected fun hideProgress() {
        _loadingLiveData.value = false
    }
}
