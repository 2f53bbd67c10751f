/*
 * Drives a test screen whose buttons step through Microsoft Authentication Library single-account
 * sign-in and a token-authorised upload. init builds the client from a raw configuration resource
 * and loads any cached account; sign-in and interactive or silent token requests all pass their
 * result to handleAuthenticationResult, which stores account and accessToken. httpNext sends that
 * token to fetch JSON upload metadata into jsonUploadMetadata, whose url and headers httpPost then
 * uses to stream a tar of six local files. Network and file tasks run on one background thread in
 * click order, so init must succeed first, and httpNext must succeed before httpPost.
 */
package com.lansalor.client.activities

import android.os.Bundle
import android.util.Base64
import android.util.Log
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import com.lansalor.client.R
import com.microsoft.identity.client.AuthenticationCallback
import com.microsoft.identity.client.IAccount
import com.microsoft.identity.client.IAuthenticationResult
import com.microsoft.identity.client.IPublicClientApplication
import com.microsoft.identity.client.ISingleAccountPublicClientApplication
import com.microsoft.identity.client.PublicClientApplication
import com.microsoft.identity.client.SilentAuthenticationCallback
import com.microsoft.identity.client.exception.MsalClientException
import com.microsoft.identity.client.exception.MsalException
import com.microsoft.identity.client.exception.MsalServiceException
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.Charset
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.net.ssl.HttpsURLConnection
import kotlin.math.ceil
import org.json.JSONObject
import org.kamranzafar.jtar.TarEntry
import org.kamranzafar.jtar.TarOutputStream

class OAuth2TestActivity : AppCompatActivity() {

    /**
     * Used only to show the token expiry time in the log.
     */
    val SDF_HHMMSS = SimpleDateFormat("HH:mm:ss")

    // Set the scope for API call
    val SCOPES = arrayOf("api://YOUR_APP_ID/API.Access")

    /**
     * With a single thread, queued tasks run one at a time in submission order, so an httpNext
     * clicked before httpPost has finished before httpPost reads the metadata.
     */
    val executorService: ExecutorService = Executors.newFixedThreadPool(1)
    /**
     * Stays null until init's onCreated callback runs.
     */
    var oauthApplication: ISingleAccountPublicClientApplication? = null

    /**
     * Set by loadAccount or by any successful authentication; while null, acquireTokenSilent
     * returns without contacting the service.
     */
    var account: IAccount? = null
    /**
     * Sent as the bearer token by httpNext only; the upload methods authorise with the metadata
     * headers instead.
     */
    var accessToken: String? = null

