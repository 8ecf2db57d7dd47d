/*
 * Converts points by composition: the GPS-to-Baidu path adds the GCJ-02 offset and then applies
 * the Baidu polar shift, and the reverse path undoes the same steps in the opposite order. The
 * GCJ-02 offset comes from two series evaluated relative to (35, 105) and scaled from distance to
 * degrees on the ellipsoid. Only the two outer conversions and the GPS-to-GCJ-02 step are public,
 * and no method keeps state between calls.
 */
package cn.wellevex.classes;

/**
 * Coordinate transforms between WGS-84 (GPS), GCJ-02 (China's offset system) and BD-09 (Baidu).
 * Every method takes (lat, lng) and returns double[]{lat, lng}. Outside China's rough box GCJ-02
 * adds no offset, in both directions; the BD-09 step applies everywhere.
 */
public class GpsUtils
{
    private static final double pi = Math.PI;
    private static final double x_pi = Math.PI * 3000.0 / 180.0;
    // Krasovsky 1940 ellipsoid
    private static final double a = 6378245.0;
    private static final double ee = 0.00669342162296594323;

    public static double[] gps84_To_Gcj02(double lat, double lng)
    {
        // Example: London (51.5007, -0.1246) has lng below 72.004, so it comes back unchanged, as
        // the tests check.
        if (outOfChina(lat, lng)) return new double[]{lat, lng};
        double[] offset = offset(lat, lng);
        return new double[]{lat + offset[0], lng + offset[1]};
    }

    /**
     * One-step reverse: the offset at the GCJ-02 point is taken off again. The error stays within
     * a few metres inside China.
     */
    private static double[] gcj02_To_Gps84(double lat, double lng)
    {
        if (outOfChina(lat, lng)) return new double[]{lat, lng};
        double[] offset = offset(lat, lng);
        return new double[]{lat - offset[0], lng - offset[1]};
    }

    private static double[] gcj02_To_Bd09(double lat, double lng)
    {
        double x = lng, y = lat;
        // Treats (lng, lat) as a plane vector: z is its length and theta its angle, each nudged by
        // a small periodic term before the constant shift is added.
        double z = Math.sqrt(x * x + y * y) + 0.00002 * Math.sin(y * x_pi);
        double theta = Math.atan2(y, x) + 0.000003 * Math.cos(x * x_pi);
        return new double[]{z * Math.sin(theta) + 0.006, z * Math.cos(theta) + 0.0065};
    }

    private static double[] bd09_To_Gcj02(double lat, double lng)
    {
        // Undoes the steps in reverse order, the shift first and then the perturbations. The
        // perturbations are evaluated at the shifted point, so the round trip is close rather than
        // exact.
        double x = lng - 0.0065, y = lat - 0.006;
        double z = Math.sqrt(x * x + y * y) - 0.00002 * Math.sin(y * x_pi);
        double theta = Math.atan2(y, x) - 0.000003 * Math.cos(x * x_pi);
        return new double[]{z * Math.sin(theta), z * Math.cos(theta)};
    }

    public static double[] gps84_To_bd09(double lat, double lng)
    {
        // Beijing test point: GPS (39.908692, 116.397477) becomes GCJ-02 (39.910092, 116.403722),
        // then Baidu (39.916435, 116.410094).
        double[] gcj02 = gps84_To_Gcj02(lat, lng);
        return gcj02_To_Bd09(gcj02[0], gcj02[1]);
    }

    public static double[] bd09_To_gps84(double lat, double lng)
    {
        double[] gcj02 = bd09_To_Gcj02(lat, lng);
        // Two approximate inverses are stacked here; the tests hold the round trip to about 3
        // metres.
        return gcj02_To_Gps84(gcj02[0], gcj02[1]);
    }

    private static boolean outOfChina(double lat, double lng)
    {
        return lng < 72.004 || lng > 137.8347 || lat < 0.8293 || lat > 55.8271;
    }

    /**
     * The GCJ-02 offset {dLat, dLng} in degrees at a point.
     */
    private static double[] offset(double lat, double lng)
    {
        double dLat = transformLat(lng - 105.0, lat - 35.0);
        double dLng = transformLng(lng - 105.0, lat - 35.0);
        double radLat = lat / 180.0 * pi;
        double magic = Math.sin(radLat);
        magic = 1 - ee * magic * magic;
        double sqrtMagic = Math.sqrt(magic);
        // The series values are treated as distances. Latitude divides by the meridional radius
        // a(1-ee)/(1-ee sin²)^1.5 times pi/180, which turns the value into degrees.
        dLat = (dLat * 180.0) / ((a * (1 - ee)) / (magic * sqrtMagic) * pi);
        // Longitude divides by the parallel's radius a/sqrt(1-ee sin²)·cos(lat). cos(lat) cannot
        // reach zero here, because callers first reject latitudes above 55.8271.
        dLng = (dLng * 180.0) / (a / sqrtMagic * Math.cos(radLat) * pi);
        return new double[]{dLat, dLng};
    }

    private static double transformLat(double x, double y)
    {
        double ret = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x));
        ret += (20.0 * Math.sin(6.0 * x * pi) + 20.0 * Math.sin(2.0 * x * pi)) * 2.0 / 3.0;
        ret += (20.0 * Math.sin(y * pi) + 40.0 * Math.sin(y / 3.0 * pi)) * 2.0 / 3.0;
        ret += (160.0 * Math.sin(y / 12.0 * pi) + 320 * Math.sin(y * pi / 30.0)) * 2.0 / 3.0;
        return ret;
    }

    private static double transformLng(double x, double y)
    {
        double ret = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x));
        ret += (20.0 * Math.sin(6.0 * x * pi) + 20.0 * Math.sin(2.0 * x * pi)) * 2.0 / 3.0;
        ret += (20.0 * Math.sin(x * pi) + 40.0 * Math.sin(x / 3.0 * pi)) * 2.0 / 3.0;
        ret += (150.0 * Math.sin(x / 12.0 * pi) + 300.0 * Math.sin(x / 30.0 * pi)) * 2.0 / 3.0;
        return ret;
    }
}
