/*
 * Runs a one-shot, read-only audit of device settings and installed apps and turns it into a
 * scored report. runAudit calls each check in a fixed order, appending SecurityFinding entries to
 * one local list and summing integer deductions. evaluatePatchLevel writes into that same list and
 * returns its own deduction. The private helpers read system services, Settings and the file
 * system, and fall back to empty lists, zero or the package name when a call throws. Finally the
 * deductions are subtracted from 100, clamped and mapped to a posture label.
 */
package com.altevel.ai.engine

import android.app.KeyguardManager
import android.app.admin.DevicePolicyManager
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Device Security Audit: a read-only posture check of the *phone itself* (not files).
 *
 * Everything here runs on-device using public APIs only — no root required, no network.
 * It checks the handful of settings that most attackers abuse so a user can harden their
 * handset:
 *
 *  - secure screen lock present?            — no lock = anyone with the phone owns it
 *  - USB debugging / developer mode on?     — ADB access lets a PC read/install on the device
 *  - device rooted?                         — removes the Android sandbox entirely
 *  - security patch level stale?            — unpatched known vulnerabilities
 *  - accessibility services active?         — prime spyware/banking-trojan persistence vector
 *  - device-admin apps active?              — can lock or wipe the phone
 *  - high-risk app permissions?             — third-party apps granted 2+ dangerous permissions
 *
 * Each check yields a [SecurityFinding] with a [ThreatLevel] and remediation text, and the
 * whole run folds into a 0-100 score.
 */
object DeviceSecurityAudit {

    /**
     * Stamped as the source on every finding built by finding() and ok().
     */
    private const val SOURCE = "Device Security Audit"

    /** Permissions that are common chains in abusive apps. Lowercase friendly labels. */
    private val DANGEROUS_PERMISSIONS = mapOf(
        "android.permission.READ_SMS" to "read your SMS",
        "android.permission.RECEIVE_SMS" to "intercept incoming SMS",
        "android.permission.SEND_SMS" to "send SMS on your behalf",
        "android.permission.READ_CALL_LOG" to "read your call history",
        "android.permission.RECORD_AUDIO" to "record audio from the mic",
        "android.permission.CAMERA" to "use the camera",
        "android.permission.READ_CONTACTS" to "read your contacts",
        "android.permission.ACCESS_FINE_LOCATION" to "track precise location",
        "android.permission.SYSTEM_ALERT_WINDOW" to "draw over other apps (overlay attacks)",
        "android.permission.REQUEST_INSTALL_PACKAGES" to "install other apps",
        "android.permission.BIND_DEVICE_ADMIN" to "act as device administrator",
    )

    /**
     * Result of one runAudit call. Findings keep the order in which the checks ran, and passed
     * checks appear as INFO entries from ok(). checkedApps counts non-system packages other than
     * this app, including ones that request no permissions.
     */
    data class AuditReport(
        val score: Int,            // 0 (very risky) … 100 (hardened)
        val postureLabel: String,  // "STRONG" | "FAIR" | "AT RISK" | "CRITICAL"
        val findings: List<SecurityFinding>,
        val checkedApps: Int,      // how many third-party packages we inspected
    )

