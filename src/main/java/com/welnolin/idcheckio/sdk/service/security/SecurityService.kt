package com.welnolin.idcheckio.sdk.service.security

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Build
import com.welnolin.android.mss.MSSInterface
import com.welnolin.idcheckio.sdk.R
import com.welnolin.idcheckio.sdk.bean.EnumLogLevel
import com.welnolin.idcheckio.sdk.bean.SdkEnvironmentInternal
import com.welnolin.idcheckio.sdk.component.Idcheckio
import com.welnolin.idcheckio.sdk.service.log.LoggingService
import com.welnolin.idcheckio.sdk.utils.DeviceUtils
import com.welnolin.idcheckio.sdk.utils.StorageUtils
import com.welnolin.idcheckio.sdk.utils.StringUtils
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.ByteArrayInputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.URL
import java.security.MessageDigest
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import javax.net.ssl.HttpsURLConnection

/**
 * [MSSInterface] implementation needed for the M.S.S. (Mobile Security System).
 */
class SecurityService(private val baseLicence: String, val context: Context) : MSSInterface {
    companion object {
        /**
         * The TAG to use for the logs.
         */
        private const val TAG: String = "SecurityService"
    }

    /**
     * Return the phone model.
     */
    override fun getPhoneModel(): String {
        val phoneModel: String = DeviceUtils.getModelName()
        LoggingService.writeLog(TAG, "get phone model : $phoneModel", EnumLogLevel.DEBUG)
        return phoneModel
    }

    /**
     * Stores a pair key/value somewhere on the device.
     *
     * @param key The key to store.
     * @param value The value linked to the key.
     */
    override fun storeValue(key: String, value: String) {
        StorageUtils.setStringParameter(context, key, value)
    }

    /**
     * Send the message to the licence server. <br></br>
     * The server connection is always in <i>HTTPS</i>.
     *
     * @param message a [String] representing a _JSON_ Object to send to the
     * properly API
     * @return the response sent by the server, or an empty string if the connection failed.
     */
    override fun sendToLicenseServer(message: String): String {
        // Stays "" unless the whole body is read. Any IOException while connecting, writing,
        // timing out or reading, including the error HttpsURLConnection raises on reading the body
        // of a 4xx or 5xx reply, is only logged, so callers get "" and never an exception.
        var responseMessage = ""

        try {
            // Set the URI for licence server
            val licenceServerUri = when (Idcheckio.environment) {
                // These internal environments use the staging endpoint. Every other value of
                // Idcheckio.environment falls into the else branch and uses the production
                // endpoint.
                SdkEnvironmentInternal.LOCALHOST,
                SdkEnvironmentInternal.AQUILA,
                SdkEnvironmentInternal.VAGONBREI,
                SdkEnvironmentInternal.VOLANS,
                SdkEnvironmentInternal.QUALIF,
                SdkEnvironmentInternal.QUALIF_FEATURE,
                    -> {
                    "https://activation.staging.example:9443/rest/v0/activate"
                }
                else -> {
                    "https://api.licensing.example/activation/rest/v0/activate"
                }
            }
            LoggingService.writeLog(TAG, "Connecting to the activation server : '$licenceServerUri'", EnumLogLevel.INFO)

            LoggingService.writeLog(TAG, "Activation Message : '$message'", EnumLogLevel.DEBUG)

            // Initialize connection
            val url = URL(licenceServerUri)
            val urlConnection = url.openConnection() as HttpsURLConnection
            // Both limits are 10000 ms, so 10 s to connect and 10 s per blocking read. A stalled
            // server ends in a SocketTimeoutException, which is an IOException and is caught
            // below.
            urlConnection.readTimeout = 10000
            urlConnection.connectTimeout = 10000
            urlConnection.requestMethod = "POST"
            urlConnection.addRequestProperty("Accept-Language", "fr")
            urlConnection.addRequestProperty("Content-Type", "application/json")
            urlConnection.addRequestProperty("Accept", "application/json")
            urlConnection.useCaches = false
            urlConnection.doInput = true
            // doOutput must be true before outputStream is requested; the connection then sends
            // the body with the POST method set above.
            urlConnection.doOutput = true

            // Send the request
            val os = urlConnection.outputStream
            // Kotlin's toByteArray() encodes as UTF-8, so the body matches the JSON Content-Type.
            os.write(message.toByteArray())
            val writer = BufferedWriter(OutputStreamWriter(os, "UTF-8"))
            writer.flush()
            writer.close()
            os.close()

            // Reading responseCode waits for the server's reply, so it has to come after the
            // request stream is closed.
            LoggingService.writeLog(TAG, "Connection status : HTTP ${urlConnection.responseCode}", EnumLogLevel.DEBUG)

            // Get the response
            val responseRead = InputStreamReader(urlConnection.inputStream)
            val bufferedReader = BufferedReader(responseRead)
            // readLine() drops line terminators, so lines are joined with no newline. For example,
            // a reply of "{", "\"a\":1", "}" on three lines becomes {"a":1}.
            var tmpReplyString: String? = bufferedReader.readLine()
            while (tmpReplyString != null) {
                responseMessage += tmpReplyString
                tmpReplyString = bufferedReader.readLine()
            }
            bufferedReader.close()
            responseRead.close()
        } catch (e: IOException) {
            LoggingService.writeLog(TAG, "Failed to connect to the activation server.", EnumLogLevel.ERROR, e)
        }

        return responseMessage
    }

