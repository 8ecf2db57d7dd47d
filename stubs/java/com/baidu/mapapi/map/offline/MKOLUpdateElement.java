// Stand-in for the Baidu map SDK, written for this project: one city's offline map and its download
// progress (ratio, in percent).
package com.baidu.mapapi.map.offline;

public class MKOLUpdateElement {
    public int cityID;
    public String cityName;
    public int ratio;
    public boolean update;
}