    /**
     * Runs every check synchronously on the calling thread, and the package scan walks every
     * installed package the call returns.
     */
    fun runAudit(context: Context): AuditReport {
        val findings = mutableListOf<SecurityFinding>()
        // Summed penalty points. The worst case is 30+30+12+4+15+10+15 = 116, which the final
        // clamp turns into a score of 0.
        var deductions = 0

        // 1. Secure screen lock (PIN/pattern/password/fingerprint all count).
        val km = context.getSystemService(Context.KEYGUARD_SERVICE) as? KeyguardManager
        // A null KeyguardManager (failed cast) is treated like an unsecured device, because null
        // is not equal to true.
        if (km?.isDeviceSecure != true) {
            deductions += 30
            findings += finding(
                title = "No secure screen lock",
                desc = "Your device has no PIN/pattern/password/biometric lock. Anyone with " +
                    "physical access can open your phone. Set a strong lock in Settings > Security.",
                level = ThreatLevel.CRITICAL,
                tags = listOf("device", "physical-access"),
            )
        } else {
            // Only the lock, root and patch checks add an ok entry when they pass; the other
            // checks add nothing.
            findings += ok("Secure screen lock is enabled")
        }

        // 2. Root / test-key / su binary.
        if (isDeviceRooted()) {
            deductions += 30
            findings += finding(
                title = "Device appears ROOTED",
                desc = "Root/superuser indicators were detected. Root removes Android's " +
                    "security sandbox and lets malware take full control. If you didn't root " +
                    "it intentionally, treat this as a serious compromise.",
                level = ThreatLevel.CRITICAL,
                tags = listOf("root", "integrity"),
            )
        } else {
            findings += ok("No root indicators detected")
        }

        // 3. USB debugging (ADB) + developer options. Both are commonly toggled via Global/Secure.
        if (getSecureInt(context, "adb_enabled") == 1) {
            // ADB costs 12 points and Developer Options costs 4, and the two checks are
            // independent, so both together cost 16.
            deductions += 12
            findings += finding(
                title = "USB debugging (ADB) is ON",
                desc = "ADB lets a connected computer read data and install apps. Turn it off " +
                    "in Developer Options unless you're actively developing.",
                level = ThreatLevel.HIGH,
                tags = listOf("adb", "developer"),
            )
        }
        if (getSecureInt(context, "development_settings_enabled") == 1) {
            deductions += 4
            findings += finding(
                title = "Developer Options are enabled",
                desc = "Developer Options expose risky toggles. Disable them if you don't need them.",
                level = ThreatLevel.LOW,
                tags = listOf("developer"),
            )
        }

        // 4. Security patch level.
        deductions += evaluatePatchLevel(findings)

        // 5. Accessibility services.
        val a11y = enabledAccessibilityServices(context)
        if (a11y.isNotEmpty()) {
            // A flat 10 points however many services are enabled. The list holds distinct app
            // labels, so two services from one app count once.
            deductions += 10
            findings += finding(
                title = "Accessibility services active (${a11y.size})",
                desc = "These apps can read the screen and perform taps on your behalf: " +
                    a11y.joinToString(", ") + ". Banking trojans abuse this. Revoke any you " +
                    "don't fully trust in Settings > Accessibility.",
                level = ThreatLevel.MEDIUM,
                tags = listOf("accessibility", "spyware"),
            )
        }

        // 6. Active device-admin apps.
        val admins = activeDeviceAdmins(context)
        // Device admins are reported but add no deduction, so they never change the score or
        // posture label.
        if (admins.isNotEmpty()) {
            findings += finding(
                title = "Device administrator apps (${admins.size})",
                desc = "Apps with device-admin can lock/wipe the phone: " +
                    admins.joinToString(", ") + ". Remove any unknown admin in Settings > " +
                    "Security > Device admin apps.",
                level = ThreatLevel.MEDIUM,
                tags = listOf("device-admin"),
            )
        }

        // 7. Third-party high-risk permission combinations.
        val (riskyApps, checked) = auditInstalledApps(context)
        if (riskyApps.isNotEmpty()) {
            // Deduction is capped at 15.
            deductions += minOf(15, riskyApps.size * 3)
            // Only the first five apps are listed. riskyApps arrives sorted by reason count, so
            // these are the apps with the most high-risk grants.
            val listing = riskyApps.take(5).joinToString("\n") {
                "• ${it.label}: can ${it.reasons.joinToString(", ")}"
            }
            findings += finding(
                title = "${riskyApps.size} app(s) hold high-risk permissions",
                desc = "These third-party apps hold sensitive permissions. Review whether each " +
                    "really needs them:\n$listing",
                level = ThreatLevel.MEDIUM,
                tags = listOf("app-permissions"),
            )
        }

        // Example: ADB on (12) plus a patch over 180 days old (8) gives 100 - 20 = 80, labelled
        // FAIR.
        val score = (100 - deductions).coerceIn(0, 100)
        return AuditReport(
            score = score,
            postureLabel = postureLabel(score),
            findings = findings,
            checkedApps = checked,
        )
    }

