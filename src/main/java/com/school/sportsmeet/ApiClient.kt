/*
 * Sends one request to the meet server at AppState.baseUrl + path with the saved token and reads
 * the JSON answer. A failure the server reports (HTTP status >= 400, or an "error" message in the
 * body) becomes an ApiException carrying the server's message; network faults and unreadable
 * answers stay ordinary exceptions.
 */
package com.school.sportsmeet

import org.json.JSONObject
import java.io.File
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL

/** 与学校项目服务器通信（JSON，UTF-8）。 */
object ApiClient {
    /** 服务器返回的错误，message 即服务器原文。 */
    class ApiException(message: String) : Exception(message)

    fun get(path: String): JSONObject = request("GET", path, null, null, null)

    // JSON bodies are sent buffered: in fixed-length streaming mode the body of a 401 answer (such
    // as a wrong password) cannot be read back.
    fun post(path: String, body: JSONObject): JSONObject {
        val b = body.toString().toByteArray(Charsets.UTF_8)
        return request("POST", path, "application/json; charset=utf-8", null) { it.write(b) }
    }

    /** 以 application/octet-stream 上传文件内容（如录像），边读边发。 */
    fun upload(path: String, file: File): JSONObject =
        request("POST", path, "application/octet-stream", file.length()) { out -> file.inputStream().use { it.copyTo(out) } }

    private fun request(method: String, path: String, type: String?, length: Long?,
                        write: ((OutputStream) -> Unit)?): JSONObject {
        val c = URL(AppState.baseUrl + path).openConnection() as HttpURLConnection
        try {
            c.requestMethod = method
            c.connectTimeout = 10000
            c.readTimeout = 30000
            c.setRequestProperty("Accept", "application/json")
            val token = AppState.token
            if (token.isNotEmpty()) c.setRequestProperty("Authorization", "Bearer $token")
            if (write != null) {
                c.doOutput = true
                c.setRequestProperty("Content-Type", type)
                if (length != null) c.setFixedLengthStreamingMode(length)
                c.outputStream.use(write)
            }
            val code = c.responseCode
            val text = (if (code >= 400) c.errorStream else c.inputStream)
                ?.use { it.readBytes().toString(Charsets.UTF_8) } ?: ""
            if (code >= 400) {
                // An error page that is not JSON still counts as the server's answer.
                val msg = try { JSONObject(text).optString("error", "") } catch (e: Exception) { "" }
                throw ApiException(msg.ifEmpty { "服务器错误（HTTP $code）" })
            }
            val j = JSONObject(text)
            val err = j.optString("error", "")
            if (err.isNotEmpty()) throw ApiException(err)
            return j
        } finally {
            c.disconnect()
        }
    }
}
