/*
 * Builds Lazy values: a picks one of three implementations from the thread-safety mode, and b
 * always returns the synchronized one.
 */
package kotlin;

import kotlin.jvm.functions.Function0;

import org.jetbrains.annotations.NotNull;

public final class LazyKt extends LazyKt__LazyKt {
    /**
     * Creates a Lazy whose initialization follows the given thread-safety mode.
     */
    @NotNull
    public static Lazy a(@NotNull LazyThreadSafetyMode mode, @NotNull Function0 initializer) {
        // A null mode throws NullPointerException from this switch before any case is tried; the
        // default branch covers an enum constant not listed here.
        switch (mode) {
            case SYNCHRONIZED:
                return new SynchronizedLazyImpl(initializer, null);
            case PUBLICATION:
                return new SafePublicationLazyImpl(initializer);
            case NONE:
                return new UnsafeLazyImpl(initializer);
            default:
                throw new NoWhenBranchMatchedException();
        }
    }

    /**
     * Creates a synchronized Lazy.
     */
    @NotNull
    public static Lazy b(@NotNull Function0 initializer) {
        return new SynchronizedLazyImpl(initializer, null);
    }
}
