package com.brilato.coldplayer.data.license

import java.util.Properties

/**
 * The app secret and the signing key, read as plain values from `coldplayer.properties` on the
 * class path.
 */
object AppSecretProvider {

    private val props: Properties by lazy {
        Properties().apply {
            AppSecretProvider::class.java.classLoader!!.getResourceAsStream("coldplayer.properties")
                .use { load(it) }
        }
    }

    fun getAppSecret(): String = props.getProperty("app.secret")

    fun getSigningKey(): ByteArray = props.getProperty("signing.key").toByteArray(Charsets.UTF_8)
}
