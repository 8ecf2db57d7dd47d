/*
 * Drives the satellite screen's drawing thread onto a bitmap the test owns and checks what it
 * draws. A proxied SurfaceHolder hands out one Canvas that records each drawText call, and it
 * counts posted frames. The screen's surface callbacks receive that holder, so the screen draws
 * there. The test then publishes a GnssStatus through the shared StaticClass.gnssstatus, waits for
 * one posted frame, stops the thread, and reads the recorded labels and pixels.
 */
package cn.wellevex.finelocation;

import static cn.wellevex.finelocation.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.GnssStatus;
import android.view.SurfaceHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import cn.wellevex.classes.StaticClass;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SatelliteTest {

    @Test
    public void skyPlotCountsEachConstellationAndPlacesSatellitesByElevationAndAzimuth() throws Exception {
        freshApp();
        SatelliteActivity activity = Robolectric.buildActivity(SatelliteActivity.class).setup().get();
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        List<String> texts = new ArrayList<>();
        // Labels are recorded before being drawn, so text can be checked without reading glyph
        // pixels.
        Canvas canvas = new Canvas(bitmap) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                texts.add(text);
                super.drawText(text, x, y, paint);
            }
        };
        AtomicInteger frames = new AtomicInteger();
        // The surface as the platform hands it over: one canvas over our bitmap.
        SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{SurfaceHolder.class},
                (proxy, method, args) -> {
                    // Every other holder method returns null; a frame counts once the screen posts
                    // the canvas back.
                    if (method.getName().equals("lockCanvas")) return canvas;
                    if (method.getName().equals("unlockCanvasAndPost")) frames.incrementAndGet();
                    return null;
                });
        // Handing the proxy to each registered callback's surfaceCreated is what makes the screen
        // draw onto the test bitmap.
        for (SurfaceHolder.Callback callback : shadowOf(activity.surfaceview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
        }

        // Arguments run constellation, svid, signal, elevation, azimuth: BeiDou 7 at elevation 90
        // lands on the centre, GPS 12 at elevation 0 and azimuth 90 on the east rim at (540 + 530,
        // 960), and GLONASS 3 at elevation 0 and azimuth 0 on the north rim at (540, 960 - 530).
        StaticClass.gnssstatus = new GnssStatus.Builder()
                .addSatellite(GnssStatus.CONSTELLATION_BEIDOU, 7, 45, 90, 0, true, true, true, false, 0, false, 0)
                .addSatellite(GnssStatus.CONSTELLATION_BEIDOU, 8, 30, 45, 270, true, true, true, false, 0, false, 0)
                .addSatellite(GnssStatus.CONSTELLATION_GPS, 12, 40, 0, 90, true, true, true, false, 0, false, 0)
                .addSatellite(GnssStatus.CONSTELLATION_GLONASS, 3, 20, 0, 0, true, true, true, false, 0, false, 0)
                .build();
        waitUntil(() -> frames.get() > 0);
        // Set only after a frame exists, so the labels and pixels below come from at least one
        // full drawing.
        activity.drawingThread.quit = true;

        // Two BeiDou, one GPS and one GLONASS satellite give counts 2, 1 and 1; constellations
        // with no satellite still get a label with 0.
        assertTrue(texts.toString(), texts.containsAll(List.of("[中国]北斗(2)", "[美国]全球定位系统(1)", "[俄罗斯]格洛纳斯(1)", "[欧盟]伽利略(0)", "未知(0)")));
        // Radius 530 around (540, 960): elevation 90 at the centre, elevation 0 on the rim, north up, east right.
        assertColour(0xd32f2f, bitmap.getPixel(540, 960));
        assertColour(0x388e3c, bitmap.getPixel(1070, 960));
        assertColour(0x00897b, bitmap.getPixel(540, 430));
    }

    @Test
    public void thePollerEndsWithTheScreen() throws Exception {
        freshApp();
        assertThreadsEndWith(Robolectric.buildActivity(SatelliteActivity.class));
    }

    private static void assertColour(int expected, int pixel) {
        // Sums the channel differences so that smoothed edges pass: pixel d0302e against d32f2f
        // gives 3 + 1 + 1 = 5, under 24.
        int off = Math.abs(Color.red(pixel) - Color.red(expected)) + Math.abs(Color.green(pixel) - Color.green(expected))
                + Math.abs(Color.blue(pixel) - Color.blue(expected));
        assertTrue(Integer.toHexString(pixel), off < 24);
    }
}
