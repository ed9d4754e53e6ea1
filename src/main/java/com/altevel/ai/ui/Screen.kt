package com.altevel.ai.ui

/** The app's screens; `label` is the text the navigation bar shows. */
enum class Screen(val label: String) {
    DASHBOARD("Dashboard"),
    CHAT("Chat"),
    APPROVALS("Approvals"),
    AGENTS("Agents"),
    LEARNING("Learning"),
    SCANNER("Scanner"),
    SETTINGS("Settings"),
}