    /**
     * Method called to launched log for RDMetrics or M.S.S.
     *
     * @param level Only used in the RDMetrics case, to log inside this file.
     * @param message The string message to be recorded.
     */
    override fun log(level: String, message: String) {
        // Every message is logged at DEBUG, whatever level the caller passes.
        LoggingService.writeLog(TAG, "Level : $level, Message : $message", EnumLogLevel.DEBUG)
    }

    /**
     * This method returns the phone's IMEI.
     * @return The phone's IMEI or a serial number if not available
     */
    override fun getPhoneUID(): String {
        var phoneUid: String? = DeviceUtils.getIMEI(context)
        // An empty IMEI falls back to the serial too, not only a null one.
        if (phoneUid.isNullOrEmpty()) {
            LoggingService.writeLog(TAG, "getPhoneUID : IMEI is null -> using a generated one", EnumLogLevel.DEBUG)
            // If the IMEI can't be read, use the serial one instead
            phoneUid = Build.SERIAL
        }
        LoggingService.writeLog(TAG, "get phone UID : $phoneUid", EnumLogLevel.DEBUG)
        // Throws NullPointerException only if both the IMEI and Build.SERIAL are null.
        return phoneUid!!
    }

    /**
     * This method returns the name of the used SDK.
     * @return Name of the SDK
     */
    override fun getSDKname(): String = context.resources.getString(R.string.idcheckio_sdk_name).also {
        LoggingService.writeLog(TAG, "get sdk name : $it", EnumLogLevel.DEBUG)
    }

    /**
     * This method is built to implement additional data to the "info" part of the activation message. For now, we send nothing, so it's just returning {}
     * @return A list of all the additional information we just want to use in the activation system.
     */
    override fun getExtraInformations(): HashMap<String, String> {
        val extraInformation: HashMap<String, String> = HashMap()

        // Add some informations here if needed

        return extraInformation
    }

    /**
     * This method returns the application's package name.
     * @return The application's package name
     */
    override fun getApplicationID(): String {
        val appId = context.applicationContext.packageName

        LoggingService.writeLog(TAG, "get application ID : $appId", EnumLogLevel.DEBUG)
        return appId
    }

    /**
     * This method returns some informations about the phone's processor.
     * @return Informations based on the phone's processor.
     */
    override fun getPhoneProcessorInfos(): String {
        return DeviceUtils.readCPUinfo()
    }

    /**
     * This method returns the Android SDK version of the phone.
     * @return Android SDK version
     */
    override fun getPhoneOSVersion(): String = DeviceUtils.getSdkVersion().also {
        LoggingService.writeLog(TAG, "get phone sdk version : $it", EnumLogLevel.DEBUG)
    }

    /**
     * This method returns SHA-1 hash from application's certificate signature.
     * @return Application certificate SHA-1 hash
     */
    override fun getCertificateHash(): String {
        val pm: PackageManager = context.packageManager
        val packageName: String = context.packageName
        val flags: Int = PackageManager.GET_SIGNATURES
        var packageInfo: PackageInfo?
        var hexString: String? = null

        try {
            packageInfo = pm.getPackageInfo(packageName, flags)
            val signatures: Array<Signature> = packageInfo!!.signatures!!
            // Only the first signature is hashed; any further signers are ignored. An empty array
            // throws here and ends up in the catch below.
            val cert: ByteArray = signatures[0].toByteArray()
            val input: InputStream = ByteArrayInputStream(cert)
            var cf: CertificateFactory? = null
            cf = CertificateFactory.getInstance("X509")
            val c: X509Certificate = cf.generateCertificate(input) as X509Certificate
            // The digest covers the whole encoded certificate returned by c.encoded.
            val sha1 = MessageDigest.getInstance("SHA1")
            val publickey: ByteArray = sha1.digest(c.encoded)
            hexString = StringUtils.byte2HexFormatted(publickey)
        } catch (e: Exception) {
            LoggingService.writeLog(TAG, "", EnumLogLevel.ERROR, e)
        }

        LoggingService.writeLog(TAG, "get application certificate fingerprint : $hexString", EnumLogLevel.DEBUG)
        return hexString ?: ""
    }

    /**
     * This method just returns the base licence file, under a _JSON_ structure.
     * @return Returns the base licence file under a _JSON_ string format.
     */
    override fun getBaseLicenceFile(): String {
        return baseLicence
    }

    /**
     * This method retrieve store values, based on the entry point <i>key</i>.
     * @param key The key to use in order to recover informations on the Android phone
     * @return The value store in the phone
     */
    override fun retrieveValue(key: String): String {
        return StorageUtils.getStringParameter(context, key, "")!!
    }

    /**
     * This method return the installation uid of the device.
     * @return The phone's installation UID in a string format.
     */
    override fun getInstallationUID(): String = StorageUtils.getStringParameter(
        context, StorageUtils.PHONE_INSTALLATION_UID, ""
    ).also {
            LoggingService.writeLog(TAG, "get installation uid : $it", EnumLogLevel.DEBUG)
        }!!

    /**
     * This method return an empty string.
     * @return Empty String
     */
    override fun getBuildInformation(): String {
        return ""
    }

    /**
     * This method returns the SDK's version.
     * @return The SDK's version name.
     */
    override fun getSDKversion(): String {
        return "6.1.1"
    }
}
