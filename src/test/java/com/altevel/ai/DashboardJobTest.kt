/*
 * Checks the dashboard against server state. It covers the labels after the server disables agents
 * and tools, the kill switch with its versioned writes, and the operation card's retry and
 * terminate controls. The helpers queue work through the view model directly. timedOutOperation
 * returns the server's Operation record, and later assertions see that record change as buttons
 * are clicked.
 */
package com.altevel.ai

import androidx.compose.ui.test.onAllNodesWithText
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.StandInServer

class DashboardJobTest : AppTest() {
    private fun refresh() { tap("Refresh"); settle() }

    private fun ready() {
        waitFor("ENGAGE KILL SWITCH")
        settle()
    }

    private fun ask(agent: String, text: String) {
        viewModel.selectAgent(agent)
        viewModel.sendMessage(text)
        settle()
    }

    /** Asks the agent for a state-changing tool, approves it and lets the stand-in's deadline pass. */
    private fun timedOutOperation(agent: String, text: String): StandInServer.Operation {
        ask(agent, text)
        viewModel.refreshAll(); settle()
        // A 1 ms deadline lets the approved execution time out; 60 s is restored before the sleep,
        // so the retries below get time to run.
        server.executionDeadlineMillis = 1
        viewModel.approve(viewModel.state.value.approvals.single()); settle()
        server.executionDeadlineMillis = 60_000
        // Sleeps past the 1 ms deadline so the refresh sees the timeout.
        Thread.sleep(20)
        refresh()
        // The card's current operation id picks the server's record for the caller.
        return server.operations.getValue(viewModel.state.value.currentOperation!!.id)
    }

    @Test
    fun refreshShowsTheStatusAsTheServerReportsIt() {
        ready()
        waitFor("3", false)
        // Disables one agent and two tools under the server's monitor; the screen must not reflect
        // it until Refresh.
        synchronized(server) {
            server.agents.getValue("analyst").enabled = false
            listOf("threat_lookup", "isolate_host").forEach { server.tools.getValue(it).enabled = false }
        }
        ask("sentinel", "block_ip 10.0.0.5")
        // Sending a message does not reload statuses, so no DISABLED label is shown yet.
        assertTrue(gone("DISABLED"))
        refresh()
        waitFor("DISABLED", false)
        waitFor("2", false)
        waitFor("1", false)
        waitFor("4", false)
        waitFor("READY", false)
        assertEquals(1, compose.onAllNodesWithText("ENABLED").fetchSemanticsNodes().size)
    }

    @Test
    fun killSwitchEngagesAndAStaleVersionIsRefused() {
        ready()
        click("ENGAGE KILL SWITCH")
        waitFor("Release Kill Switch")
        assertTrue(server.killSwitchEngaged)
        // Engaging moves the control-plane version from 1 to 2.
        assertEquals(2L, server.version)
        waitFor("Version 2")
        waitFor("ENGAGED", false)
        // Releases through the repository with expected version 2, as another device would, which
        // moves the server to version 3 without the UI knowing.
        runBlocking { viewModel.repository.kill(false, 2, "Released on another device") }
        click("Release Kill Switch")
        // The UI still holds version 2, so its release is refused and the server stays at version
        // 3, released.
        waitFor("The control plane is at version 3, not 2")
        assertEquals(3L, server.version)
        assertFalse(server.killSwitchEngaged)
        refresh()
        waitFor("ENGAGE KILL SWITCH")
        waitFor("Version 3")
    }

    @Test
    fun operationCardRetriesSafelyConfirmsADuplicateRiskRetryAndTerminates() {
        ready()
        val safe = timedOutOperation("sentinel", "block_ip 10.0.0.5")
        waitFor("Execution TIMED_OUT • Reconciliation NOT_APPLIED")
        // A NOT_APPLIED timeout offers the safe retry but not the duplicate-risk confirmation.
        assertTrue(gone("Confirm Duplicate-Risk Retry"))
        click("Authorize Safe Retry")
        waitFor("Execution EXECUTING")
        // A retry adds a second attempt to the same operation.
        assertEquals("EXECUTING" to 2, safe.execution to safe.attempts.size)
        click("Terminate Subprocess")
        waitFor("Execution TERMINATED")
        assertEquals("TERMINATED", safe.execution)
        val risky = timedOutOperation("responder", "isolate_host web01.example.com")
        // isolate_host reconciles as UNKNOWN, so the safe retry is hidden and a retry needs
        // explicit confirmation.
        waitFor("Reconciliation UNKNOWN")
        assertTrue(gone("Authorize Safe Retry"))
        click("Confirm Duplicate-Risk Retry")
        waitFor("Confirm Retry", false)
        // Opening the confirmation changes nothing on the server: still one attempt, still
        // TIMED_OUT.
        assertEquals("TIMED_OUT" to 1, risky.execution to risky.attempts.size)
        click("Confirm Retry")
        waitFor("Execution EXECUTING")
        assertEquals("EXECUTING" to 2, risky.execution to risky.attempts.size)
    }
}
