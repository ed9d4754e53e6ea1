/*
 * Runs the on-device scanner tools through the UI: a phone posture audit, a domain randomness
 * check and a scan of pasted log text. No server data is checked; each test reads only the
 * verdicts on screen.
 */
package com.altevel.ai

import android.provider.Settings
import java.time.LocalDate
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBuild

@Config(qualifiers = "h3000dp")
class ScannerJobTest : AppTest() {
    @Test
    fun auditOfPhoneWithAdbOnAndNoScreenLock() {
        Settings.Global.putInt(compose.activity.contentResolver, "adb_enabled", 1)
        // Sets the patch level to today, so the audit result turns on ADB and the screen lock.
        ShadowBuild.setVersionSecurityPatch(LocalDate.now().toString())
        open("Scanner"); click("Run Device Audit")
        waitFor("No secure screen lock"); waitFor("USB debugging (ADB) is ON")
        waitFor("Posture: AT RISK"); waitFor("Score 58/100")
    }

    @Test
    fun randomLookingDomainIsFlaggedAndOrdinaryOneNot() {
        open("Scanner")
        type("Domain to check", "xj4k9q2zt7wv8p3m.com"); click("Check Domain")
        // The 16 characters before .com are all distinct, so entropy is log2 16 = 4.00. For the
        // second input only "wikipedia" counts: i appears 3 of 9 times and six letters once each,
        // which gives about 2.64.
        waitFor("LIKELY MACHINE-GENERATED — entropy 4.00")
        type("Domain to check", "https://wikipedia.org/wiki"); click("Check Domain")
        waitFor("LOOKS ORDINARY — entropy 2.64")
    }

    @Test
    fun pastedLogLinesGiveFindingsAndCleanTextTheAllClear() {
        open("Scanner")
        type("Paste log text", "sshd: Failed password for root from 203.0.113.7 port 22\nbash -i >& /dev/tcp/198.51.100.2/4444 0>&1")
        click("Scan Text")
        waitFor("SSH / Auth Brute Force Attempt"); waitFor("Reverse Shell Payload Execution")
        // A successful publickey login matches no signature.
        type("Paste log text", "sshd: Accepted publickey for alice from 203.0.113.7"); click("Scan Text")
        waitFor("No known threat signatures matched.")
    }
}
