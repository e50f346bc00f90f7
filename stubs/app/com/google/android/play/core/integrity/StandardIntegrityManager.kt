// Stand-in for Play Integrity, Google Play's service, which can't run here. Its tokens are made
// from the request hash, the cloud project number and the package name; they say that they are
// unverified and carry no verdict on the app or the device. Tasks are the served play-services-tasks.
package com.google.android.play.core.integrity

import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

object IntegrityManagerFactory {
    fun createStandard(context: Context): StandardIntegrityManager {
        val packageName = context.packageName
        return StandardIntegrityManager { prepare ->
            Tasks.forResult(
                StandardIntegrityManager.StandardIntegrityTokenProvider { request ->
                    Tasks.forResult(
                        StandardIntegrityManager.StandardIntegrityToken(
                            "unverified;package=$packageName;project=${prepare.cloudProjectNumber}" +
                                ";hash=${request.requestHash}",
                        ),
                    )
                },
            )
        }
    }
}

fun interface StandardIntegrityManager {
    fun prepareIntegrityToken(request: PrepareIntegrityTokenRequest): Task<StandardIntegrityTokenProvider>

    class PrepareIntegrityTokenRequest(val cloudProjectNumber: Long) {
        class Builder {
            private var cloudProjectNumber = 0L

            fun setCloudProjectNumber(number: Long) = apply { cloudProjectNumber = number }

            fun build() = PrepareIntegrityTokenRequest(cloudProjectNumber)
        }

        companion object {
            fun builder() = Builder()
        }
    }

    fun interface StandardIntegrityTokenProvider {
        fun request(request: StandardIntegrityTokenRequest): Task<StandardIntegrityToken>
    }

    class StandardIntegrityTokenRequest(val requestHash: String?) {
        class Builder {
            private var requestHash: String? = null

            fun setRequestHash(hash: String) = apply { requestHash = hash }

            fun build() = StandardIntegrityTokenRequest(requestHash)
        }

        companion object {
            fun builder() = Builder()
        }
    }

    class StandardIntegrityToken(private val token: String) {
        fun token(): String = token
    }
}
