/*
 * Supplies one identifier per installation: the MD5 of a random UUID, stored in the INSTALLATION
 * file under the app's files directory and cached in a static field after the first read. The
 * method is synchronized, so concurrent first calls create the file only once.
 */
package com.beltatra.util;

import android.content.Context;

import com.beltatra.utils.HashUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

public final class InstallationId {

    private static final String INSTALLATION = "INSTALLATION";
    private static String installationIdCache = null;
    public synchronized static String getInstallationId(Context context) {
        if (installationIdCache == null || installationIdCache.length() == 0) {
            File installation = new File(context.getFilesDir(), INSTALLATION);
            try {
                if (!installation.exists())
                    writeInstallationFile(installation);
                installationIdCache = readInstallationFile(installation);
                // A file that exists but is empty is overwritten with a new id and read again.
                if(installationIdCache.length()==0){
                    writeInstallationFile(installation);
                    installationIdCache = readInstallationFile(installation);
                }
            } catch (Exception e) {
                // On any failure a fresh random id is cached in memory only, so it stays fixed for
                // this process but may differ after a restart.
                installationIdCache = HashUtils.md5(UUID.randomUUID().toString());
                e.printStackTrace();

            }
        }
        return installationIdCache;
    }

    private static String readInstallationFile(File installation) throws IOException {
        RandomAccessFile f = new RandomAccessFile(installation, "r");
        byte[] bytes = new byte[(int) f.length()];
        f.readFully(bytes);
        f.close();
        // The bytes are decoded with the platform default charset, which matches how
        // writeInstallationFile encoded them.
        return new String(bytes);
    }

    private static void writeInstallationFile(File installation) throws IOException {
        FileOutputStream out = new FileOutputStream(installation);
        out.write(HashUtils.md5(UUID.randomUUID().toString()).getBytes());
        out.close();
    }
}
