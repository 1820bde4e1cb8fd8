/*
 * Holds the build flavor name and the base URL for API requests.
 */
package com.zalnetra.bulletinplusandroid

object BuildConfig {
    const val FLAVOR = "zalnetra"
    const val API_URL = "http://localhost:8089/"
}
