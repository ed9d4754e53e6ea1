/*
 * Applies heuristic threat checks to strings. checkDgaDomain reduces a URL or host to one label
 * and combines its Shannon entropy with digit and vowel ratios into a flag. calculateEntropy
 * applies the same formula to any string. scanLogText matches each line against fixed substring
 * signatures, then runs calculateEntropy once over the whole input. The object keeps no state
 * between calls.
 */
package com.altevel.ai.engine

import kotlin.math.log2

object ScannerEngine {

    /**
     * Checks if a domain is likely a DGA (Domain Generation Algorithm) domain
     * based on statistical entropy of the registered domain (SLD).
     * Returns a Pair<Boolean, Double> representing (isDGA, entropy).
     */
    fun checkDgaDomain(domain: String): Pair<Boolean, Double> {
        val cleanDomain = domain.lowercase().trim()
            .removePrefix("http://")
            .removePrefix("https://")
            .split("/")[0]
            
        val parts = cleanDomain.split(".")
        // A bare host such as "localhost", or an empty string, splits into one part and is never
        // flagged.
        if (parts.size < 2) return false to 0.0
        
        // Target the second-level domain (SLD) for entropy evaluation
        val targetDomain = parts[parts.size - 2]
        // The label before the last dot is used, so "a.b.co.uk" is judged on "co". Labels shorter
        // than 8 characters return 0.0 rather than their real entropy.
        if (targetDomain.length < 8) return false to 0.0

        // Shannon Entropy Calculation
        val occurrences = targetDomain.groupingBy { it }.eachCount()
        // Entropy is -Σ p·log2(p) over character frequencies. A label of n distinct characters
        // scores log2(n), so "abcdefgh" gives 3.0.
        val entropy = occurrences.values.fold(0.0) { acc, count ->
            val freq = count.toDouble() / targetDomain.length.toDouble()
            acc - freq * log2(freq)
        }

        // Digit / vowel / consonant counts
        val vowels = setOf('a', 'e', 'i', 'o', 'u')
        val digitCount = targetDomain.count { it.isDigit() }
        val vowelCount = targetDomain.count { it in vowels }
        val consonantCount = targetDomain.count { it.isLetter() && it !in vowels }

        val highEntropy = entropy > 3.6
        val highDigitRatio = (digitCount.toDouble() / targetDomain.length) > 0.3
        // The consonantCount check avoids dividing by zero for labels made only of digits or
        // hyphens. Digits count in the digit ratio, which divides by the full length, but not in
        // the vowel ratio.
        val lowVowelRatio = consonantCount > 0 && vowelCount.toDouble() / (vowelCount + consonantCount) < 0.15

        // Flag if high entropy with a high digit ratio or low vowel ratio, or if entropy is very high
        val dgaFlag = (highEntropy && (highDigitRatio || lowVowelRatio)) || (entropy > 4.1)

        // Example: "xkqzjvbwmp" has 10 distinct letters, entropy about 3.32 and no vowels, so
        // lowVowelRatio holds but highEntropy does not, and it is not flagged. Passing 4.1 alone
        // needs at least 18 different characters, since log2(17) is about 4.09.
        return dgaFlag to entropy
    }

    /**
     * Calculates local Shannon entropy of a string (useful for payload analysis).
     */
    fun calculateEntropy(text: String): Double {
        // Empty input returns 0.0 before any division by the length. Otherwise the result runs
        // from 0.0 for one repeated character up to log2 of the number of distinct characters.
        if (text.isEmpty()) return 0.0
        val occurrences = text.groupingBy { it }.eachCount()
        return occurrences.values.fold(0.0) { acc, count ->
            val freq = count.toDouble() / text.length.toDouble()
            acc - freq * log2(freq)
        }
    }

