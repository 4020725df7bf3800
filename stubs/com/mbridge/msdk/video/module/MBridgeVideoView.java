// Plain stand-in for the video ad SDK's video view, which is not served: it creates MBridgeVideoView$1,
// which makes MBridgeVideoView$1$1 its click listener, and its helper only logs the tag that it gets.
package com.mbridge.msdk.video.module;

import android.content.Context;
import android.util.Log;
import android.widget.FrameLayout;

public class MBridgeVideoView extends FrameLayout {
    public MBridgeVideoView(Context context) {
        super(context);
        new MBridgeVideoView$1(this);
    }

    static void access$31700(MBridgeVideoView view, String tag) {
        view.onClickTag(tag);
    }

    private void onClickTag(String tag) {
        Log.d("MBridgeVideoView", tag);
    }
}
