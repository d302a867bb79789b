/*
 * Runs one ContentResolver step on a Uri, chosen by kind. Kind 0 opens an output stream. Kind 1
 * clears the is_pending flag and reports whether exactly one row changed. Any other kind deletes
 * the entry. Resolver exceptions, checked ones included, reach the caller unwrapped through
 * rethrow.
 */
package com.dalbenex.eltatec.utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Build;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class MediaStoreUriAction implements Function1 {
    public final int kind;
    public final ContentResolver resolver;

    public MediaStoreUriAction(final ContentResolver $resolver, final int $kind) {
        this.kind = $kind;
        this.resolver = $resolver;
    }

    @Override
    public final Object invoke(final Object it) {
        try {
            switch (this.kind) {
                // The returned OutputStream is the caller's to close.
                case 0: { return this.resolver.openOutputStream((Uri)it);
                }
                case 1: {
                    final ContentResolver contentResolver = this.resolver;
                    final Uri it2 = (Uri)it;
                    final int sdkInt = Build.VERSION.SDK_INT;
                    // Clear the pending flag so the entry becomes visible
                    if (sdkInt >= 29) {
                        final ContentValues values = new ContentValues();
                        values.put("is_pending", (Integer)0);
                        // Success means exactly one updated row. An update count of 0, for example
                        // for a Uri that no longer exists, yields false.
                        return contentResolver.update(it2, values, null, null) == 1;
                    }
                    return true;
                }
                default: {
                    // The deleted-row count is ignored, so deleting a missing entry still returns
                    // Unit.
                    this.resolver.delete((Uri)it, null, null);
                    return Unit.INSTANCE;
                }
            }
        } catch (final Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Lets checked exceptions pass through without declaring them
    private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
        throw (T) thrown;
    }
}
