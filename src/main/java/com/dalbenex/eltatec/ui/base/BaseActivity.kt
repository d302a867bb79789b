/*
 * Base for activities. After super.onCreate it runs the subclass's initViewBinding and then
 * observeViewModel. It closes the activity when the ActionBar home item is tapped. It offers
 * keyboard show, hide and toggle helpers, which do nothing when the view is null or no
 * InputMethodManager is found. Its toast overloads route to AppFeedback: resource ids go to
 * showMessage and text goes to showError.
 */
package com.dalbenex.eltatec.ui.base

import android.content.Context
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import com.dalbenex.eltatec.action.KeyboardAction
import com.dalbenex.eltatec.action.ToastAction
import com.dalbenex.eltatec.utils.AppFeedback

/**
 * 所有 Activity 的基类，统一处理 ViewBinding 初始化和 ViewModel 观察。
 */
abstract class BaseActivity : AppCompatActivity(), ToastAction, KeyboardAction {

    /**
     * 初始化 ViewBinding，由子类实现。
     */
    abstract fun initViewBinding()

    /**
     * 观察 ViewModel 数据变化，由子类实现。
     */
    abstract fun observeViewModel()

    fun hideKeyboard(view: View?) {
        if (view != null) {
            val inputMethodManager = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
            inputMethodManager?.hideSoftInputFromWindow(view.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Binding is set up before observation so that observers can reach the bound views.
        initViewBinding()
        observeViewModel()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // 统一处理 ActionBar 返回按钮点击事件
        if (item.itemId == android.R.id.home) {
            // The event still falls through to super, and super's result is what gets returned.
            finish()  // 点击返回按钮时关闭当前 Activity
        }
        return super.onOptionsItemSelected(item)
    }


    fun showKeyboard(view: View?) {
        if (view != null) {
            val inputMethodManager = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
            inputMethodManager?.showSoftInput(view, InputMethodManager.SHOW_FORCED)
        }
    }

    fun toast(o: Any?) {
        // Any object is turned into text and passed to the CharSequence overload, so it is shown
        // through showError.
        toast(o?.toString())
    }

    fun toast(@StringRes stringId: Int) {
        AppFeedback.showMessage(stringId)
    }

    /**
     * Plain text is reported through AppFeedback.showError, while string resources go through
     * AppFeedback.showMessage.
     */
    fun toast(charSequence: CharSequence?) {
        // When charSequence is null, the message is the text "null", because Kotlin's toString on
        // a nullable receiver returns that.
        AppFeedback.showError(charSequence.toString())
    }

    fun toggleSoftInput(view: View?) {
        if (view != null) {
            // The view only supplies the context; toggleSoftInput(0, 0) acts on whichever input
            // currently has focus.
            val inputMethodManager = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
            inputMethodManager?.toggleSoftInput(0, 0)
        }
    }

}
