// Stand-in, part of the MBridgeVideoView stand-in: registers MBridgeVideoView$1$1 as the view's click listener.
package com.mbridge.msdk.video.module;

final class MBridgeVideoView$1 {
    final MBridgeVideoView this$0;

    MBridgeVideoView$1(MBridgeVideoView view) {
        this.this$0 = view;
        view.setOnClickListener(new MBridgeVideoView$1$1(this));
    }
}
