/*
 * Drives the Agents screen end to end against the test server: toggles an agent, selects one,
 * creates two skills, checks the create button's rule, then toggles a skill and a tool. Assertions
 * read the server's own records, so they prove the requests arrived, not just that the UI changed.
 */
package com.altevel.ai

import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isOff
import androidx.compose.ui.test.isOn
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.annotation.Config

/**
 * A very tall screen lets the LazyColumn compose every card, so nodes far down the list can be
 * found without scrolling.
 */
@Config(qualifiers = "h3000dp")
class AgentsJobTest : AppTest() {
    private fun flip(tag: String, on: Boolean) {
        // settle before asserting: the switch only flips after the action and its refresh finish.
        compose.onNodeWithTag(tag).performClick(); settle()
        compose.onNodeWithTag(tag).assert(if (on) isOn() else isOff())
    }

    private val createButton = hasText("Create skill") and hasClickAction()

    private fun createSkill(name: String, description: String, instructions: String) {
        type("Skill name", name); type("Description", description); type("Instructions", instructions)
        compose.onNode(createButton).performClick(); settle()
    }

    @Test
    fun agentsSkillsAndToolsFollowTheServer() {
        open("Agents")
        flip("agent-enabled-responder", false)
        assertEquals(false, server.agents.getValue("responder").enabled)
        flip("agent-enabled-responder", true)
        clickIn("Sentinel", "Select"); waitFor("No custom skills yet.")
        createSkill("Triage", "Rank alerts", "Rank by severity")
        createSkill("Hunt", "IOC sweeps", "Sweep hosts for IOCs")
        waitFor("IOC sweeps"); waitFor("Rank alerts")
        type("Instructions", "A skill without a name")
        compose.onNode(createButton).assertIsNotEnabled()
        // Destructuring relies on the server keeping skills in creation order.
        val (triage, hunt) = server.skills.values.toList()
        flip("skill-enabled-${triage.id}", false)
        flip("tool-enabled-block_ip", false)
        assertEquals(listOf("Triage", "Hunt"), listOf(triage.name, hunt.name))
        assertEquals(listOf("sentinel", "sentinel"), listOf(triage.agentId, hunt.agentId))
        assertEquals(listOf(true, false, true, false), listOf(server.agents.getValue("responder").enabled,
            triage.enabled, hunt.enabled, server.tools.getValue("block_ip").enabled))
    }
}
