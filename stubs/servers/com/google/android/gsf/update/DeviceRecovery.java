/*
 * Stand-in for the device's recovery, which Robolectric does not provide: a Robolectric shadow of
 * android.os.RecoverySystem, registered by the tests and the start with
 * @Config(shadows = DeviceRecovery.class). Instead of checking signatures and rebooting, it checks
 * that a package is whole (a zip whose every entry reads back with its checksum), and records each
 * install and cache wipe that recovery is asked for.
 */
package com.google.android.gsf.update;

import android.content.Context;
import android.os.RecoverySystem;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.SignatureException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(RecoverySystem.class)
public class DeviceRecovery {
    private static final List<File> sInstalled = new ArrayList<File>();
    private static int sCacheWipes;

    @Implementation
    protected static void verifyPackage(File packageFile, RecoverySystem.ProgressListener listener,
            File deviceCertsZipFile) throws IOException, SignatureException {
        try (ZipFile zip = new ZipFile(packageFile)) {
            int entries = zip.size();
            int done = 0;
            byte[] buffer = new byte[8192];
            for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements(); ) {
                ZipEntry entry = e.nextElement();
                CRC32 crc = new CRC32();
                try (InputStream in = zip.getInputStream(entry)) {
                    for (int r; (r = in.read(buffer)) > 0; ) {
                        crc.update(buffer, 0, r);
                    }
                }
                if (crc.getValue() != entry.getCrc()) {
                    throw new SignatureException("damaged entry " + entry.getName());
                }
                if (listener != null) {
                    listener.onProgress(++done * 100 / entries);
                }
            }
            if (entries == 0) {
                throw new SignatureException("empty package");
            }
        } catch (ZipException e) {
            throw new SignatureException("not a whole package: " + e.getMessage());
        }
    }

    @Implementation
    protected static void installPackage(Context context, File packageFile) throws IOException {
        if (!packageFile.isFile()) {
            throw new IOException("no package at " + packageFile);
        }
        synchronized (sInstalled) {
            sInstalled.add(packageFile);
        }
    }

    @Implementation
    protected static void rebootWipeCache(Context context) throws IOException {
        synchronized (sInstalled) {
            sCacheWipes++;
        }
    }

    /** The packages recovery was asked to install. */
    public static List<File> installed() {
        synchronized (sInstalled) {
            return new ArrayList<File>(sInstalled);
        }
    }

    public static int cacheWipes() {
        synchronized (sInstalled) {
            return sCacheWipes;
        }
    }

    /** Forgets the installs and cache wipes recorded so far. */
    public static void reset() {
        synchronized (sInstalled) {
            sInstalled.clear();
            sCacheWipes = 0;
        }
    }
}
