/*
 * Wraps the arguments of one of seven composables as a Function2 that Compose calls with a
 * Composer. The seven are the avatar menu header, date-time picker sheet, city banner, time
 * confirmation controls, location prompt, busy status and lettered stat row. Each constructor
 * fixes or accepts a selector and spreads its parameters across three untyped fields, a flag and
 * two ints, and invoke casts the fields back per selector. The slot a value lands in depends on
 * the constructor, so the constructor used must agree with the selector that reads it.
 */
package com.dalbenex.eltatec.ui.component.common;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;
import androidx.compose.ui.Modifier;
import androidx.compose.ui.graphics.vector.ImageVector;

import com.dalbenex.eltatec.ui.component.main.bottomsheet.DateTimePickerSheetKt;
import com.dalbenex.eltatec.ui.component.main.screen.PlainActionContentKt;
import com.eltatec.ui.component.main.screen.CityExplorerBannerContent;
import com.eltatec.ui.component.main.screen.CityExplorerBannerKt;
import com.eltatec.ui.component.main.screen.ComposerTimePresentationKt;
import com.eltatec.ui.component.main.screen.LocationAccessPromptKt;
import com.eltatec.ui.component.main.screen.StoryLineScreenKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public final class ComposeScreenLambda implements Function2 {

    // Chooses which composable invoke() renders.
    public final int selector;
    /**
     * field1 is a String for every selector except 2, where it holds the
     * CityExplorerBannerContent.
     */
    public final Object field1;
    /**
     * field2 carries a Modifier for selectors 2, 4 and 5, an ImageVector for 0, a Function1 for 1,
     * a Function0 for 3 and a String for the default row.
     */
    public final Object field2;
    /**
     * field3 is a Function0 callback for selectors 0 to 4, and a String for selector 5 and the
     * default row.
     */
    public final Object field3;
    public final boolean flag;
    public final int int1;
    /**
     * int2 reaches each composable unchanged as its final argument.
     */
    public final int int2;

    /**
     * Selector 6 matches no explicit case and falls to default, which renders three strings with
     * LetteredStatRow. Note that int1 comes first here but is not the first string.
     */
    public ComposeScreenLambda(int int1, String s1, String s2, String s3, boolean flag, int int2) {
        this.selector = 6;
        this.field1 = s1;
        this.field2 = s2;
        this.field3 = s3;
        this.flag = flag;
        this.int1 = int1;
        this.int2 = int2;
    }

    @Override
    public final Object invoke(Object object1, Object object2) {
        // The second invoke argument is never read.
        Composer composer = (Composer) object1;
        // Each case sets bit 0 of int1 and passes it through updateChangedFlags.
        return switch (this.selector) {
            case 0 -> {
                AvatarActionMenuKt.ExpandableAvatarMenuHeader((String) this.field1, this.flag,
                        (ImageVector) this.field2, (Function0) this.field3, composer,
                        RecomposeScopeImplKt.updateChangedFlags(this.int1 | 1), this.int2);
                yield Unit.INSTANCE;
            }
            case 1 -> {
                // The fields are read in reverse order, field3 then field2 then field1, which is
                // the slot layout the constructor fixing selector 1 fills.
                DateTimePickerSheetKt.DateTimePickerSheet((Function0) this.field3, (Function1) this.field2,
                        (String) this.field1, this.flag, composer,
                        RecomposeScopeImplKt.updateChangedFlags(this.int1 | 1), this.int2);
                yield Unit.INSTANCE;
            }
            case 2 -> {
                // The one callback in field3 serves as the banner's tap and as its close.
                CityExplorerBannerKt.CityExplorerBanner((CityExplorerBannerContent) this.field1, this.flag,
                        (Function0) this.field3, (Function0) this.field3, (Modifier) this.field2, composer,
                        RecomposeScopeImplKt.updateChangedFlags(this.int1 | 1), this.int2);
                yield Unit.INSTANCE;
            }
            case 3 -> {
                // field3 is passed as the first callback and field2 as the second. When built with
                // the constructor that takes a Function0 as its third parameter, that Function0 is
                // the first callback.
                ComposerTimePresentationKt.ComposerTimeConfirmationControls((String) this.field1, this.flag,
                        (Function0) this.field3, (Function0) this.field2, composer,
                        RecomposeScopeImplKt.updateChangedFlags(this.int1 | 1), this.int2);
                yield Unit.INSTANCE;
            }
            case 4 -> {
                LocationAccessPromptKt.LocationAccessPrompt((String) this.field1, (Function0) this.field3, this.flag,
                        (Modifier) this.field2, composer, RecomposeScopeImplKt.updateChangedFlags(this.int1 | 1),
                        this.int2);
                yield Unit.INSTANCE;
            }
            case 5 -> {
                // Unlike the other cases, the trailing argument before the composer is a String
                // read from field3, placed after the Modifier.
                PlainActionContentKt.showBusyStatus((String) this.field1, this.flag,
                        (Modifier) this.field2, (String) this.field3, composer,
                        RecomposeScopeImplKt.updateChangedFlags(this.int1 | 1), this.int2);
                yield Unit.INSTANCE;
            }
            // Any unlisted selector, negative ones included, renders this row, so all three fields
            // must then be Strings or the casts fail.
            default -> {
                StoryLineScreenKt.LetteredStatRow((String) this.field1, (String) this.field2,
                        (String) this.field3, this.flag, composer,
                        RecomposeScopeImplKt.updateChangedFlags(this.int1 | 1), this.int2);
                yield Unit.INSTANCE;
            }
        };
    }

    /**
     * Accepts any selector and puts the Function0 into field3 and the fourth parameter into
     * field2. This layout suits the cases that read their callback from field3, such as 2, 3 and
     * 4.
     */
    public ComposeScreenLambda(Object field1, boolean flag, Function0 action, Object field2, int int1, int int2,
            int selector) {
        this.selector = selector;
        this.field1 = field1;
        this.flag = flag;
        this.field3 = action;
        this.field2 = field2;
        this.int1 = int1;
        this.int2 = int2;
    }

    /**
     * Fixes selector 4. Text, action and modifier fill field1, field3 and field2, which
     * LocationAccessPrompt receives in the order text, action, flag, modifier.
     */
    public ComposeScreenLambda(String text, Function0 action, boolean flag, Modifier modifier, int int1, int int2) {
        this.selector = 4;
        this.field1 = text;
        this.field3 = action;
        this.flag = flag;
        this.field2 = modifier;
        this.int1 = int1;
        this.int2 = int2;
    }

    /**
     * Uses the same slots as the Function0 constructor but leaves field3 untyped, so it can hold a
     * String for selector 5 or the default row. For example, selector 5 with a Modifier in field2
     * and a String in field3 renders showBusyStatus.
     */
    public ComposeScreenLambda(String text, boolean flag, Object field2, Object field3, int int1, int int2,
            int selector) {
        this.selector = selector;
        this.field1 = text;
        this.flag = flag;
        this.field2 = field2;
        this.field3 = field3;
        this.int1 = int1;
        this.int2 = int2;
    }

    /**
     * Fixes selector 1 and puts each value in the slot the picker sheet case reads back.
     */
    public ComposeScreenLambda(Function0 f3, Function1 f2, String s1, boolean b, int i1, int i2) {
        this.selector = 1;
        this.field3 = f3;
        this.field2 = f2;
        this.field1 = s1;
        this.flag = b;
        this.int1 = i1;
        this.int2 = i2;
    }
}
