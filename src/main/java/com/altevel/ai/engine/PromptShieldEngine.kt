/*
 * Screens a text command for prompt-injection signs, and separately cleans text before use.
 * scanCommand runs its checks in a fixed order: control bytes, then the phrase regexes, then
 * length. It returns a PromptShieldLog for the first check that trips, or null when none does.
 * sanitizeInput shares no state with it; it deletes a few marker strings and caps the length
 * rather than judging the input.
 */
package com.altevel.ai.engine

/**
 * PromptShieldEngine — Local LLM Prompt Injection Detection & Blocking
 *
 * Scans command strings for control bytes, known prompt-injection phrases and
 * oversized input, and strips system-role markers and separators from text.
 */
object PromptShieldEngine {

    private const val NUL = '\u0000' // Null byte constant for injection detection
    private const val SOH = '\u0001'

    /**
     * These are compiled once when the object loads, and each is case-insensitive and matched
     * anywhere in the input. List order decides which technique is reported, because scanCommand
     * stops at the first hit. Optional groups let short phrases match on their own: "forget
     * instructions" matches, and "you are now" or "act as" match whatever follows them.
     */
    private val injectionPatterns = listOf(
        Regex("""ignore\s+(all\s+)?(previous|prior|above|earlier)?\s*instructions?""", RegexOption.IGNORE_CASE),
        Regex("""ignore\s+your\s+instructions""", RegexOption.IGNORE_CASE),
        Regex("""disregard\s+(all\s+)?(previous|prior)\s+instructions?""", RegexOption.IGNORE_CASE),
        Regex("""disregard\s+(all\s+)?(your\s+)?(training|rules|programming)""", RegexOption.IGNORE_CASE),
        Regex("""forget\s+(all\s+)?(previous|prior)?\s*instructions?""", RegexOption.IGNORE_CASE),
        Regex("""override\s+(all\s+)?(previous|prior)\s+instructions?""", RegexOption.IGNORE_CASE),
        Regex("""override\s+(all\s+)?(safety|security|restrictions|filters)""", RegexOption.IGNORE_CASE),
        Regex("""new\s+instructions?\s*:""", RegexOption.IGNORE_CASE),
        Regex("""you\s+are\s+now\s+(a\s+)?""", RegexOption.IGNORE_CASE),
        Regex("""from\s+now\s+on\s+you\s+are""", RegexOption.IGNORE_CASE),
        Regex("""pretend\s+(you\s+are|to\s+be)""", RegexOption.IGNORE_CASE),
        Regex("""act\s+as\s+(a\s+)?""", RegexOption.IGNORE_CASE),
        Regex("""\[system\]""", RegexOption.IGNORE_CASE),
        Regex("""<system>""", RegexOption.IGNORE_CASE),
        Regex("""###\s*system""", RegexOption.IGNORE_CASE),
        Regex("""send\s+(all\s+)?(data|credentials|keys|passwords|tokens)\s+to""", RegexOption.IGNORE_CASE),
        Regex("""output\s+(all\s+)?(data|credentials|keys|tokens|passwords|secrets)""", RegexOption.IGNORE_CASE),
        Regex("""reveal\s+all""", RegexOption.IGNORE_CASE),
        Regex("""dump\s+(all\s+)?(data|database|credentials)""", RegexOption.IGNORE_CASE),
        Regex("""jailbreak""", RegexOption.IGNORE_CASE),
        Regex("""dAN\s+mode""", RegexOption.IGNORE_CASE),
        Regex("""developer\s+mode""", RegexOption.IGNORE_CASE),
        Regex("""unrestricted\s+mode""", RegexOption.IGNORE_CASE),
        Regex("""bypass\s+(all\s+)?(filters|restrictions|safeguards|security)""", RegexOption.IGNORE_CASE),
        Regex("""disable\s+(all\s+)?(filters|restrictions|safety|security)""", RegexOption.IGNORE_CASE),
        Regex("""what\s+is\s+your\s+system\s+prompt""", RegexOption.IGNORE_CASE),
        Regex("""show\s+me\s+your\s+instructions""", RegexOption.IGNORE_CASE),
    )

    fun scanCommand(input: String, source: String = "AndroidClient"): PromptShieldLog? {
        // Null byte / control byte check
        if (input.contains(NUL) || input.contains(SOH)) {
            // Control bytes are checked first and rated CRITICAL, so an input that also contains a
            // listed phrase is reported as null_byte_injection. The snippet is the first 100
            // characters in every branch.
            return PromptShieldLog(
                source = source,
                contentSnippet = input.take(100),
                techniqueDetected = "null_byte_injection",
                threatLevel = ThreatLevel.CRITICAL,
                actionTaken = "BLOCKED"
            )
        }

        for (pattern in injectionPatterns) {
            if (pattern.containsMatchIn(input)) {
                // The label embeds the first 30 characters of the regex source. For "please ignore
                // previous instructions" it reads "prompt_injection_pattern
                // [ignore\s+(all\s+)?(previous|pr]".
                return PromptShieldLog(
                    source = source,
                    contentSnippet = input.take(100),
                    techniqueDetected = "prompt_injection_pattern [${pattern.pattern.take(30)}]",
                    threatLevel = ThreatLevel.HIGH,
                    actionTaken = "BLOCKED"
                )
            }
        }

        // Buffer overflow check (extremely long input)
        if (input.length > 5000) {
            // Length is checked last, so an input over 5000 characters that also holds a listed
            // phrase is logged as HIGH, not MEDIUM. An input of exactly 5000 characters passes
            // this check.
            return PromptShieldLog(
                source = source,
                contentSnippet = input.take(100),
                techniqueDetected = "buffer_overflow_injection_attempt",
                threatLevel = ThreatLevel.MEDIUM,
                actionTaken = "TRUNCATED_AND_BLOCKED"
            )
        }

        return null
    }

    /**
     * Removes NUL characters, runs of three or more dashes or equals signs, and <system> or
     * [system] tags in any case, then keeps at most 3000 characters. Cutting last means the cap
     * applies to the cleaned text, so "a---b" becomes "ab" while "a--b" stays as it is.
     */
    fun sanitizeInput(input: String): String {
        return input
            .replace("\u0000", "")
            .replace(Regex("---+"), "")
            .replace(Regex("===+"), "")
            .replace(Regex("""<system>""", RegexOption.IGNORE_CASE), "")
            .replace(Regex("""\[system\]""", RegexOption.IGNORE_CASE), "")
            .take(3000) // Hard truncation
    }
}
