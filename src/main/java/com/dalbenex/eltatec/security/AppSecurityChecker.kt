/*
 * Hashes each certificate that signed the app's APK contents with SHA-256 and turns each digest
 * into colon-separated uppercase hex pairs.
 */
package com.dalbenex.eltatec.security

import android.content.pm.PackageManager

import com.dalbenex.eltatec.EltaTecApplication

import java.security.MessageDigest

object AppSecurityChecker {
    fun getSigningCertificateHashes(
        application: EltaTecApplication
    ): List<String> {
        val packageInfo = application.packageManager.getPackageInfo(
            application.packageName,
            PackageManager.GET_SIGNING_CERTIFICATES
        )
        val signingInfo = packageInfo.signingInfo
        // A null signingInfo or signer array yields an empty list, so no hashes are returned.
        val signers = signingInfo?.apkContentsSigners?.toList().orEmpty()

        return signers.map { signer ->
            val digest = MessageDigest.getInstance("SHA-256").digest(signer.toByteArray())
            digest.joinToString(":") { "%02X".format(it) }
        }
    }
}
