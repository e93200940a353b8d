// Stand-in for the update server (https://downloads.example and its mirror), which can't be had
// here: an HTTP server on 127.0.0.1 that serves the files of one folder by the last part of the
// requested path (app.json, the APK) and answers 404 for anything else. Tests point the JVM's
// http(s).proxyHost/proxyPort at it.
package com.aldevel.store

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress

class UpdateServer(private val dir: File) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val file = File(dir, exchange.requestURI.path.substringAfterLast('/'))
            if (file.isFile) {
                exchange.sendResponseHeaders(200, file.length())
                exchange.responseBody.use { out -> file.inputStream().use { it.copyTo(out) } }
            } else {
                exchange.sendResponseHeaders(404, -1)
                exchange.close()
            }
        }
        start()
    }

    val port: Int get() = server.address.port

    override fun close() = server.stop(0)
}
