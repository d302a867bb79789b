/*
 * Forwards a content time edit from the composer UI to the model as a plain function value.
 */
package com.dalbenex.eltatec.ui.component.main.screen

import com.dalbenex.eltatec.data.model.websocket.ContentTimeEdit
import com.dalbenex.eltatec.ui.component.main.MainViewModel

internal class ComposerContentTimeSetter(private val model: MainViewModel) : (ContentTimeEdit) -> Unit {
    override fun invoke(edit: ContentTimeEdit) = model.setComposerContentTime(edit)
}
