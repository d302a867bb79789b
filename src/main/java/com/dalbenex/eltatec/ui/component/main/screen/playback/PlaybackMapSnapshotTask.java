/*
 * Takes a captured map bitmap, paints the map view's visible child views over it, and hands the
 * result to the view's blurSnapshot routine in a coroutine on the view's scope. The view is marked
 * disabled first, whatever happens next. The task then stops early, recycling the bitmap, when
 * there is no bitmap, the view is destroyed or the scope is no longer active. The launched job is
 * kept in the view's settleJob.
 */
package com.dalbenex.eltatec.ui.component.main.screen.playback;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.CoroutineStart;

public final class PlaybackMapSnapshotTask implements Runnable {
    public final PlaybackMapView mapView;
    public final Bitmap bitmap;

    public PlaybackMapSnapshotTask(PlaybackMapView playbackMapView, Bitmap bitmap) {
        this.mapView = playbackMapView;
        this.bitmap = bitmap;
    }

    @Override
    public final void run() {
        PlaybackMapView playbackMapView = this.mapView;
        playbackMapView.enabled = false;
        CoroutineScope coroutineScope = playbackMapView.scope;
        ViewGroup viewGroup = playbackMapView.getMap();
        Bitmap bitmap = this.bitmap;
        // The bitmap belongs to this task from here on, so on any early exit a non-null bitmap is
        // recycled here.
        if (bitmap == null || playbackMapView.destroyed || !CoroutineScopeKt.isActive(coroutineScope)) {
            if (bitmap != null) {
                bitmap.recycle();
                return;
            }
            return;
        }
        // Drawing needs a mutable bitmap, so an immutable one is copied to a mutable ARGB_8888
        // bitmap and the original recycled; after this only bitmap2 is valid.
        Canvas canvas = bitmap.isMutable() ? new Canvas(bitmap) : null;
        Bitmap bitmap2 = bitmap;
        if (canvas == null) {
            Bitmap copy = bitmap.copy(Bitmap.Config.ARGB_8888, true);
            bitmap.recycle();
            Canvas canvas2 = new Canvas(copy);
            bitmap2 = copy;
            canvas = canvas2;
        }
        // Draw the visible overlay views on top; texture and surface views cannot be drawn this way.
        int childCount = viewGroup.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View childAt = viewGroup.getChildAt(i);
            if (childAt.getVisibility() == 0 && !(childAt instanceof TextureView) && !(childAt instanceof SurfaceView)) {
                float left = (float) childAt.getLeft();
                float top = (float) childAt.getTop();
                // Restoring to the saved count in finally keeps each child's translation from
                // carrying over to the next child, even if draw throws.
                int saveCount = canvas.save();
                canvas.translate(left, top);
                try {
                    childAt.draw(canvas);
                } finally {
                    canvas.restoreToCount(saveCount);
                }
            }
        }
        Bitmap captured = bitmap2;
        // UNDISPATCHED starts the blur coroutine at once on the current thread and runs it there
        // until its first suspension.
        playbackMapView.settleJob = BuildersKt.launch(coroutineScope, EmptyCoroutineContext.INSTANCE, CoroutineStart.UNDISPATCHED, (scope, continuation) -> playbackMapView.blurSnapshot$app_release(captured, continuation));
    }
}
