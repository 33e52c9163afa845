package link.doya.ehoumaki.compass;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.function.Predicate;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Test-side stand-in for the window system's part of a SurfaceView: the holder hands out a canvas
 * over a bitmap of the fixed size the view asks for, keeps the last posted frame, and lets a test
 * create and destroy the surface through the callbacks that the view registers.
 */
@Implements(SurfaceView.class)
public class ShadowHostSurfaceView extends ShadowSurfaceView {
    private final HostSurface surface = new HostSurface();

    @Implementation
    @Override
    protected SurfaceHolder getHolder() {
        return surface;
    }

    public static class HostSurface extends FakeSurfaceHolder {
        private int width = 1;
        private int height = 1;
        private volatile Canvas posted;
        volatile Thread drawer;
        /** While set, the surface is unavailable and lockCanvas returns null, as on a device. */
        volatile boolean unavailable;

        void create() {
            for (SurfaceHolder.Callback callback : getCallbacks()) {
                callback.surfaceCreated(this);
            }
        }

        void destroy() {
            for (SurfaceHolder.Callback callback : getCallbacks()) {
                callback.surfaceDestroyed(this);
            }
        }

        /**
         * Waits up to five seconds for a posted frame whose drawing, as Robolectric describes it
         * (a bitmap scaled again each frame is named once), passes the test.
         */
        String awaitFrame(Predicate<String> test) throws InterruptedException {
            String frame = null;
            for (int i = 0; i < 500; i++) {
                Thread.sleep(10);
                frame = posted == null ? null : ShadowCanvas.visualize(posted)
                        .replaceAll("( scaled to \\d+ x \\d+ with filter true)+", "$1");
                if (frame != null && test.test(frame)) {
                    return frame;
                }
            }
            throw new AssertionError("No such frame; the last: " + frame);
        }

        @Override
        public void setFixedSize(int width, int height) {
            this.width = width;
            this.height = height;
        }

        @Override
        public Canvas lockCanvas() {
            drawer = Thread.currentThread();
            if (unavailable) {
                return null;
            }
            return new Canvas(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
            posted = canvas;
        }
    }
}
