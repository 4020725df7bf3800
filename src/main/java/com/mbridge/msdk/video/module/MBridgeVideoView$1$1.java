/*
 * A click listener that forwards each click on its view to a static MBridgeVideoView method, with
 * the string "video_play_click".
 */
package com.mbridge.msdk.video.module;

import android.view.View;

import com.mbridge.msdk.widget.ViewClickListener;

final class MBridgeVideoView$1$1 extends ViewClickListener {
   /**
    * Holds the enclosing listener so that a click can reach its outer video view through this$0.
    */
   final MBridgeVideoView$1 parent;

   MBridgeVideoView$1$1(MBridgeVideoView$1 outer) {
      this.parent = outer;
   }

   @Override
   protected final void onViewClick(View view) {
      MBridgeVideoView.access$31700(this.parent.this$0, "video_play_click");
   }
}
