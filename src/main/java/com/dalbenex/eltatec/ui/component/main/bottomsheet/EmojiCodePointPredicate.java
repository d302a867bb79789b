/*
 * IntPredicate over single int code points that returns true when a code point falls in any of the
 * listed ranges.
 */
package com.dalbenex.eltatec.ui.component.main.bottomsheet;

import java.util.function.IntPredicate;

// Matches code points in common emoji and symbol blocks.
public final class EmojiCodePointPredicate implements IntPredicate {
    @Override // java.util.function.IntPredicate
    public final boolean test(int i) {
        // Each range is half-open, with the lower bound included and the upper bound excluded. The
        // two ranges starting at 9728 and 9984 touch, so 9984 itself matches through the second
        // range.
        return (128512 <= i && i < 128592) || (127744 <= i && i < 128512) || ((128640 <= i && i < 128768) || ((127462 <= i && i < 127488) || ((9728 <= i && i < 9984) || ((9984 <= i && i < 10176) || ((65024 <= i && i < 65040) || ((129280 <= i && i < 129536) || (126976 <= i && i < 127024)))))));
    }
}
