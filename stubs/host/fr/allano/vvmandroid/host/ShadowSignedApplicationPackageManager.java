/*
 * Stand-in for the part of Android's package manager that Robolectric lacks (its reader of package
 * signatures is native): a Robolectric shadow of the application package manager, registered in
 * robolectric.properties. getPackageArchiveInfo with GET_SIGNATURES parses the archive as Robolectric
 * does without certificates, then adds the signer's certificate of its v1 (JAR) signature, read and
 * verified with java.util.jar.JarFile. An archive with an unsigned or altered entry gives no signatures.
 */
package fr.allano.vvmandroid.host;

import android.app.ApplicationPackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.io.IOException;
import java.io.InputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class ShadowSignedApplicationPackageManager extends ShadowApplicationPackageManager {

    @Implementation
    @Override
    protected PackageInfo getPackageArchiveInfo(String archiveFilePath, int flags) {
        if ((flags & PackageManager.GET_SIGNATURES) == 0) {
            return super.getPackageArchiveInfo(archiveFilePath, flags);
        }
        PackageInfo info = super.getPackageArchiveInfo(archiveFilePath, flags & ~PackageManager.GET_SIGNATURES);
        if (info != null) {
            info.signatures = signatures(archiveFilePath);
        }
        return info;
    }

    /** The certificate that signs every entry of the archive, or null if an entry is unsigned or altered. */
    private static Signature[] signatures(String archiveFilePath) {
        Certificate[] signer = null;
        try (JarFile jar = new JarFile(archiveFilePath, true)) {
            byte[] buffer = new byte[8192];
            for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements(); ) {
                JarEntry entry = entries.nextElement();
                // Reading an entry to its end checks its digest: an altered entry throws a SecurityException.
                try (InputStream in = jar.getInputStream(entry)) {
                    while (in.read(buffer) != -1) {
                    }
                }
                if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) {
                    continue;
                }
                Certificate[] certificates = entry.getCertificates();
                if (certificates == null || (signer != null && !Arrays.equals(signer, certificates))) {
                    return null;
                }
                signer = certificates;
            }
            return signer == null ? null : new Signature[] { new Signature(signer[0].getEncoded()) };
        } catch (IOException | SecurityException | CertificateEncodingException e) {
            return null;
        }
    }
}
