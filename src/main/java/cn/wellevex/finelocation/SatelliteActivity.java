/*
 * Shows the device's satellite sky view on a SurfaceView and logs each new satellite status. A
 * background poller watches the shared StaticClass.gnssstatus every 100 ms. When it sees a
 * different object, it stores it and posts message 0 to the main-thread handler. The handler's
 * GnssListener logs every satellite and raises the drawing thread's draw flag. DrawingThread then
 * renders one frame from the stored status: the background grid, a legend with per-constellation
 * counts and the latest fix, and one icon per satellite placed by elevation and azimuth. A new
 * DrawingThread is made for each surface lifetime, and it is joined when the surface goes away.
 */
package cn.wellevex.finelocation;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.location.GnssStatus;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import cn.wellevex.classes.BaseActivity;
import cn.wellevex.classes.Logs;
import cn.wellevex.classes.StaticClass;
import cn.wellevex.classes.Times;

import java.util.ArrayList;
import java.util.List;

public class SatelliteActivity extends BaseActivity {

    /**
     * Found in onCreate; its holder is what the drawing thread locks and posts canvases on.
     */
    SurfaceView surfaceview;
    SurfaceHolder surfaceHolder;
    /**
     * The status last taken by the poller. The poller writes it, GnssListener reads it on the main
     * thread, and the drawing thread copies it at the start of each frame.
     */
    GnssStatus gnssstatus = null;
    /**
     * Replaced each time the surface is created. It stays null until the first surfaceCreated, so
     * any status handled before that cannot be drawn.
     */
    DrawingThread drawingThread;
    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, the main
     * thread, so GnssListener runs there.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 0) {
                GnssListener();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_satellite);
        // These come from BaseActivity and are set before any thread starts, because the drawing
        // thread and the catch blocks use them.
        mContext = this;
        tag = "SatelliteActivity";

        try {

            surfaceview = findViewById(R.id.surfaceview);
            surfaceHolder = surfaceview.getHolder();
            surfaceHolder.addCallback(new SurfaceHolder.Callback() {
                @Override
                public void surfaceCreated(SurfaceHolder surfaceHolder) {
                    // A finished Thread cannot be restarted, so every new surface gets a fresh
                    // thread, and its constructor decodes the bitmaps again.
                    drawingThread = new DrawingThread(mContext);
                    drawingThread.surfaceHolder = surfaceHolder;
                    drawingThread.start();
                }

                @Override
                public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i1, int i2) {

                }

                @Override
                public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
                    // The thread leaves its loop after its current pass, and it never touches the
                    // surface again once it has exited: the callback waits for that.
                    drawingThread.quit = true;
                    try {
                        drawingThread.join();
                    } catch (InterruptedException ex) {
                        Logs.addLog(tag, ex);
                    }
                }
            });

            // 轮询全局卫星状态，有新状态时通知主线程刷新; it ends once the screen is destroyed.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // isDestroyed() turns true after the activity's onDestroy, and that is the
                    // only way this loop ends other than an interrupt.
                    while (!isDestroyed()) {
                        // Polls ten times a second rather than spinning a core.
                        try { Thread.sleep(100); } catch (InterruptedException e) { return; }
                        if (StaticClass.gnssstatus == null) {
                            continue;
                        }
                        // This is a reference check. The poller only reacts when a different
                        // status object is published, so an unchanged object never triggers a log
                        // or a redraw.
                        if (StaticClass.gnssstatus == gnssstatus) {
                            continue;
                        }
                        gnssstatus = StaticClass.gnssstatus;
                        Message message = new Message();
                        message.what = 0;
                        // The message carries no data. GnssListener reads the field this thread
                        // has just assigned.
                        handler.sendMessage(message);
                    }
                }
            }).start();

        } catch (Exception ex) {
            Logs.addLog(tag, ex);
        }

    }

    public void GnssListener() {
        try {

            int satellitesCount = gnssstatus.getSatelliteCount();
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("SATELLITE_STATUS | " + "[Satellites:\n");
            for (int i = 0; i < satellitesCount; i++) {
                stringBuilder.append("Constellation = ");
                // Types outside the seven known constants appear as an empty name.
                stringBuilder.append(getConstellationName(gnssstatus.getConstellationType(i)));
                stringBuilder.append(",");

                stringBuilder.append("Svid = ");
                stringBuilder.append(gnssstatus.getSvid(i));
                stringBuilder.append(", ");

                stringBuilder.append("Cn0DbHz = ");
                stringBuilder.append(gnssstatus.getCn0DbHz(i));
                stringBuilder.append(", ");

                stringBuilder.append("Elevation = ");
                stringBuilder.append(gnssstatus.getElevationDegrees(i));
                stringBuilder.append(", ");

                stringBuilder.append("Azimuth = ");
                stringBuilder.append(gnssstatus.getAzimuthDegrees(i));
                stringBuilder.append(", ");

                stringBuilder.append("hasEphemeris = ");
                stringBuilder.append(gnssstatus.hasEphemerisData(i));
                stringBuilder.append(", ");

                stringBuilder.append("hasAlmanac = ");
                stringBuilder.append(gnssstatus.hasAlmanacData(i));
                stringBuilder.append(", ");

                stringBuilder.append("usedInFix = ");
                stringBuilder.append(gnssstatus.usedInFix(i));
                stringBuilder.append("\n");
            }
            stringBuilder.append("]");
            Log.e(tag, stringBuilder.toString());

            // Only sets a flag. The drawing thread notices it within about 20 ms, so several quick
            // statuses can collapse into a single frame.
            drawingThread.draw = true;

        } catch (Exception ex) {
            Logs.addLog(tag, ex);
        }

    }

    /**
     * Maps a GnssStatus constellation constant to a label for the log. Any value not listed
     * returns the initial empty string.
     */
    private String getConstellationName(int constellationType) {
        String s = "";
        switch (constellationType) {
            case GnssStatus.CONSTELLATION_UNKNOWN:
                s = "Unknown";
                break;
            case GnssStatus.CONSTELLATION_GPS:
                s = "Gps";
                break;
            case GnssStatus.CONSTELLATION_SBAS:
                s = "Sbas";
                break;
            case GnssStatus.CONSTELLATION_GLONASS:
                s = "Glonass";
                break;
            case GnssStatus.CONSTELLATION_QZSS:
                s = "Qzss";
                break;
            case GnssStatus.CONSTELLATION_BEIDOU:
                s = "Beidou";
                break;
            case GnssStatus.CONSTELLATION_GALILEO:
                s = "Galileo";
                break;
        }
        return s;
    }


    /**
     * Renders frames off the main thread. Its quit and draw flags are its only inputs from other
     * threads, and drawing state such as c, cx, cy, radius and paint is touched only by this
     * thread.
     */
    class DrawingThread extends Thread {

        /**
         * Recomputed from the canvas size at the start of every frame.
         */
        int cx = 0;
        int cy = 0;
        int radius = 0;
        public SurfaceHolder surfaceHolder;
        public volatile boolean quit = false;
        /**
         * Set by GnssListener and cleared here before drawing. A request that arrives while a
         * frame is being drawn therefore causes one more frame.
         */
        public volatile boolean draw = false;
        Canvas c = null;
        Bitmap sat_beidou;
        Bitmap sat_galileo;
        Bitmap sat_glonass;
        Bitmap sat_gps;
        Bitmap sat_qzss;
        Bitmap sat_sbas;
        Bitmap sat_unknow;
        Context mContext;
        /**
         * A single Paint is shared by every drawing step. Its colour and text size carry over from
         * one step to the next and from one frame to the next.
         */
        Paint paint;
        // The status of the frame being drawn: the poller may publish a new one meanwhile.
        GnssStatus gnssstatus;

        /**
         * Runs on the thread that calls surfaceCreated, so all seven bitmaps are decoded before
         * the thread starts.
         */
        public DrawingThread(Context context) {
            mContext = context;
            Resources resources = mContext.getResources();
            sat_beidou = BitmapFactory.decodeResource(resources, R.mipmap.sat_beidou);
            sat_galileo = BitmapFactory.decodeResource(resources, R.mipmap.sat_galileo);
            sat_glonass = BitmapFactory.decodeResource(resources, R.mipmap.sat_glonass);
            sat_gps = BitmapFactory.decodeResource(resources, R.mipmap.sat_gps);
            sat_qzss = BitmapFactory.decodeResource(resources, R.mipmap.sat_qzss);
            sat_sbas = BitmapFactory.decodeResource(resources, R.mipmap.sat_sbas);
            sat_unknow = BitmapFactory.decodeResource(resources, R.mipmap.sat_unknow);
            paint = new Paint();
            paint.setSubpixelText(true); // 设置该标志位true，会以子像素绘制，这样绘制出来的文字会更加平滑和细腻。
            paint.setAntiAlias(true);// 设置画笔为抗锯齿
            paint.setFilterBitmap(true);// 设置位图过滤
            paint.setColor(Color.RED); // 设置画笔颜色
            paint.setTextSize(24f); // 设置字体大小
            paint.setTextAlign(Paint.Align.LEFT);// 设置文字左对齐
        }

        @Override
        public void run() {
            super.run();
            try {
                while (!quit) {
                    // The 20 ms sleep caps the check rate at about 50 passes a second. An
                    // interrupt during the sleep is caught by the outer handler and ends the
                    // thread.
                    Thread.sleep(20);
                    if (draw) {
                        draw = false;
                        c = surfaceHolder.lockCanvas(null);
                        // lockCanvas returns null when the surface is not usable. That frame is
                        // skipped, and because draw was already cleared, nothing is drawn until
                        // the next status arrives.
                        if (c == null) {
                            continue;
                        }
                        try {
                            draw();
                        } catch (Exception ex) {
                            Logs.addLog(tag, ex);
                        } finally {
                            // Posting in finally means the canvas is always released even when a
                            // drawing step throws. Leaving it locked would block every later
                            // lockCanvas.
                            if (c != null) {
                                surfaceHolder.unlockCanvasAndPost(c);
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                Logs.addLog(tag, ex);
            }

        }

        private void draw() {
            try {
                // Centre of the canvas. The sky circle fits the width with a 10 px margin, so on a
                // 1080 px wide canvas cx is 540 and radius is 530.
                cx = c.getWidth() / 2;
                cy = c.getHeight() / 2;
                radius = c.getWidth() / 2 - 10;
                // Takes the activity's current status so that every step of this frame draws from
                // the same object.
                gnssstatus = SatelliteActivity.this.gnssstatus;

                // The order matters because later steps paint over earlier ones: background first,
                // then the legend, then the satellites on top.
                drawBg();
                drawFlag();
                drawSatellite();
            } catch (Exception ex) {
                Logs.addLog(tag, ex);
            }
        }

        private void drawBg() {
            try {
                // CLEAR mode wipes the previous frame's pixels before the full-canvas fill.
                c.drawColor(Color.BLACK, PorterDuff.Mode.CLEAR);

                paint.setColor(Color.parseColor("#3178BA"));
                c.drawRect(0, 0, c.getWidth(), c.getHeight(), paint);

                paint.setColor(Color.parseColor("#31C9F2"));
                // The square frame around the sky circle, 10 px beyond the radius on every side.
                c.drawRect(cx - radius - 10, cy - radius - 10, cx + radius + 10, cy + radius + 10, paint);

                paint.setColor(Color.parseColor("#B8DCFC"));
                // Both circles are filled (Paint's default style). The 3 px smaller one in the
                // background colour leaves only a 3 px ring, and the inner rings use the same
                // trick.
                c.drawCircle(cx, cy, radius, paint);

                paint.setColor(Color.parseColor("#3178BA"));
                c.drawCircle(cx, cy, radius - 3, paint);

                // Adds a ring every 100 px, drawn from the largest to the smallest so each smaller
                // one paints inside the last. With radius 530, i runs from 5 to 1, giving rings at
                // 500, 400, 300, 200 and 100.
                for (int i = radius / 100; i > 0; i--) {
                    paint.setColor(Color.parseColor("#31C9F2"));
                    c.drawCircle(cx, cy, i * 100, paint);
                    paint.setColor(Color.parseColor("#3178BA"));
                    c.drawCircle(cx, cy, (i * 100) - 3, paint);
                }

                // The stroke width affects the lines below. It stays set on the shared paint
                // afterwards.
                paint.setStrokeWidth(3);

                paint.setColor(Color.parseColor("#31C9F2"));
                c.drawLine(cx, cy - radius - 10, cx, cy + radius + 10, paint);
                paint.setColor(Color.parseColor("#31C9F2"));
                c.drawLine(cx - radius - 10, cy, cx + radius + 10, cy, paint);

                paint.setColor(Color.parseColor("#31C9F2"));
                // The diagonals use four times the radius, so they run past the square frame
                // toward the canvas edges. This line goes from the 45° point to the 225° point.
                c.drawLine(
                        (int) (cx + radius * 4 * Math.cos(Math.toRadians(45))), (int) (cy + radius * 4 * Math.sin(Math.toRadians(45))),
                        (int) (cx + radius * 4 * Math.cos(Math.toRadians(225))), (int) (cy + radius * 4 * Math.sin(Math.toRadians(225))),
                        paint);

                paint.setColor(Color.parseColor("#31C9F2"));
                c.drawLine((int) (cx + radius * 4 * Math.cos(Math.toRadians(135))), (int) (cy + radius * 4 * Math.sin(Math.toRadians(135))),
                        (int) (cx + radius * 4 * Math.cos(Math.toRadians(315))), (int) (cy + radius * 4 * Math.sin(Math.toRadians(315))),
                        paint);

                // The four sides of the frame are drawn after the diagonals so they lie on top of
                // them.
                paint.setColor(Color.parseColor("#31C9F2"));
                c.drawLine(cx - radius - 10, cy - radius - 10, cx + radius + 10, cy - radius - 10, paint);
                c.drawLine(cx - radius - 10, cy + radius + 10, cx + radius + 10, cy + radius + 10, paint);
                c.drawLine(cx - radius - 10, cy - radius - 10, cx - radius - 10, cy + radius + 10, paint);
                c.drawLine(cx + radius + 10, cy - radius - 10, cx + radius + 10, cy + radius + 10, paint);

                // The frame ends with the paint white, and that colour is still set when drawFlag
                // writes its legend text.
                paint.setColor(Color.WHITE);
                c.drawCircle(cx, cy, 3, paint);
            } catch (Exception ex) {
                Logs.addLog(tag, ex);

            }
        }

        private void drawFlag() {
            try {
                // The legend icons are 100×100 rectangles in two columns at x 10 and x 500. The
                // bitmap is scaled into the rectangle because the source rectangle is null.
                Rect src = new Rect();
                src.left = 10;
                src.top = 10;
                src.right = src.left + 100;
                src.bottom = src.top + 100;
                c.drawBitmap(sat_beidou, null, src, paint);

                src = new Rect();
                src.left = 10;
                src.top = 110;
                src.right = src.left + 100;
                src.bottom = src.top + 100;
                c.drawBitmap(sat_galileo, null, src, paint);

                src = new Rect();
                src.left = 10;
                src.top = 220;
                src.right = src.left + 100;
                src.bottom = src.top + 100;
                c.drawBitmap(sat_glonass, null, src, paint);

                src = new Rect();
                src.left = 10;
                src.top = 330;
                src.right = src.left + 100;
                src.bottom = src.top + 100;
                c.drawBitmap(sat_gps, null, src, paint);

                src = new Rect();
                src.left = 500;
                src.top = 10;
                src.right = src.left + 100;
                src.bottom = src.top + 100;
                c.drawBitmap(sat_qzss, null, src, paint);

                src = new Rect();
                src.left = 500;
                src.top = 110;
                src.right = src.left + 100;
                src.bottom = src.top + 100;
                c.drawBitmap(sat_sbas, null, src, paint);

                src = new Rect();
                src.left = 500;
                src.top = 220;
                src.right = src.left + 100;
                src.bottom = src.top + 100;
                c.drawBitmap(sat_unknow, null, src, paint);

                // The 40 px text size set here stays on the shared paint, replacing the
                // constructor's 24 from the first frame onward.
                paint.setTextSize(40f); // 设置字体大小
                // One counter per constellation constant, 0 for unknown through 6 for Galileo,
                // indexed directly by type. For example, three GPS (1) and two BeiDou (5)
                // satellites give satCount[1] = 3 and satCount[5] = 2.
                int[] satCount = {0, 0, 0, 0, 0, 0, 0};
                for (int i = 0; i < gnssstatus.getSatelliteCount(); i++) {
                    int constellationType = gnssstatus.getConstellationType(i);
                    // Skips any type outside 0–6 so the array index stays in range. Such
                    // satellites appear in no count.
                    if (constellationType >= 0 && constellationType < satCount.length) {
                        satCount[constellationType] += 1;
                    }
                }
                c.drawText("[中国]北斗(" + satCount[GnssStatus.CONSTELLATION_BEIDOU] + ")", 110, 80, paint);
                c.drawText("[欧盟]伽利略(" + satCount[GnssStatus.CONSTELLATION_GALILEO] + ")", 110, 175, paint);
                c.drawText("[俄罗斯]格洛纳斯(" + satCount[GnssStatus.CONSTELLATION_GLONASS] + ")", 110, 290, paint);
                c.drawText("[美国]全球定位系统(" + satCount[GnssStatus.CONSTELLATION_GPS] + ")", 110, 395, paint);
                c.drawText("[日本]准天顶卫星系统(" + satCount[GnssStatus.CONSTELLATION_QZSS] + ")", 600, 80, paint);
                c.drawText("[全球]卫星增强系统(" + satCount[GnssStatus.CONSTELLATION_SBAS] + ")", 600, 175, paint);
                c.drawText("未知(" + satCount[GnssStatus.CONSTELLATION_UNKNOWN] + ")", 600, 290, paint);

                paint.setColor(Color.WHITE);
                List<String> list = new ArrayList<>();
                // When the gpsformat setting is "1", latitude and longitude go through
                // StaticClass.GPSToDFM. Otherwise the raw values are printed.
                if (StaticClass.stHelper.getSetting("gpsformat").equalsIgnoreCase("1")) {
                    list.add("纬度：" + StaticClass.GPSToDFM(StaticClass.latitude));
                    list.add("经度：" + StaticClass.GPSToDFM(StaticClass.longitude));
                } else {
                    list.add("纬度：" + StaticClass.latitude);
                    list.add("经度：" + StaticClass.longitude);
                }
                list.add("方式：" + StaticClass.provider);
                list.add("时间：" + StaticClass.locationtime + " " + Times.Diff(StaticClass.locationtime));
                list.add("速度：" + StaticClass.speed + "米/秒");
                list.add("误差：" + StaticClass.accuracy + "米");
                list.add("海拔：" + StaticClass.altitude + "米");

                for (int i = 0; i < list.size(); i++) {
                    // The seven lines are placed 60 px apart below the sky circle. With cy 1000
                    // and radius 530, the first sits at y 1590 and the last at 1950.
                    c.drawText(list.get(i), 10, cy + radius + (i + 1) * 60, paint);
                }
            } catch (Exception ex) {
                Logs.addLog(tag, ex);

            }
        }

        private void drawSatellite() {
            try {
                // Satellites are drawn in status order, so a later one overlaps an earlier one at
                // the same spot.
                for (int i = 0; i < gnssstatus.getSatelliteCount(); i++) {
                    drawBitmap(gnssstatus.getConstellationType(i),
                            gnssstatus.getElevationDegrees(i),
                            gnssstatus.getAzimuthDegrees(i),
                            gnssstatus.getCn0DbHz(i),
                            gnssstatus.getSvid(i));
                }
            } catch (Exception ex) {
                Logs.addLog(tag, ex);
            }
        }

        /**
         * Draws one satellite. Its distance from the centre comes from elevation, its direction
         * from azimuth, its disc colour from signal strength, and its svid is written beside it.
         */
        private void drawBitmap(int constellationType, float elevationDegrees, float azimuthDegrees, float cn0DbHz, int svid) {
            try {
                Bitmap image = null;
                switch (constellationType) {
                    case GnssStatus.CONSTELLATION_UNKNOWN:
                        image = sat_unknow;
                        break;
                    case GnssStatus.CONSTELLATION_GPS:
                        image = sat_gps;
                        break;
                    case GnssStatus.CONSTELLATION_SBAS:
                        image = sat_sbas;
                        break;
                    case GnssStatus.CONSTELLATION_GLONASS:
                        image = sat_glonass;
                        break;
                    case GnssStatus.CONSTELLATION_QZSS:
                        image = sat_qzss;
                        break;
                    case GnssStatus.CONSTELLATION_BEIDOU:
                        image = sat_beidou;
                        break;
                    case GnssStatus.CONSTELLATION_GALILEO:
                        image = sat_galileo;
                        break;
                    default:
                        image = null;
                        break;
                }

                // Types without an icon, those outside the seven cases, are not drawn at all.
                if (image == null) {
                    return;
                }

                // 仰角越高越靠近中心，方位角换算为画布坐标
                double distance = radius * ((90.0f - elevationDegrees) / 90.0f);
                // The angle is 450° minus the azimuth, and canvas y grows downward, so y is taken
                // off the centre: north (0°) lands above the centre, east (90°) right of it, and
                // south (180°) below it.
                double rad = degreeToRadian((360.0f - azimuthDegrees) + 90.0f);
                // The distance is radius × (90 − elevation) / 90. Elevation 90 puts a satellite at
                // the centre and elevation 0 puts it on the outer ring. With radius 530, elevation
                // 45 and azimuth 90, distance is 265, rad is 360°, and x = cx + 265 while y = cy.
                double x = cx + distance * Math.cos(rad);
                double y = cy - distance * Math.sin(rad);

                // The disc drawn behind the icon shows signal strength. It is 28 px in radius,
                // slightly smaller than the 60 px icon, so its colour shows around the icon's
                // transparent parts.
                int color = getColor(cn0DbHz);
                paint.setColor(color);
                c.drawCircle((int) x, (int) y, 28, paint);

                // A 60×60 box centred on the satellite's position, into which the icon is scaled.
                Rect src = new Rect();
                src.left = ((int) x) - 30;
                src.top = ((int) y) - 30;
                src.right = src.left + 60;
                src.bottom = src.top + 60;
                c.drawBitmap(image, null, src, paint);

                paint.setColor(Color.RED);
                paint.setTextSize(40f); // 设置字体大小
                // The label starts just past the icon's right edge. The red colour and 40 px size
                // stay on the paint until the next frame's background resets the colour.
                c.drawText("#" + svid, (float) (x + 30), (float) (y + 10), paint);

            } catch (Exception ex) {
                Logs.addLog(tag, ex);
            }
        }

        /**
         * Splits C/N0 in dB-Hz into five bands: up to 10, up to 20, up to 30, up to 50, and above
         * 50. For example, 25 falls in the third band and 10 in the first, because each bound is
         * inclusive.
         */
        private int getColor(float cn0) {
            int color = 0;
            if (cn0 <= 10) {
                color = Color.parseColor("#ED0009");
            } else if (cn0 <= 20) {
                color = Color.parseColor("#F18000");
            } else if (cn0 <= 30) {
                color = Color.parseColor("#FDFF00");
            } else if (cn0 <= 50) {
                color = Color.parseColor("#DDFF00");
            } else {
                color = Color.parseColor("#68FF00");
            }
            return color;
        }

        /**
         * Degrees to radians. For example, 180 gives π and 450 gives 2.5π, the value drawBitmap
         * gets for azimuth 0.
         */
        private double degreeToRadian(double theta) {
            return theta * Math.PI / 180;
        }

    }

}
