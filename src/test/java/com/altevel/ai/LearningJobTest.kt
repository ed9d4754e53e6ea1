/*
 * Covers the Learning screen. It exercises owner text and file submissions, research and train-all
 * jobs, recurring research schedules, and approving or rejecting pending submissions. Each test
 * acts through the UI and compares the server's submissions, jobs, schedules and knowledge maps.
 * Those comparisons rely on each map iterating in creation order. Typed text, files and research
 * results all show up as PENDING submissions until an owner decides on them.
 */
package com.altevel.ai

import android.content.Intent
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config

@Config(qualifiers = "h4000dp")
class LearningJobTest : AppTest() {
    /**
     * Label of the topic field used by research, training and schedules.
     */
    private val topic = "Topic to research"

    /**
     * Fills both fields by label and submits, settling so the server has the submission before the
     * next step.
     */
    private fun submit(title: String, content: String) {
        type("Title", title); type("Trusted, verified content", content)
        click("Submit for approval"); settle()
    }

    /**
     * Server submissions as title and status pairs, in insertion order.
     */
    private fun titlesAndStates() = server.submissions.values.map { it.title to it.status }

    @Test
    fun knowledgeIsSubmittedForApprovalAndBlankFieldsSendNothing() {
        open("Learning")
        submit("Mirai IOCs", "Mirai scans telnet on port 23")
        submit("Emotet lure", "Invoices with macro documents")
        type("Title", "A title without content")
        // With no content the button stays disabled, so the third submission never reaches the
        // server.
        compose.onNodeWithText("Submit for approval").assertIsNotEnabled()
        // Only the two sent submissions are listed, each labelled OWNER_TEXT and GLOBAL.
        compose.onAllNodesWithText("Source: OWNER_TEXT • Agent: GLOBAL").assertCountEquals(2)
        assertEquals(listOf("Mirai IOCs" to "PENDING", "Emotet lure" to "PENDING"), titlesAndStates())
    }

    @Test
    fun pickedFileIsUploadedAsPendingSubmissionTitledFromIt() {
        open("Learning")
        // Opens the picker and checks that PDF is among the MIME types it asks for, then answers
        // with data; null answers with no file.
        fun pick(data: Intent?) {
            click("Teach with PDF or Word file")
            assertTrue("application/pdf" in answer(data).getStringArrayExtra(Intent.EXTRA_MIME_TYPES)!!)
        }
        // Answering with no file sends nothing.
        pick(null); settle()
        assertEquals(0, server.submissions.size)
        pick(Intent().setData(picked("Incident report.pdf", "%PDF-1.7".toByteArray())))
        waitFor("Source: OWNER_FILE • Agent: GLOBAL"); settle()
        val file = server.submissions.values.single()
        // The title is the file name without its .pdf extension.
        assertEquals("Incident report" to "PENDING", file.title to file.status)
        // The content begins with the name, the type and a size of 8 bytes, the length of
        // "%PDF-1.7".
        assertTrue(file.content.startsWith("File Incident report.pdf (application/pdf), 8 bytes"))
    }

    @Test
    fun researchAndTrainingAllAgentsQueueJobsWithPendingLearning() {
        open("Learning")
        // Research queues one job with no target agent; training all agents queues one job per
        // agent, three here.
        type(topic, "Mirai botnet"); click("Run research into pending learning"); settle()
        type(topic, "Log4Shell"); click("Train all agents on this topic"); settle()
        // A topic of only spaces disables training.
        type(topic, "  ")
        compose.onNodeWithText("Train all agents on this topic").assertIsNotEnabled()
        // All four jobs completed, each reporting Search as NOT_CONFIGURED.
        compose.onAllNodesWithText("Status: COMPLETED • Search: NOT_CONFIGURED", true).assertCountEquals(4)
        // Three Log4Shell entries, one for each trained agent.
        compose.onAllNodesWithText("Research: Log4Shell").assertCountEquals(3)
        waitFor("Research: Mirai botnet")
        // In creation order, the research job has no target, then come the three agent jobs.
        assertEquals(listOf(null, "sentinel", "responder", "analyst"), server.jobs.values.map { it.targetAgentId })
        // Each job produced exactly one submission, in the same order.
        assertEquals(server.jobs.values.map { it.submissionId }, server.submissions.keys.toList())
        assertEquals(List(4) { "PENDING" }, server.submissions.values.map { it.status })
    }

    @Test
    fun schedulesAreSavedPausedResumedRunAndDeleted() {
        open("Learning")
        // An interval of 0 hours is stored as 1, as the 1h label and intervalHours below show.
        type(topic, "Ransomware TTPs"); type("Repeat every hours", "0"); click("Save schedule"); settle()
        type(topic, "Phishing kits"); type("Repeat every hours", "12"); click("Enable"); settle()
        waitFor("1h • ENABLED • Agent: GLOBAL"); waitFor("12h • ENABLED • Agent: GLOBAL")
        val (ransom, phishing) = server.schedules.values.toList()
        assertEquals(listOf(1, 12, false, true), listOf(ransom.intervalHours, phishing.intervalHours, ransom.trainAllAgents, phishing.trainAllAgents))
        clickIn("Ransomware TTPs", "Pause"); waitFor("1h • PAUSED")
        assertEquals(false, ransom.enabled)
        clickIn("Ransomware TTPs", "Resume"); waitFor("1h • ENABLED")
        assertEquals(true, ransom.enabled)
        clickIn("Phishing kits", "Run now")
        compose.onAllNodesWithText("Phishing kits").assertCountEquals(4)
        // Run now queues three jobs, matching the three agents the schedule trains, all tagged
        // with its id.
        assertEquals(List(3) { phishing.id }, server.jobs.values.map { it.scheduleId })
        // Deleting removes the schedule from the screen and the server, leaving only Phishing
        // kits.
        clickIn("Ransomware TTPs", "Delete")
        compose.onNodeWithText("Ransomware TTPs").assertDoesNotExist()
        assertEquals(listOf(phishing.id), server.schedules.keys.toList())
    }

    @Test
    fun pendingLearningIsApprovedIntoKnowledgeOrRejected() {
        open("Learning")
        submit("Mirai IOCs", "Mirai scans telnet on port 23")
        submit("Old rumor", "Unverified forum claim")
        clickIn("Mirai IOCs", "Approve")
        clickIn("Old rumor", "Reject")
        waitFor("No pending submissions.")
        // The approved text is listed as knowledge with a trust score of 0.85.
        compose.onNodeWithText("Mirai IOCs").assertExists()
        compose.onNodeWithText("Mirai scans telnet on port 23").assertExists()
        compose.onNodeWithText("Trust score: 0.85").assertExists()
        assertEquals(listOf("Mirai IOCs" to "APPROVED", "Old rumor" to "REJECTED"), titlesAndStates())
        // single() holds only if the rejected submission created no knowledge entry.
        val known = server.knowledge.values.single()
        assertEquals(listOf("Mirai IOCs", "Mirai scans telnet on port 23", 0.85), listOf(known.title, known.contentPreview, known.confidence))
    }
}
