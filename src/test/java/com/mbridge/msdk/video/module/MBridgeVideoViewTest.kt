/*
 * Checks on Robolectric that a new MBridgeVideoView's click listener refers back to that very view
 * through its enclosing objects, and that a single click logs one video_play_click message.
 */
package com.mbridge.msdk.video.module

import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class MBridgeVideoViewTest {
    @Test
    fun aClickHandsTheViewAndItsTagToTheHelper() {
        val view = MBridgeVideoView(RuntimeEnvironment.getApplication())
        assertSame(view, (shadowOf(view).onClickListener as `MBridgeVideoView$1$1`).parent.`this$0`)
        view.performClick()
        // Exactly one message under the tag MBridgeVideoView.
        assertEquals(listOf("video_play_click"), ShadowLog.getLogsForTag("MBridgeVideoView").map { it.msg })
    }
}
