package com.dalbenex.eltatec.ui.base

import androidx.lifecycle.ViewModel

/**
 * 全局 ViewModel 基类，目前仅作为空实现。
 */
abstract class BaseViewModel : ViewModel() {
}
