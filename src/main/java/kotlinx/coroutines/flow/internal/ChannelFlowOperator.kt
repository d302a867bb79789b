/*
 * Collects the upstream flow d through the subclass hook j, either straight in the caller's
 * coroutine or through ChannelFlow's channel machinery. collect tries two shortcuts, and only when
 * capacity is -3: if merging the operator's context into the caller's changes nothing, j runs
 * directly; if the merge keeps the same ContinuationInterceptor, j runs under the new context
 * without leaving the caller's dispatcher. Every other case goes to ChannelFlow's collect.
 * collectTo gives j a SendingCollector over the producer scope, so j is the only place values come
 * from on every path.
 */
package kotlinx.coroutines.flow.internal

import com.dalbenex.eltatec.ui.component.common.voice.VoiceLambdaDispatcher
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.foldCopies
import kotlinx.coroutines.internal.threadContextElements
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext
import kotlin.jvm.JvmField

/**
 * Channel flow backed by the upstream flow [d], which subclasses collect through [j].
 */
public abstract class ChannelFlowOperator<S, T>(
    capacity: Int,
    context: CoroutineContext,
    onBufferOverflow: BufferOverflow,
    @JvmField public val d: Flow<S>,
) : ChannelFlow<T>(context, capacity, onBufferOverflow) {

    final override suspend fun collect(collector: FlowCollector<T>) {
        // Fast paths: an unchanged context, or only the dispatcher staying the same
        if (capacity == -3) {
            // The caller's context is the base that the operator's own context is merged into.
            val collectContext = coroutineContext
            // The fold over the operator's context picks how to merge: a false result means a
            // plain plus is enough, otherwise foldCopies combines the two contexts.
            val newContext = if (!(context.fold(false, VoiceLambdaDispatcher(4)) as Boolean)) {
                collectContext + context
            } else {
                foldCopies(collectContext, context, false)
            }
            // Nothing in the context would change, so j runs in place with the caller's own
            // collector.
            if (newContext == collectContext) {
                j(collector)
                return
            }
            // Only non-interceptor elements differ, so switching context does not need a dispatch.
            if (newContext[ContinuationInterceptor] == collectContext[ContinuationInterceptor]) {
                val emitContext = coroutineContext
                // Collectors other than SendingCollector and NopCollector are wrapped with the
                // caller's context emitContext, and those two pass through unchanged.
                val undispatchedCollector: FlowCollector<T> =
                    if (collector !is SendingCollector<*> && collector !is NopCollector) {
                        UndispatchedContextCollector(collector, emitContext)
                    } else {
                        collector
                    }
                // Runs j under newContext with its thread context elements installed, still in the
                // current coroutine.
                withContextUndispatched(newContext, undispatchedCollector, threadContextElements(newContext)) {
                    j(it)
                }
                return
            }
        }
        // Any other capacity, or a change of interceptor, falls back to ChannelFlow.
        super.collect(collector)
    }

    public final override suspend fun collectTo(scope: ProducerScope<T>) {
        j(SendingCollector(scope))
    }

    /**
     * Prints the upstream before ChannelFlow's own description, separated by an arrow.
     */
    public final override fun toString(): String = "$d -> ${super.toString()}"

    /**
     * Subclasses put the operator's logic here, emitting into the given collector, which may be
     * the caller's own, a wrapped one or a SendingCollector.
     */
    public abstract suspend fun j(collector: FlowCollector<T>)
}