    // ── checks ──────────────────────────────────────────────────────────────

    private fun isDeviceRooted(): Boolean {
        // A test-keys tag returns true before any file path is checked.
        if (Build.TAGS?.contains("test-keys") == true) return true
        val markers = listOf(
            "/system/app/Superuser.apk", "/sbin/su", "/system/bin/su", "/system/xbin/su",
            "/data/local/xbin/su", "/data/local/bin/su", "/system/sd/xbin/su",
            "/system/bin/failsafe/su", "/data/local/su", "/su/bin/su",
            "/system/xbin/daemonsu", "/system/bin/magisk", "/sbin/magisk",
        )
        // Each path check is wrapped in runCatching, so an exception from a restricted path counts
        // as absent instead of aborting the scan.
        return markers.any { runCatching { File(it).exists() }.getOrDefault(false) }
    }

    private fun evaluatePatchLevel(findings: MutableList<SecurityFinding>): Int {
        // SECURITY_PATCH is "YYYY-MM-DD" of the last Google security update on this build.
        val raw = Build.VERSION.SECURITY_PATCH
        // A missing patch string gives no finding and no deduction.
        if (raw.isNullOrBlank()) return 0
        val patchDate = runCatching {
            // Locale.US keeps parsing independent of the user's locale. A ParseException on a
            // malformed string is caught, and it also ends in 0.
            SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(raw)
        }.getOrNull() ?: return 0
        // Whole days since midnight of the patch date in the default time zone, truncated by
        // integer division. A future date gives a negative age and falls to the recent branch.
        val ageDays = (System.currentTimeMillis() - patchDate.time) / (1000L * 60 * 60 * 24)
        return when {
            // Checked oldest-first, so a 400-day-old patch yields only the 15-point HIGH finding,
            // not the 8-point one as well.
            ageDays > 365 -> {
                findings += finding(
                    title = "Security patch is very old ($raw)",
                    desc = "Your last security patch is over a year old. Many known " +
                        "vulnerabilities remain unpatched. Update your system.",
                    level = ThreatLevel.HIGH,
                    tags = listOf("patch"),
                )
                15
            }
            ageDays > 180 -> {
                findings += finding(
                    title = "Security patch is outdated ($raw)",
                    desc = "Your last security patch is over 6 months old. Check for a system update.",
                    level = ThreatLevel.MEDIUM,
                    tags = listOf("patch"),
                )
                8
            }
            else -> {
                findings += ok("Security patch is recent ($raw)")
                0
            }
        }
    }

    private fun enabledAccessibilityServices(context: Context): List<String> {
        val raw = Settings.Secure.getString(
            context.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES
        ).orEmpty()
        if (raw.isBlank()) return emptyList()
        val pm = context.packageManager
        // The setting is a colon-separated list of package/class component names. Only the part
        // before the slash is used, and it is turned into an app label.
        return raw.split(":").mapNotNull { comp ->
            val pkg = comp.substringBefore("/").takeIf { it.isNotBlank() } ?: return@mapNotNull null
            appLabel(pm, pkg)
        }.distinct()
    }

    private fun activeDeviceAdmins(context: Context): List<String> {
        val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as? DevicePolicyManager
            ?: return emptyList()
        val pm = context.packageManager
        // activeAdmins is null when no admin is active, hence orEmpty. Duplicate labels collapse.
        return dpm.activeAdmins.orEmpty().map { appLabel(pm, it.packageName) }.distinct()
    }

    private data class RiskyApp(val label: String, val reasons: List<String>)

