/*
 * Drives the approvals screen end to end. Three chat requests to Responder queue three
 * state-changing operations on the server. The test approves one and rejects one, then logs out,
 * pairs again as another device and tries to approve the third. Assertions read the server's
 * operation records directly, so the first card on screen must be the first operation the server
 * recorded.
 */
package com.altevel.ai

import androidx.compose.ui.test.onAllNodesWithText
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.annotation.Config

@Config(qualifiers = "h1600dp")
class ApprovalsJobTest : AppTest() {
    @Test
    fun pendingOperationsAreApprovedAndRejected() {
        chatWith("Responder")
        say("Please block ip 203.0.113.7")
        say("Isolate host web-01.example.com")
        say("Also block ip 198.51.100.9")
        open("Approvals")
        tap("Refresh"); waitFor("198.51.100.9"); settle()
        val (first, second, third) = server.operations.values.toList()
        click("Approve", 0); settle()
        // After one approval two operations are still pending, so exactly two Reject buttons
        // remain.
        assertEquals(2, compose.onAllNodesWithText("Reject").fetchSemanticsNodes().size)
        click("Reject", 0); settle()
        assertEquals(listOf("APPROVED", "REJECTED", "PENDING"), listOf(first, second, third).map { it.approval })
        assertEquals(listOf("block_ip", "isolate_host"), listOf(first.tool.id, second.tool.id))
        assertEquals("Rejected by owner", second.decisionReason)
        // Paired again as another device, the phone gets no approval challenge for this operation.
        open("Dashboard"); click("Change Mode / Rotate Token / Logout"); click("Logout")
        waitFor("Retry"); click("Retry"); waitFor("Command Center"); open("Approvals")
        tap("Refresh"); waitFor("198.51.100.9"); settle()
        click("Approve", 0)
        waitFor("Approval challenge is unavailable")
        assertEquals("PENDING", server.operations.getValue(third.id).approval)
    }
}
