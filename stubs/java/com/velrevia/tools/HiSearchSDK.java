/*
 * STAND-IN for the camera SDK's LAN search (README: Stand-ins): finds the simulated cameras of
 * the stand-in HiCamera and reports each one, then the whole list.
 */
package com.velrevia.tools;

import com.velrevia.control.HiCamera;

import java.util.ArrayList;
import java.util.List;

public class HiSearchSDK {

    public static class HiSearchResult {
        public String uid;

        public HiSearchResult(String uid) {
            this.uid = uid;
        }
    }

    public interface ISearchResult {
        void onReceiveSearchResult(HiSearchResult result);
    }

    public interface OnSearchResult {
        void searchResult(List<HiSearchResult> list);
    }

    private final ISearchResult listener;

    public HiSearchSDK(ISearchResult listener) {
        this.listener = listener;
    }

    public void search2() {
        new Thread(() -> {
            List<HiSearchResult> found = new ArrayList<>();
            for (String uid : HiCamera.lanCameras()) {
                HiSearchResult r = new HiSearchResult(uid);
                found.add(r);
                if (listener != null)
                    listener.onReceiveSearchResult(r);
            }
        }).start();
    }
}
