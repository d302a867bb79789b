/*
 * Stores the arguments of one of three composable calls and replays that call with whatever
 * Composer it is later given, returning Unit. The constructor picks the target through mode: 0
 * calls ComposerPublicationDissolve, 1 calls WikiEditorSheet and 2 calls WikiParagraphEditor. The
 * five generic fields are reused across modes with different types. Each branch casts them back to
 * the types its own constructor stored, so mode and field contents agree.
 */
package com.eltatec.ui.component.main.screen;

public final class ComposableRecomposeLambda implements kotlin.jvm.functions.Function2 {
    /**
     * Holds a Long in mode 0, a String in mode 1 and a List in mode 2.
     */
    public final java.lang.Object first;
    /**
     * Holds any Object in mode 0 and a Function0 in modes 1 and 2.
     */
    public final java.lang.Object second;
    public final boolean flag;
    /**
     * Holds a Function1 in modes 0 and 2 but a Function0 in mode 1; content is a Function2 in
     * modes 0 and 2 and a Function3 in mode 1.
     */
    public final kotlin.Function onAction;
    public final kotlin.Function content;
    /**
     * The change mask captured from the original call, reused on every replay instead of the
     * changedArg given to invoke.
     */
    public final int changedFlags;
    public final int mode;
    public ComposableRecomposeLambda(java.lang.Long first, boolean flag, java.lang.Object second, kotlin.jvm.functions.Function1 onAction, kotlin.jvm.functions.Function2 content, int changedFlags) {
        super();
        this.mode = 0;
        this.first = first;
        this.flag = flag;
        this.second = second;
        this.onAction = onAction;
        this.content = content;
        this.changedFlags = changedFlags;
    }
    
    /**
     * changedArg is converted to an int but its value is not passed on; only the stored
     * changedFlags reach the composable, through updateChangedFlags.
     */
    @java.lang.Override()
    public final java.lang.Object invoke(java.lang.Object composerArg, java.lang.Object changedArg) {
        switch (this.mode) {
            case 0: {
                androidx.compose.runtime.Composer composer = (androidx.compose.runtime.Composer)composerArg;
                ((java.lang.Number)changedArg).intValue();
                ComposerPublicationDissolveKt.ComposerPublicationDissolve((java.lang.Long)this.first, this.flag, (java.lang.Object)this.second, (kotlin.jvm.functions.Function1)this.onAction, (kotlin.jvm.functions.Function2)this.content, composer, androidx.compose.runtime.RecomposeScopeImplKt.updateChangedFlags(this.changedFlags | 1));
                return kotlin.Unit.INSTANCE;
            }
            case 1: {
                androidx.compose.runtime.Composer composer = (androidx.compose.runtime.Composer)composerArg;
                ((java.lang.Number)changedArg).intValue();
                // Like modes 0 and 2, this mode sets the low bit and updates the flags
                // passed to WikiEditorSheet.
                PersonalWikiScreenKt.WikiEditorSheet((java.lang.String)this.first, (kotlin.jvm.functions.Function0)this.second, this.flag, (kotlin.jvm.functions.Function0)this.onAction, (kotlin.jvm.functions.Function3)this.content, composer, androidx.compose.runtime.RecomposeScopeImplKt.updateChangedFlags(this.changedFlags | 1));
                return kotlin.Unit.INSTANCE;
            }
            default: {
                androidx.compose.runtime.Composer composer = (androidx.compose.runtime.Composer)composerArg;
                ((java.lang.Number)changedArg).intValue();
                // The argument order here differs from the field names: second goes third, and
                // content comes before onAction, matching the mode 2 constructor.
                WikiParagraphEditorKt.WikiParagraphEditor((java.util.List)this.first, this.flag, (kotlin.jvm.functions.Function0)this.second, (kotlin.jvm.functions.Function2)this.content, (kotlin.jvm.functions.Function1)this.onAction, composer, androidx.compose.runtime.RecomposeScopeImplKt.updateChangedFlags(this.changedFlags | 1));
                return kotlin.Unit.INSTANCE;
            }
        }
    }
    
    /**
     * Takes its arguments in the same order the mode 1 branch passes them to WikiEditorSheet.
     */
    public ComposableRecomposeLambda(java.lang.String first, kotlin.jvm.functions.Function0 second, boolean flag, kotlin.jvm.functions.Function0 onAction, kotlin.jvm.functions.Function3 content, int changedFlags) {
        super();
        this.mode = 1;
        this.first = first;
        this.second = second;
        this.flag = flag;
        this.onAction = onAction;
        this.content = content;
        this.changedFlags = changedFlags;
    }
    
    public ComposableRecomposeLambda(java.util.List first, boolean flag, kotlin.jvm.functions.Function0 second, kotlin.jvm.functions.Function2 content, kotlin.jvm.functions.Function1 onAction, int changedFlags) {
        super();
        this.mode = 2;
        this.first = first;
        this.flag = flag;
        this.second = second;
        this.content = content;
        this.onAction = onAction;
        this.changedFlags = changedFlags;
    }
}
