// Stand-in for the host that starts the app: under Robolectric it plays the Dart side's calls given
// as -Dcalls, "method key=value ...; method ...", printing each call and its reply.
package host

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun run() {
        val host = AndroidHost()
        for (line in System.getProperty("calls", "").split(';').map { it.trim() }.filter { it.isNotEmpty() }) {
            val words = line.split(Regex("\\s+"))
            host.call(words[0], words.drop(1).associate { it.substringBefore('=') to it.substringAfter('=') })
        }
    }
}
