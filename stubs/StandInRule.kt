// Runs the two stand-ins the app needs on this machine around the start or a test: the phone's
// keystore (AndroidKeyStoreStub) and the server (StandInServer on the build's port), and stops
// them after. pairingSecret, read when the server starts, gives it another secret than the build's.
package stubs

import org.junit.rules.ExternalResource

class StandInRule(private val pairingSecret: () -> String? = { null }) : ExternalResource() {
    lateinit var server: StandInServer

    override fun before() {
        AndroidKeyStoreStub.install()
        server = (pairingSecret()?.let { StandInServer.fromSystemProperties(pairingSecret = it) } ?: StandInServer.fromSystemProperties()).start()
    }

    override fun after() {
        server.stop()
        AndroidKeyStoreStub.uninstall()
    }
}
