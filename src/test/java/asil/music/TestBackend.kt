/*
 * Launches Backend.java from the stubs folder as a child java process on a free loopback port,
 * waits for it to report it is listening, and publishes its URL in the chakavak.server system
 * property. baseUrl takes that property if it is already set and otherwise starts the server, once
 * per JVM. get and post share request, which returns the whole response body as text.
 */
package asil.music

import java.io.File
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.URL

/**
 * Starts the stand-in server (stubs/Backend.java) once per test JVM on a free loopback port and points the app
 * at it through the `chakavak.server` property; the process ends with the JVM.
 */
object TestBackend {
    val baseUrl: String by lazy { System.getProperty("chakavak.server") ?: start() }

    private fun start(): String {
        // Port 0 makes the OS pick a free port, and the socket is closed at once so the child
        // process can bind that number.
        val port = ServerSocket(0).use { it.localPort }
        val process = ProcessBuilder("java", File("stubs/Backend.java").absolutePath, port.toString())
            .redirectErrorStream(true)
            .start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        val reader = process.inputStream.bufferedReader()
        // Blocks until the child prints a line containing "listening", so no request reaches a
        // port that is still closed; end of output before that fails the start.
        while (true) {
            val line = reader.readLine() ?: error("stand-in server ended before it listened")
            if ("listening" in line) break
        }
        // Drains the merged output on a daemon thread so a full pipe buffer never stalls the
        // child.
        Thread { reader.forEachLine { } }.apply { isDaemon = true }.start()
        val url = "http://127.0.0.1:$port"
        System.setProperty("chakavak.server", url)
        return url
    }

    fun get(path: String): String = request("GET", path)

    fun post(path: String): String = request("POST", path)

    private fun request(method: String, path: String): String {
        val connection = URL("$baseUrl/$path").openConnection() as HttpURLConnection
        connection.requestMethod = method
        if (method == "POST") {
            connection.doOutput = true
            // Closing the output stream at once sends a POST with an empty body.
            connection.outputStream.close()
        }
        return connection.inputStream.bufferedReader().use { it.readText() }
    }
}
