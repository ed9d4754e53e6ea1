/*
 * Tests MainViewModel directly, with no UI, against the rule's HTTPS server. @Before pairs first,
 * so a session is stored before the view model is built. drive pumps the Robolectric main looper
 * until a condition holds. It advances the looper clock only to scheduled tasks, which lets the
 * polling test measure the exact sum of its delays.
 */
package com.altevel.ai

import android.os.Looper
import android.os.SystemClock
import androidx.test.core.app.ApplicationProvider
import com.altevel.ai.data.CyberApiClient
import com.altevel.ai.data.CyberRepository
import com.altevel.ai.data.SecureTokenStore
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.StandInRule

@RunWith(RobolectricTestRunner::class)
class MainViewModelTest {
    @get:Rule val standIn = StandInRule()
    /**
     * A getter, so each use reads the rule's current server.
     */
    private val server get() = standIn.server
    private lateinit var store: SecureTokenStore
    private lateinit var repo: CyberRepository
    private lateinit var vm: MainViewModel

    @Before fun start() {
        store = SecureTokenStore(ApplicationProvider.getApplicationContext())
        repo = CyberRepository(CyberApiClient(store))
        // Pairs before the view model exists, so autoPair finds stored tokens.
        runBlocking { repo.pair(BuildConfig.SERVER_URL, BuildConfig.PAIRING_SECRET, "phone") }
        vm = MainViewModel(repo, store)
    }

    /** Runs the main looper; its clock jumps to the next delayed task only while no call is in flight. */
    private fun drive(done: () -> Boolean) {
        val looper = shadowOf(Looper.getMainLooper())
        // A wall-clock limit, separate from the looper clock that runToNextTask moves.
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            looper.idle()
            // A pending delayed task is jumped to at once; otherwise real time passes in 5 ms
            // steps for work off the main thread.
            if (looper.nextScheduledTaskTime > Duration.ZERO) looper.runToNextTask() else Thread.sleep(5)
        }
    }

    /**
     * Done once the view model clears busy.
     */
    private fun settle() = drive { !vm.state.value.busy }

    @Test fun storedSessionSkipsPairing() {
        vm.autoPair()
        settle()
        assertTrue(vm.state.value.paired)
        // Only the @Before pairing reached the pair endpoint.
        assertEquals(1, server.requestCounts["/v1/auth/pair"])
        assertEquals(3, vm.state.value.agents.size)
    }

    @Test fun pollingWaitsPollingPolicyDelaysAndStopsAtTerminal() {
        vm.autoPair()
        settle()
        val start = SystemClock.uptimeMillis()
        vm.sendMessage("Summarize today's alerts")
        // Waits for the run to exist so its status can be set before the app's next poll.
        drive { server.runs.isNotEmpty() }
        val run = server.runs.values.single()
        val polls = { server.requestCounts["/v1/agent-runs/${run.id}"] ?: 0 }
        // Polls 1 to 3 see WAITING_APPROVAL; after RUNNING is set, the fourth poll ends with the
        // run COMPLETED and no fifth follows.
        synchronized(server) { run.status = "WAITING_APPROVAL" }
        drive { polls() == 3 }
        synchronized(server) { run.status = "RUNNING" }
        settle()
        assertEquals(4, polls())
        // Four polls mean three waits, so looper time advanced by exactly delayMillis(0) +
        // delayMillis(1) + delayMillis(2).
        assertEquals((0..2).sumOf { PollingPolicy.delayMillis(it) }, SystemClock.uptimeMillis() - start)
        assertEquals("COMPLETED", vm.state.value.currentRun?.status)
        assertEquals(listOf("OWNER", "AGENT"), vm.state.value.messages.map { it.senderType })
    }

    @Test fun blankInputSendsNothing() {
        val before = server.requestCounts
        vm.sendMessage("  ")
        vm.submitLearning("Title", " ")
        vm.submitLearning(" ", "Content")
        vm.createResearch("")
        vm.trainAllAgents(" ")
        vm.createResearchSchedule(" ", true, 6)
        runBlocking {
            // Called inside runBlocking; a blank title and zero bytes must each send nothing.
            vm.uploadTeachingFile(" ", byteArrayOf(1), "a.txt", "text/plain")
            vm.uploadTeachingFile("Notes", ByteArray(0), "a.txt", "text/plain")
        }
        settle()
        assertEquals(before, server.requestCounts)
        // Blank input is ignored silently, with no error set.
        assertNull(vm.state.value.error)
    }

    @Test fun failingCallSetsErrorClearsBusyAndSkipsRefresh() {
        // Engages from the repository at version 1, so the server moves to version 2 while the
        // view model still holds 1.
        runBlocking { repo.kill(true, 1, "Engaged elsewhere") }
        vm.setKillSwitch(false)
        // busy is set at once, before the call completes.
        assertTrue(vm.state.value.busy)
        settle()
        assertTrue(vm.state.value.error!!.startsWith("The control plane is at version 2, not 1"))
        // The failed write skips the follow-up status refresh.
        assertNull(server.requestCounts["/v1/status"])
        assertTrue(server.killSwitchEngaged)
    }
}