    /**
     * Security log and payload analyzer engine.
     * Scans raw text, logs, or scripts for known threats, malicious patterns, webshells,
     * and auth failures.
     */
    fun scanLogText(rawText: String): List<SecurityFinding> {
        // Each line is tested against all four signature groups independently, so one line can add
        // several findings. Results follow line order, and any entropy finding is appended last.
        val findings = mutableListOf<SecurityFinding>()

        rawText.lines().forEach { line ->
            val trimmed = line.trim()
            if (trimmed.isEmpty()) return@forEach

            // 1. Brute-Force / Auth Failures
            if (trimmed.contains("Failed password", ignoreCase = true) || 
                trimmed.contains("authentication failure", ignoreCase = true)) {
                val ipRegex = Regex("""(\d{1,3}\.\d{1,3}\.\d{1,3}\.\d{1,3})""")
                // Takes the first run of four dot-separated groups of 1–3 digits in the line, or
                // "Unknown IP" when there is none. The same value goes into both metadata and
                // relatedIps.
                val extractedIp = ipRegex.find(trimmed)?.value ?: "Unknown IP"
                
                findings.add(
                    SecurityFinding(
                        title = "SSH / Auth Brute Force Attempt",
                        description = "Authentication failure log entry: '$trimmed'",
                        threatLevel = ThreatLevel.HIGH,
                        source = "Log Analyzer Engine",
                        mitreIds = listOf("T1110.001"),
                        metadata = mapOf("ip" to listOf(extractedIp)),
                        confidence = 0.95f,
                        relatedIps = listOf(extractedIp),
                        tags = listOf("brute-force", "auth-failure", "log-analysis")
                    )
                )
            }

            // 2. Reverse Shell Signatures
            if (trimmed.contains("bash -i", ignoreCase = true) ||
                trimmed.contains("/dev/tcp/", ignoreCase = true) ||
                trimmed.contains("nc -e", ignoreCase = true) ||
                trimmed.contains("python -c import socket", ignoreCase = true)) {
                
                findings.add(
                    SecurityFinding(
                        title = "Reverse Shell Payload Execution",
                        description = "Active reverse shell pattern detected in command log: '$trimmed'",
                        threatLevel = ThreatLevel.CRITICAL,
                        source = "Log Analyzer Engine",
                        mitreIds = listOf("T1059.004"),
                        confidence = 0.98f,
                        tags = listOf("reverse-shell", "critical-payload", "execution")
                    )
                )
            }

            // 3. Web Shell / Malicious Scripted Payloads (PHP)
            if (trimmed.contains("eval(\$_", ignoreCase = true) ||
                trimmed.contains("base64_decode(\$_", ignoreCase = true) ||
                trimmed.contains("system(\$_", ignoreCase = true) ||
                trimmed.contains("passthru(", ignoreCase = true)) {
                
                // Each \$ is an escaped dollar sign, so the first check looks for the literal text
                // eval($_.
                findings.add(
                    SecurityFinding(
                        title = "PHP/Web Shell Backdoor Detected",
                        description = "Webshell execution pattern found: '$trimmed'",
                        threatLevel = ThreatLevel.CRITICAL,
                        source = "Malware Analyzer Engine",
                        mitreIds = listOf("T1505.003"),
                        confidence = 0.96f,
                        tags = listOf("webshell", "backdoor", "php")
                    )
                )
            }

            // 4. Cryptominer / Ransomware Payload Traces
            if (trimmed.contains("stratum+tcp://", ignoreCase = true) ||
                trimmed.contains("xmrig", ignoreCase = true) ||
                trimmed.contains(".locked", ignoreCase = true) ||
                trimmed.contains("bitcoin", ignoreCase = true)) {
                
                // A line adds one finding here even when several of these substrings occur in it.
                findings.add(
                    SecurityFinding(
                        title = "Cryptominer / Ransomware Signature Match",
                        description = "Malicious signature or pool connection found: '$trimmed'",
                        threatLevel = ThreatLevel.CRITICAL,
                        source = "Malware Analyzer Engine",
                        mitreIds = listOf("T1496", "T1486"),
                        confidence = 0.94f,
                        tags = listOf("ransomware", "cryptominer")
                    )
                )
            }
        }

        // 5. High Entropy Packed Payload / Encrypted Obfuscation Check
        val overallEntropy = calculateEntropy(rawText)
        // Entropy is taken over the whole text, newlines included. Because it cannot exceed log2
        // of the distinct character count, passing 5.8 needs at least 56 different characters
        // (log2(55) is about 5.78). Texts of 50 characters or fewer are never flagged.
        if (overallEntropy > 5.8 && rawText.length > 50) {
            findings.add(
                SecurityFinding(
                    title = "High Entropy Obfuscated Code / Packed Payload",
                    description = "Input text has extremely high Shannon entropy (${"%.2f".format(overallEntropy)}), indicating base64/XOR packed payload.",
                    threatLevel = ThreatLevel.HIGH,
                    source = "Malware Analyzer Engine",
                    mitreIds = listOf("T1027"),
                    confidence = 0.85f,
                    tags = listOf("high-entropy", "obfuscation", "packed-code")
                )
            )
        }

        return findings
    }
}
