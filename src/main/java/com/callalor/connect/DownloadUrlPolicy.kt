/*
 * Checks download and redirect URLs against a fixed allowlist of exact host and path pairs for
 * each resource, and rejects anything else with SecurityException. The public string methods parse
 * their input and pass it to the private URI check. That check returns a rebuilt canonical https
 * URI. resolveRedirect first checks the current URL again, so a relative Location is resolved
 * against an approved base, and then checks the resolved target too. isAllowed turns the exception
 * into a boolean.
 */
package com.callalor.connect

import java.net.URI

/**
 * Allowlist stricte des téléchargements et redirections. Le manifeste et l'APK ont des autorisations
 * distinctes : chaque ressource n'est acceptée que depuis les hôtes et chemins attendus.
 */
object DownloadUrlPolicy {
    /**
     * Each resource maps to exact (lowercase host, raw path) pairs, so any other path on an
     * allowed host is refused; getValue throws if a resource has no entry.
     */
    private val allowedLocations: Map<DownloadResource, Set<Pair<String, String>>> =
        mapOf(
            DownloadResource.MANIFEST to
                setOf(
                    "apk.installer.example" to "/updates.json",
                ),
            DownloadResource.APK to
                setOf(
                    "apk.installer.example" to "/installer_callalor.apk",
                    "installer.example" to "/apk/installer_callalor.apk",
                ),
        )

    fun requireAllowed(
        url: String,
        resource: DownloadResource,
    ): String {
        // Parse errors are wrapped in SecurityException, so callers only ever catch one exception
        // type.
        val uri = runCatching { URI(url.trim()) }.getOrElse { error -> throw SecurityException("Adresse de téléchargement invalide.", error) }
        return requireAllowed(uri, resource).toASCIIString()
    }

    fun resolveRedirect(
        currentUrl: String,
        location: String,
        resource: DownloadResource,
    ): String {
        // A blank Location is refused outright instead of being resolved.
        if (location.isBlank()) throw SecurityException("Redirection de téléchargement invalide.")
        val current =
            runCatching { URI(requireAllowed(currentUrl, resource)) }.getOrElse { error ->
                throw SecurityException("Adresse de téléchargement invalide.", error)
            }
        // A relative Location such as "/apk/installer_callalor.apk" takes the current host, and an
        // absolute one replaces it; either result is checked again below.
        val target =
            runCatching { current.resolve(location.trim()) }.getOrElse { error ->
                throw SecurityException("Redirection de téléchargement invalide.", error)
            }
        return requireAllowed(target, resource).toASCIIString()
    }

    fun isAllowed(
        url: String,
        resource: DownloadResource,
    ): Boolean = runCatching { requireAllowed(url, resource) }.isSuccess

    private fun requireAllowed(
        uri: URI,
        resource: DownloadResource,
    ): URI {
        if (!uri.isAbsolute || uri.isOpaque) throw SecurityException("Adresse de téléchargement non absolue.")
        if (!"https".equals(uri.scheme, ignoreCase = true)) throw SecurityException("Seul HTTPS est autorisé pour les téléchargements.")
        // Any user info, explicit port (even :443), query or fragment is refused, so an accepted
        // URL matches an allowlist entry exactly.
        if (uri.userInfo != null || uri.port != -1 || uri.rawQuery != null || uri.rawFragment != null) {
            throw SecurityException("Adresse de téléchargement non autorisée.")
        }
        val host = uri.host?.lowercase() ?: throw SecurityException("Hôte de téléchargement invalide.")
        // The raw path is compared, so percent-encoded variants of an allowed path do not match.
        val path = uri.rawPath.orEmpty()
        if ((host to path) !in allowedLocations.getValue(resource)) {
            throw SecurityException("Serveur ou fichier de téléchargement non autorisé.")
        }
        return URI("https", null, host, -1, path, null, null)
    }
}
