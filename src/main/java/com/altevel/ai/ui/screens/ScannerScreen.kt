/*
 * Builds a scrollable screen of three independent cards, each with its own remembered result
 * state, a button whose click handler calls an engine function directly, and a result area that
 * appears only once that state is non-null. The audit card stores the report from
 * DeviceSecurityAudit.runAudit and shows a score summary plus one row per finding. The domain card
 * stores a (suspicious, entropy) pair, and the log card stores a list of findings. Shared private
 * helpers map ThreatLevel and the numeric score onto theme colors and icons, so findings look the
 * same in both cards that list them.
 */
package com.altevel.ai.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Dns
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Security
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.altevel.ai.engine.DeviceSecurityAudit
import com.altevel.ai.engine.ScannerEngine
import com.altevel.ai.engine.SecurityFinding
import com.altevel.ai.engine.ThreatLevel

@Composable
fun ScannerScreen() {
    // The context is read during composition so the click lambda can pass it to runAudit, because
    // onClick lambdas are not composable and cannot read LocalContext themselves.
    val context = LocalContext.current

    // Device security audit
    var auditReport by remember { mutableStateOf<DeviceSecurityAudit.AuditReport?>(null) }

    // Log/text scan
    var logInput by remember { mutableStateOf("") }
    // Null means the scan has not run yet, which is distinct from an empty list: an empty list
    // renders the "No known threat signatures matched." message. All three states use remember
    // rather than rememberSaveable, so results are lost on configuration changes such as rotation.
    var logFindings by remember { mutableStateOf<List<SecurityFinding>?>(null) }

    // Domain/DGA check
    var domainInput by remember { mutableStateOf("") }
    // First is the suspicious flag and second is the entropy value, which is shown to two decimals
    // below the button.
    var domainResult by remember { mutableStateOf<Pair<Boolean, Double>?>(null) }

    // Each card is one lazy item, so a long list of findings inside a card is composed all at once
    // rather than lazily row by row.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        item {
            Card(modifier = Modifier.fillMaxWidth()) {
                Column(
                    modifier = Modifier.padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Default.Security, contentDescription = null)
                        Spacer(Modifier.width(8.dp))
                        // The weight lets the title take the row width left over after the icon
                        // and spacer.
                        Text("Device Security Audit", modifier = Modifier.weight(1f), fontWeight = FontWeight.Bold)
                    }
                    Text("Checks screen lock, root status, ADB, sideloading, patch age, accessibility services, device admins, and risky app permissions.")
                    Button(
                        onClick = { auditReport = DeviceSecurityAudit.runAudit(context) },
                        modifier = Modifier.fillMaxWidth()
                    ) { Text("Run Device Audit") }

                    // Each press replaces the whole report with a fresh one, and nothing from
                    // earlier runs is kept.
                    auditReport?.let { report ->
                        PostureSummary(report.score, report.postureLabel, report.checkedApps)
                        report.findings.forEach { f -> FindingRow(f) }
                    }
                }
            }
        }

        item {
            Card(modifier = Modifier.fillMaxWidth()) {
                Column(
                    modifier = Modifier.padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Default.Dns, contentDescription = null)
                        Spacer(Modifier.width(8.dp))
                        Text("Domain DGA Check", modifier = Modifier.weight(1f), fontWeight = FontWeight.Bold)
                    }
                    Text("Flags domains that look machine-generated (Shannon-entropy heuristic) rather than human-chosen.")

                    OutlinedTextField(
                        value = domainInput,
                        onValueChange = { domainInput = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Domain to check") },
                        singleLine = true
                    )
                    // Disabling on blank input means checkDgaDomain is never called with empty or
                    // whitespace-only text from here. Other text is passed exactly as typed,
                    // without trimming.
                    Button(
                        onClick = { domainResult = ScannerEngine.checkDgaDomain(domainInput) },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = domainInput.isNotBlank()
                    ) { Text("Check Domain") }

                    // This destructures the Pair, so the order (flag, entropy) must match what
                    // checkDgaDomain returns.
                    domainResult?.let { (suspicious, entropy) ->
                        val color = if (suspicious) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary
                        // The format uses the default locale, so an entropy of 3.4567 shows as
                        // "3.46", or "3,46" in comma-decimal locales.
                        Text(
                            if (suspicious) "LIKELY MACHINE-GENERATED — entropy ${"%.2f".format(entropy)}"
                            else "LOOKS ORDINARY — entropy ${"%.2f".format(entropy)}",
                            color = color, fontWeight = FontWeight.Bold
                        )
                    }
                }
            }
        }

        item {
            Card(modifier = Modifier.fillMaxWidth()) {
                Column(
                    modifier = Modifier.padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Default.Description, contentDescription = null)
                        Spacer(Modifier.width(8.dp))
                        Text("Log / Text Scan", modifier = Modifier.weight(1f), fontWeight = FontWeight.Bold)
                    }
                    Text("Paste log lines or suspicious text — checks for brute-force, reverse-shell, web-shell, ransomware/cryptominer signatures, and packed/obfuscated payloads.")

                    OutlinedTextField(
                        value = logInput,
                        onValueChange = { logInput = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Paste log text") },
                        minLines = 4,
                        maxLines = 8
                    )
                    // Editing the text does not clear the previous findings: they stay on screen
                    // until the button is pressed again.
                    Button(
                        onClick = { logFindings = ScannerEngine.scanLogText(logInput) },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = logInput.isNotBlank()
                    ) { Text("Scan Text") }

                    // Only the list itself is checked, so a scan that matched nothing still shows
                    // a confirmation line instead of silently showing nothing.
                    logFindings?.let { findings ->
                        if (findings.isEmpty()) {
                            Text("No known threat signatures matched.", color = MaterialTheme.colorScheme.primary)
                        } else {
                            findings.forEach { f -> FindingRow(f) }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Shows the posture label colored by score band, with the score and the number of third-party apps
 * checked on a smaller second line.
 */
@Composable
private fun PostureSummary(score: Int, label: String, checkedApps: Int) {
    val color = threatColorForScore(score)
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Column(modifier = Modifier.weight(1f)) {
            Text("Posture: $label", color = color, fontWeight = FontWeight.Bold)
            Text("Score $score/100 • $checkedApps third-party apps checked", style = MaterialTheme.typography.bodySmall)
        }
    }
}

/**
 * Renders one finding as a tinted icon next to a bold title, with the optional description below
 * it. Color and icon both come from the finding's ThreatLevel, and the top alignment keeps the
 * icon beside the title when the description wraps.
 */
@Composable
private fun FindingRow(finding: SecurityFinding) {
    val color = threatColor(finding.threatLevel)
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
        verticalAlignment = Alignment.Top
    ) {
        Icon(threatIcon(finding.threatLevel), contentDescription = null, tint = color, modifier = Modifier.padding(top = 2.dp))
        Spacer(Modifier.width(8.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(finding.title, color = color, fontWeight = FontWeight.Bold)
            // Passing checks whose description is exactly "Check passed." show only their title.
            // This comparison is exact and case-sensitive, so any other wording is displayed.
            if (finding.description.isNotBlank() && finding.description != "Check passed.") {
                Text(finding.description, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

/**
 * Unlike the color helpers this is not composable, because the icons do not depend on the theme.
 * As an exhaustive when expression without an else branch, it stops compiling if a new ThreatLevel
 * is added until that level is mapped here.
 */
private fun threatIcon(level: ThreatLevel): ImageVector = when (level) {
    ThreatLevel.CRITICAL, ThreatLevel.HIGH -> Icons.Default.Warning
    ThreatLevel.MEDIUM, ThreatLevel.LOW -> Icons.Default.Info
    ThreatLevel.INFO -> Icons.Default.CheckCircle
}

/**
 * CRITICAL and HIGH share both this color and the warning icon, so they look identical on screen.
 * Only the title text tells them apart.
 */
@Composable
private fun threatColor(level: ThreatLevel): Color = when (level) {
    ThreatLevel.CRITICAL -> MaterialTheme.colorScheme.error
    ThreatLevel.HIGH -> MaterialTheme.colorScheme.error
    ThreatLevel.MEDIUM -> MaterialTheme.colorScheme.tertiary
    ThreatLevel.LOW -> MaterialTheme.colorScheme.secondary
    ThreatLevel.INFO -> MaterialTheme.colorScheme.primary
}

/**
 * Bands are checked from the top down: 85 or more gives primary, 65–84 secondary, 40–64 tertiary,
 * and below 40 error. For example, 70 fails the first test and passes the second, giving
 * secondary, while 39 falls through to error. Values outside 0–100 still land in the top or bottom
 * band.
 */
@Composable
private fun threatColorForScore(score: Int): Color = when {
    score >= 85 -> MaterialTheme.colorScheme.primary
    score >= 65 -> MaterialTheme.colorScheme.secondary
    score >= 40 -> MaterialTheme.colorScheme.tertiary
    else -> MaterialTheme.colorScheme.error
}