    /**
     * Parsed reply of httpNext, giving the upload url and headers; while null, every upload method
     * logs and returns.
     */
    var jsonUploadMetadata: JSONObject? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        Log.i("OAUTH2", "onCreate")
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_oauth2test)
        findViewById<Button>(R.id.button).setOnClickListener {
            init()
        }
        findViewById<Button>(R.id.button2).setOnClickListener {
            signin()
        }
        findViewById<Button>(R.id.button3).setOnClickListener {
            signout()
        }
        findViewById<Button>(R.id.button4).setOnClickListener {
            acquireToken()
        }
        findViewById<Button>(R.id.button5).setOnClickListener {
            // Only the silent token request is moved off the main thread; the interactive flows
            // above need the activity.
            executorService.execute { acquireTokenSilent() }
        }
        // A network or file failure in these tasks is logged; uncaught, it would end the app.
        findViewById<Button>(R.id.button6).setOnClickListener {
            executorService.execute { try { httpNext() } catch (e: Exception) { Log.i("OAUTH2", "httpNext: $e") } }
        }
        findViewById<Button>(R.id.button7).setOnClickListener {
            executorService.execute { try { tar() } catch (e: Exception) { Log.i("OAUTH2", "tar: $e") } }
        }
        findViewById<Button>(R.id.button8).setOnClickListener {
            executorService.execute { try { httpPost() } catch (e: Exception) { Log.i("OAUTH2", "httpPost: $e") } }
        }

    }

    override fun onDestroy() {
        // Tasks already queued still run to completion, but no new ones are accepted after this.
        executorService.shutdown()
        super.onDestroy()
    }

    fun init() {
        Log.i("OAUTH2", "init")
        // Every other button dereferences oauthApplication with !!, so this must finish
        // successfully, and onCreated must fire, before any of them is used.
        PublicClientApplication.createSingleAccountPublicClientApplication(this,
            R.raw.oauth2,
            object :
                IPublicClientApplication.ISingleAccountApplicationCreatedListener {
                override fun onCreated(application: ISingleAccountPublicClientApplication) {
                    Log.i("OAUTH2",
                        "init: createSingleAccountPublicClientApplication.onCreated")
                    oauthApplication = application
                    // Called only after oauthApplication is assigned, because loadAccount
                    // dereferences it.
                    loadAccount()
                }

                override fun onError(exception: MsalException) {
                    Log.i("OAUTH2", "init: createSingleAccountPublicClientApplication.onError $exception")
                }
            })
    }

    private fun loadAccount() {
        Log.i("OAUTH2", "loadAccount")
        // The callback reports the account cached by the library, if any.
        oauthApplication!!.getCurrentAccountAsync(object :
            ISingleAccountPublicClientApplication.CurrentAccountCallback {
            override fun onAccountLoaded(activeAccount: IAccount?) {
                if(activeAccount == null)
                    Log.i("OAUTH2", "loadAccount: getCurrentAccountAsync.onAccountLoaded = No account")
                else
                    Log.i("OAUTH2", "loadAccount: getCurrentAccountAsync.onAccountLoaded = ${activeAccount.username}")
                // Also stores null when no account is cached, which clears any account held from
                // earlier.
                account = activeAccount
            }

            // Only logged; the account field is not updated on this path.
            override fun onAccountChanged(priorAccount: IAccount?, currentAccount: IAccount?) {
                Log.i("OAUTH2", "loadAccount: getCurrentAccountAsync.onAccountChanged")
            }

            override fun onError(exception: MsalException) {
                Log.i("OAUTH2", "loadAccount: getCurrentAccountAsync.onError $exception")
            }
        })
    }

    private fun signin() {
        Log.i("OAUTH2", "signin")
        oauthApplication!!.signIn(this, "", SCOPES, object:
            AuthenticationCallback {
            override fun onSuccess(authenticationResult: IAuthenticationResult) {
                Log.i("OAUTH2","signIn: onSuccess")
                // Shares the result handling with acquireToken and acquireTokenSilent, so any of
                // the three refreshes account and accessToken.
                handleAuthenticationResult(authenticationResult)
            }

            override fun onError(exception: MsalException?) {
                Log.i("OAUTH2", "signIn: onError $exception")
                if (exception is MsalClientException) {
                    /* Exception inside MSAL, more info inside MsalError.java */
                } else if (exception is MsalServiceException) {
                    /* Exception when communicating with the STS, likely config issue */
                }
            }

            override fun onCancel() {
                /* User cancelled the authentication */
                Log.i("OAUTH2", "signIn: onCancel" )

            }
        })
    }

    private fun signout() {
        Log.i("OAUTH2", "signin")
        oauthApplication!!.signOut(object : ISingleAccountPublicClientApplication.SignOutCallback {
            override fun onSignOut() {
                Log.i("OAUTH2","signout: onSignOut" )
            }

            override fun onError(exception: MsalException) {
                Log.i("OAUTH2","signout: onError $exception" )
            }
        })
    }

    private fun acquireToken() {
        Log.i("OAUTH2", "acquireToken")
        // Interactive request that needs this activity to show the sign-in user interface.
        oauthApplication!!.acquireToken(this, SCOPES, object : AuthenticationCallback {
            override fun onSuccess(authenticationResult: IAuthenticationResult) {
                Log.i("OAUTH2","acquireToken: onSuccess")
                handleAuthenticationResult(authenticationResult)
            }

            override fun onError(exception: MsalException?) {
                Log.i("OAUTH2", "acquireToken: onError $exception")
                if (exception is MsalClientException) {
                    /* Exception inside MSAL, more info inside MsalError.java */
                } else if (exception is MsalServiceException) {
                    /* Exception when communicating with the STS, likely config issue */
                }
            }

            override fun onCancel() {
                Log.i("OAUTH2", "acquireToken: onCancel")
            }
        })
    }


    fun acquireTokenSilent() {
        Log.i("OAUTH2", "acquireTokenSilent")
        // No account exists until loadAccount finds a cached one or an interactive flow succeeds.
        if(account == null) {
            Log.i("OAUTH2", "acquireTokenSilent: No account known")
            return
        }
        Log.i("OAUTH2", "acquireTokenSilent: ${account!!.authority}")
        // Asks for the same scopes against the stored account's authority, with no user
        // interaction.
        oauthApplication!!.acquireTokenSilentAsync(SCOPES, account!!.authority, object : SilentAuthenticationCallback {
            override fun onSuccess(authenticationResult: IAuthenticationResult) {
                Log.i("OAUTH2","acquireTokenSilent: onSuccess")
                handleAuthenticationResult(authenticationResult)
            }

            override fun onError(exception: MsalException?) {
                Log.i("OAUTH2", "acquireTokenSilent: onError $exception")
                if (exception is MsalClientException) {
                    /* Exception inside MSAL, more info inside MsalError.java */
                } else if (exception is MsalServiceException) {
                    /* Exception when communicating with the STS, likely config issue */
                }
            }
        })
    }

    fun httpNext() {
        Log.i("OAUTH2", "httpNext")

        val method = "GET"
        val urlText = "https://tracks-api.example/api/tracks/next?version=0.1&brand=android&model=macbookpro&serialno=123"
        val timeout = 20000

        val url = URL(urlText)
        val urlConnection: HttpURLConnection? = url.openConnection() as HttpsURLConnection
        // The header carries whatever accessToken holds when the task runs, set by the last
        // successful authentication.
        urlConnection!!.setRequestProperty("Authorization", "Bearer $accessToken")
        urlConnection.requestMethod = method
        urlConnection.connectTimeout = timeout

        val status = urlConnection.responseCode // This call actually sends the request
        Log.i("OAUTH2", "httpNext: status = $status")
        // Only 2xx replies are parsed; on any other status the earlier metadata is left unchanged.
        if((status < 200) || (status > 299)) {
            urlConnection.disconnect()
            return
        }
        val `is` = urlConnection.inputStream
        val baos = ByteArrayOutputStream()
        var read: Int
        val bytes = ByteArray(1024)
        // Reads in 1024-byte chunks until end of stream, so the whole reply is held in memory.
        while (`is`.read(bytes).also { read = it } != -1) {
            baos.write(bytes, 0, read)
        }
        // Kotlin's String(ByteArray) decodes the bytes as UTF-8.
        val responseMessage = String(baos.toByteArray())
        urlConnection.disconnect()

        Log.i("OAUTH2", "httpNext $responseMessage")
        // Stored before the key lookups below, so the metadata is kept even when one of those
        // lookups throws.
        jsonUploadMetadata = JSONObject(responseMessage)

        val jsonResponse = JSONObject(responseMessage)
        // JSONObject.get throws JSONException when the key is absent, so these bare calls require
        // "url", "id" and "headers" to be present; the exception reaches the button's catch and is
        // logged.
        jsonResponse.get("url")
        val idUpload = jsonResponse.get("id")
        val headers = jsonResponse.getJSONObject("headers")
        for(header in headers.keys()) {
            headers.get(header)
        }
        Log.i("OAUTH2", "httpNext $idUpload")
    }

    fun tar() {
        Log.i("OAUTH2", "tar")
        // getExternalFilesDir can return null when storage is unavailable; the !! then throws, and
        // the button handler logs it.
        val outputDir: File = this.getExternalFilesDir(null)!! //获取跟目录

        // httpPostFull and httpPostMultipart open this same path string, so the three must change
        // together.
        val out = TarOutputStream(BufferedOutputStream(FileOutputStream(outputDir.getAbsolutePath() + "container.tar")))
        // FileInputStream throws FileNotFoundException for any file missing here, which ends the
        // loop and leaves the archive partial.
        val fileList = arrayOf(
            File(outputDir.absolutePath + "/1600938090000.json"),
            File(outputDir.absolutePath + "/1600938030000.json"),
            File(outputDir.absolutePath + "/1600938030000.jpg"),
            File(outputDir.absolutePath + "/1600938090000.jpg"),
            File(outputDir.absolutePath + "/recordings.gpx"),
            File(outputDir.absolutePath + "/track.gpx")
        )
        // The archive is closed also when a file cannot be read.
        try {
            for (f in fileList) {
                // The entry name is the bare file name, so the archive is flat; the entry header
                // takes its size from the file.
                out.putNextEntry(TarEntry(f, f.name))
                val origin = BufferedInputStream(FileInputStream(f))
                var count: Int
                val data = ByteArray(2048)
                // Copies in 2048-byte chunks; read returns -1 only at end of file.
                while (origin.read(data).also { count = it } != -1) {
                    out.write(data, 0, count)
                }
                out.flush()
                origin.close()
            }
        } finally {
            out.close()
        }
    }

    /**
     * Streams a tar of the six files straight onto an HTTP PUT to the metadata url, with the
     * metadata headers, without first writing an archive to disk.
     */
    fun httpPost() {
        Log.i("OAUTH2", "httpPost")
        if (jsonUploadMetadata == null) {
            Log.i("OAUTH2", "httpPost: No metadata available")
            return
        }

        val method = "PUT"
        // getString throws JSONException if the metadata has no "url" key.
        val urlText = jsonUploadMetadata!!.getString("url")
        val timeout = 20000

        val outputDir: File = this.getExternalFilesDir(null)!!
        // Must list the same files that the loop below writes, because the declared length is
        // computed from this list.
        val fileList = arrayOf(
            File(outputDir.absolutePath + "/1600938090000.json"),
            File(outputDir.absolutePath + "/1600938030000.json"),
            File(outputDir.absolutePath + "/1600938030000.jpg"),
            File(outputDir.absolutePath + "/1600938090000.jpg"),
            File(outputDir.absolutePath + "/recordings.gpx"),
            File(outputDir.absolutePath + "/track.gpx")
        )

        // Tar size: per entry a 512-byte header plus data padded to 512-byte blocks, then two 512-byte end blocks
        var contentLength = 0L
        // A 1000-byte file counts 512 + 512 × ceil(1000/512) = 512 + 1024 = 1536 bytes; an empty
        // file counts 512.
        for(file in fileList) {
            contentLength += (512.0 + 512.0 * ceil(file.length()/512.0)).toLong()
        }
        // 0x400 is 1024, the two end blocks; six 1000-byte files give 6 × 1536 + 1024 = 10240.
        contentLength += 0x400

        val url = URL(urlText)
        // The cast to HttpURLConnection accepts both http and https URLs from the metadata.
        val urlConnection: HttpURLConnection? = url.openConnection() as HttpURLConnection

        val headers = jsonUploadMetadata!!.getJSONObject("headers")
        for (header in headers.keys()) {
            urlConnection!!.setRequestProperty(header, headers.getString(header))
        }
        // Set after the metadata headers, so it replaces any Content-Type those headers carried.
        urlConnection!!.setRequestProperty("Content-Type", "application/x-tar")
        urlConnection.requestMethod = method
        urlConnection.connectTimeout = timeout
        urlConnection.doInput = true
        urlConnection.doOutput = true
        urlConnection.useCaches = false
        // In fixed-length mode the body is sent as written rather than buffered, and the
        // connection throws IOException if the bytes written differ from contentLength.
        urlConnection.setFixedLengthStreamingMode(contentLength)

        // The archive is produced directly on the request body stream.
        val os = TarOutputStream(urlConnection.outputStream)

        // Write content no gzipping
        var count = 0
        // On the first pass count == 0 short-circuits, so no increment happens; after the files
        // are written the outer count is still 0, and the break below exits, so each file is
        // written once, matching contentLength.
        while((count == 0) || ((count++ % 50) == 0)){
            Log.i("OAUTH2", "httpPost $count")

            for (f in fileList) {
                val extension = f.getName().lastIndexOf('.')

                os.putNextEntry(TarEntry(f, f.name))
                val origin = BufferedInputStream(FileInputStream(f))
                // This count shadows the outer loop counter only inside the for body.
                var count: Int
                val data = ByteArray(2048)
                while (origin.read(data).also { count = it } != -1) {
                    os.write(data, 0, count)
                }
                os.flush()
                origin.close()
            }

            if(count == 0) break
        }
        // Closing the tar stream ends the archive and completes the fixed-length body before the
        // status is requested.
        os.close()


        val status = urlConnection.responseCode // This call actually sends the request
        Log.i("OAUTH2", "httpPost: status = $status")
        if((status < 200) || (status > 299)) {
            urlConnection.disconnect()
            return
        }
        val `is` = urlConnection.inputStream
        val baos = ByteArrayOutputStream()
        var read: Int
        val bytes = ByteArray(1024)
        while (`is`.read(bytes).also { read = it } != -1) {
            baos.write(bytes, 0, read)
        }
        val responseMessage = String(baos.toByteArray())
        urlConnection.disconnect()
    }


    /**
     * Sends the container.tar written by tar() as a raw PUT body to a fixed address, with headers
     * from the metadata; the metadata is required even though its url is not used.
     */
    private fun httpPostFull() {
        Log.i("OAUTH2", "httpPost")
        if (jsonUploadMetadata == null) {
            Log.i("OAUTH2", "httpPost: No metadata available")
            return
        }

        val method = "PUT"
        val urlText = "http://172.16.71.133:8080/api/Upload"
        val timeout = 20000
        // Caps each chunk at 1 MiB.
        val maxBufferSize = 1024 * 1024

        val url = URL(urlText)
        val urlConnection: HttpURLConnection? = url.openConnection() as HttpURLConnection

        val headers = jsonUploadMetadata!!.getJSONObject("headers")
        for (header in headers.keys()) {
            urlConnection!!.setRequestProperty(header, headers.getString(header))
        }
        urlConnection!!.setRequestProperty("Content-Type", "application/x-tar")
        urlConnection.requestMethod = method
        urlConnection.connectTimeout = timeout
        urlConnection.doInput = true
        urlConnection.doOutput = true
        urlConnection.useCaches = false

        val os = DataOutputStream(urlConnection.outputStream)

        // Write content no gzipping
        val outputDir: File = this.getExternalFilesDir(null)!! //获取跟目录
        val inputStream = FileInputStream(outputDir.absolutePath + "container.tar")
        // The first buffer is sized from available(), capped at 1 MiB; for a 1.5 MiB file the
        // chunks are 1 MiB, then 0.5 MiB, and later sizes fit the buffer as available() shrinks.
        var bytesAvailable = inputStream.available()
        var bufferSize = bytesAvailable.coerceAtMost(maxBufferSize)
        val buffer = ByteArray(bufferSize)

        // read file and write it into form...
        var bytesRead = inputStream.read(buffer, 0, bufferSize)
        while (bytesRead > 0) {
            os.write(buffer, 0, bufferSize)
            bytesAvailable = inputStream.available()
            bufferSize = bytesAvailable.coerceAtMost(maxBufferSize);
            bytesRead = inputStream.read(buffer, 0, bufferSize)
        }

        // With no streaming mode set, HttpURLConnection buffers the whole body and sends it once
        // the response is requested.
        os.close()


        val status = urlConnection.responseCode // This call actually sends the request
        Log.i("OAUTH2", "httpPost: status = $status")
        if((status < 200) || (status > 299)) {
            urlConnection.disconnect()
            return
        }
        val `is` = urlConnection.inputStream
        val baos = ByteArrayOutputStream()
        var read: Int
        val bytes = ByteArray(1024)
        while (`is`.read(bytes).also { read = it } != -1) {
            baos.write(bytes, 0, read)
        }
        val responseMessage = String(baos.toByteArray())
        urlConnection.disconnect()
        inputStream.close();
    }

    /**
     * Sends container.tar as the single part "file" of a multipart form through a PUT to the
     * metadata url.
     */
    private fun httpPostMultipart() {
        Log.i("OAUTH2", "httpPost")
        if (jsonUploadMetadata == null) {
            Log.i("OAUTH2", "httpPost: No metadata available")
            return
        }

        val method = "PUT"
        val urlText = jsonUploadMetadata!!.getString("url")
        val timeout = 20000
        val twoHyphens = "--"
        // Includes the current time in milliseconds, so each call uses a different boundary
        // string.
        val boundary = "*****${System.currentTimeMillis()}*****"
        val crlf = "\r\n"
        val maxBufferSize = 1024 * 1024

        val url = URL(urlText)
        val urlConnection: HttpsURLConnection? = url.openConnection() as HttpsURLConnection

        val headers = jsonUploadMetadata!!.getJSONObject("headers")
        for (header in headers.keys()) {
            urlConnection!!.setRequestProperty(header, headers.getString(header))
        }
        // The boundary declared here must match the separator lines written into the body below.
        urlConnection!!.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
        urlConnection.requestMethod = method
        urlConnection.connectTimeout = timeout
        urlConnection.doInput = true
        urlConnection.doOutput = true
        urlConnection.useCaches = false

        val os = DataOutputStream(urlConnection.outputStream)
        // The part opens with the boundary line, then its headers, then a blank line before the
        // file bytes.
        os.writeBytes(twoHyphens + boundary + crlf)
        os.writeBytes("Content-Disposition: form-data; name=\"file\"; filename=\"container.tar\"" + crlf)
        os.writeBytes("Content-Type: application/x-tar" + crlf)
        os.writeBytes(crlf)

        val outputDir: File = this.getExternalFilesDir(null)!! //获取跟目录
        // Reads the archive at the same path that tar() writes.
        val inputStream = FileInputStream(outputDir.absolutePath + "container.tar")

        var bytesAvailable = inputStream.available()
        var bufferSize = bytesAvailable.coerceAtMost(maxBufferSize)
        val buffer = ByteArray(bufferSize)

        // read file and write it into form...
        var bytesRead = inputStream.read(buffer, 0, bufferSize)
        while (bytesRead > 0) {
            os.write(buffer, 0, bufferSize)
            bytesAvailable = inputStream.available()
            bufferSize = bytesAvailable.coerceAtMost(maxBufferSize);
            bytesRead = inputStream.read(buffer, 0, bufferSize)
        }

        // The part ends with CRLF and the closing boundary, which ends in two hyphens.
        os.writeBytes(crlf)
        os.writeBytes(twoHyphens + boundary + twoHyphens + crlf)
        os.close()

        val status = urlConnection.responseCode // This call actually sends the request
        Log.i("OAUTH2", "httpPost: status = $status")
        if((status < 200) || (status > 299)) {
            urlConnection.disconnect()
            return
        }
        val `is` = urlConnection.inputStream
        val baos = ByteArrayOutputStream()
        var read: Int
        val bytes = ByteArray(1024)
        while (`is`.read(bytes).also { read = it } != -1) {
            baos.write(bytes, 0, read)
        }
        val responseMessage = String(baos.toByteArray())
        urlConnection.disconnect()
        inputStream.close();
    }

    /**
     * Shared by sign-in, interactive and silent token acquisition; each success replaces the
     * stored account and token.
     */
    private fun handleAuthenticationResult(authenticationResult: IAuthenticationResult) {
        account = authenticationResult.account
        accessToken = authenticationResult.accessToken
        // expiresOn is a Date; its milliseconds are formatted as HH:mm:ss in the device's time
        // zone.
        Log.i("OAUTH2","handleAuthenticationResult: ${account?.username} " +
                "AccessToken = ${hash(accessToken)} Till ${SDF_HHMMSS.format(authenticationResult.expiresOn.time)}")
    }

    /**
     * Logs a fingerprint in place of the token, so log lines can show whether two tokens match;
     * "SHA" selects SHA-1, whose 20-byte digest becomes 28 Base64 characters plus the trailing
     * newline that Base64.DEFAULT adds, and null gives "-".
     */
    private fun hash(text:String?): String {
        if(text == null) return "-"
        val md = MessageDigest.getInstance("SHA")
        md.update(text.toByteArray(Charset.forName("utf-8")))
        val digest = md.digest()
        return Base64.encodeToString(digest, Base64.DEFAULT)
    }
}
