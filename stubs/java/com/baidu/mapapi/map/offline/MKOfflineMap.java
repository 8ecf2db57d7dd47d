// Stand-in for the Baidu map SDK, written for this project: offline city maps. Nothing is fetched: a city
// that is started or updated is recorded as downloaded for the rest of the process, and its progress is
// reported to the listener on the main thread, rising to 100 percent.
package com.baidu.mapapi.map.offline;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class MKOfflineMap {
    public static final int TYPE_DOWNLOAD_UPDATE = 0;
    public static final int TYPE_VER_UPDATE = 4;
    public static final int TYPE_NEW_OFFLINE = 6;

    private static final Map<Integer, MKOLUpdateElement> cities = new LinkedHashMap<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MKOfflineMapListener listener;

    public void init(MKOfflineMapListener listener) {
        this.listener = listener;
    }

    public void start(int cityID) {
        download(cityID);
    }

    public void update(int cityID) {
        download(cityID);
    }

    public MKOLUpdateElement getUpdateInfo(int cityID) {
        synchronized (cities) {
            return cities.get(cityID);
        }
    }

    public ArrayList<MKOLUpdateElement> getAllUpdateInfo() {
        synchronized (cities) {
            return cities.isEmpty() ? null : new ArrayList<>(cities.values());
        }
    }

    // Stand-in only, for tests: forgets the downloaded cities, which outlive a test in the process.
    public static void forgetDownloads() {
        synchronized (cities) {
            cities.clear();
        }
    }

    // The app starts a download from a worker thread, so the record is kept under a lock and the
    // progress is posted to the main thread.
    private void download(final int cityID) {
        final MKOLUpdateElement element = new MKOLUpdateElement();
        element.cityID = cityID;
        element.cityName = String.valueOf(cityID);
        synchronized (cities) {
            cities.put(cityID, element);
        }
        for (final int ratio : new int[]{25, 50, 75, 100}) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    element.ratio = ratio;
                    if (listener != null) {
                        listener.onGetOfflineMapState(TYPE_DOWNLOAD_UPDATE, cityID);
                    }
                }
            });
        }
    }
}
