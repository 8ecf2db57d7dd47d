// Stand-in for the Baidu map SDK, written for this project: a circle's outline. The stand-in draws
// nothing, so it keeps no width or colour.
package com.baidu.mapapi.map;

public class Stroke {
    public Stroke(int width, int color) {
    }
}