    /**
     * Returns the risky apps together with the number of third-party packages inspected.
     */
    private fun auditInstalledApps(context: Context): Pair<List<RiskyApp>, Int> {
        val pm = context.packageManager
        val packages = runCatching {
            // Any exception yields an empty list, so the report shows 0 checked apps and no
            // permission finding.
            pm.getInstalledPackages(PackageManager.GET_PERMISSIONS)
        }.getOrDefault(emptyList())
        val risky = mutableListOf<RiskyApp>()
        var checked = 0
        for (pi in packages) {
            val app = pi.applicationInfo ?: continue
            // System-flagged packages and this app itself are skipped and not counted.
            val isSystem = (app.flags and ApplicationInfo.FLAG_SYSTEM) != 0
            if (isSystem || pi.packageName == context.packageName) continue
            // Counted before the permission check, so apps requesting nothing still add to
            // checkedApps.
            checked++
            val perms = pi.requestedPermissions ?: continue
            // The flags array runs parallel to requestedPermissions. When it is null, every
            // requested permission is treated as granted.
            val flags = pi.requestedPermissionsFlags
            val reasons = mutableListOf<String>()
            perms.forEachIndexed { i, p ->
                val granted = flags == null ||
                    (flags[i] and PackageInfo.REQUESTED_PERMISSION_GRANTED) != 0
                val label = DANGEROUS_PERMISSIONS[p]
                // Only permissions listed in DANGEROUS_PERMISSIONS contribute, each adding its
                // friendly label as a reason.
                if (granted && label != null) reasons += label
            }
            // Only apps with 2+ high-risk grants are reported.
            if (reasons.size >= 2) {
                // Example: an app granted READ_SMS and CAMERA gets the reasons "read your SMS" and
                // "use the camera" and is reported. An app granted only CAMERA is not.
                risky += RiskyApp(appLabel(pm, pi.packageName), reasons.distinct())
            }
        }
        /**
         * Sorted highest reason count first, which decides which five apps runAudit lists.
         */
        return risky.sortedByDescending { it.reasons.size } to checked
    }

    // ── helpers ─────────────────────────────────────────────────────────────

    /** Reads the key from Global, falling back to Secure if that fails. */
    private fun getSecureInt(context: Context, key: String): Int =
        runCatching { Settings.Global.getInt(context.contentResolver, key, 0) }
            .getOrElse {
                // Secure is consulted only if the Global read throws. If both reads fail the
                // result is 0, the same as a setting that is off.
                runCatching { Settings.Secure.getInt(context.contentResolver, key, 0) }
                    .getOrDefault(0)
            }

    /**
     * Falls back to the raw package name when the package cannot be resolved, so a label is always
     * returned.
     */
    private fun appLabel(pm: PackageManager, pkg: String): String = runCatching {
        pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)).toString()
    }.getOrDefault(pkg)

    /**
     * Thresholds are inclusive: 85 is STRONG, 84 is FAIR, 40 is AT RISK and 39 is CRITICAL.
     */
    private fun postureLabel(score: Int): String = when {
        score >= 85 -> "STRONG"
        score >= 65 -> "FAIR"
        score >= 40 -> "AT RISK"
        else -> "CRITICAL"
    }

    /**
     * Every problem finding gets confidence 1 and has "device-audit" appended to its own tags.
     */
    private fun finding(
        title: String,
        desc: String,
        level: ThreatLevel,
        tags: List<String>,
    ) = SecurityFinding(
        title = title,
        description = desc,
        threatLevel = level,
        source = SOURCE,
        confidence = 1f,
        tags = tags + "device-audit",
    )

    /**
     * Passing checks share a fixed description and the INFO level, and are tagged "passed"
     * alongside "device-audit".
     */
    private fun ok(title: String) = SecurityFinding(
        title = title,
        description = "Check passed.",
        threatLevel = ThreatLevel.INFO,
        source = SOURCE,
        confidence = 1f,
        tags = listOf("device-audit", "passed"),
    )
}
