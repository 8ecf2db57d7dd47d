/*
 * Checks the conversions against a known Beijing point, a GPS-Baidu-GPS round trip, and the
 * no-offset case outside China.
 */
package cn.wellevex.classes;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class GpsUtilsTest {

    @Test
    public void beijingTestPointConvertsToKnownGcj02AndBd09() {
        assertArrayEquals(new double[]{39.910092, 116.403722}, GpsUtils.gps84_To_Gcj02(39.908692, 116.397477), 1e-5);
        assertArrayEquals(new double[]{39.916435, 116.410094}, GpsUtils.gps84_To_bd09(39.908692, 116.397477), 1e-5);
    }

    @Test
    public void bd09BackToGps84LandsWithinAFewMetres() {
        double[][] points = {{39.908692, 116.397477}, {22.3, 114.17}, {31.23, 121.47}, {45.75, 126.63}, {51.5007, -0.1246}};
        for (double[] p : points) {
            double[] bd09 = GpsUtils.gps84_To_bd09(p[0], p[1]);
            // 3/111000 degrees is about 3 metres, since a degree of latitude spans about 111 km.
            // The London point has no GCJ-02 offset, so only the Baidu step is exercised there.
            assertArrayEquals(p, GpsUtils.bd09_To_gps84(bd09[0], bd09[1]), 3.0 / 111000);
        }
    }

    @Test
    public void outsideChinaGcj02AddsNoOffset() {
        assertArrayEquals(new double[]{51.5007, -0.1246}, GpsUtils.gps84_To_Gcj02(51.5007, -0.1246), 0);
    }
}
