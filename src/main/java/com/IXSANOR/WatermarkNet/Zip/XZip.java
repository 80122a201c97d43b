/*
 * Writes a zip archive of one file, or of the plain files directly inside a folder, with each
 * entry named by the bare file name.
 */
package com.IXSANOR.WatermarkNet.Zip;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class XZip {
    // 把 srcPath 文件（或文件夹中的文件）压缩为 zipPath，条目名为文件名
    public static void ZipFolder(String srcPath, String zipPath) throws Exception {
        File src = new File(srcPath);
        File zip = new File(zipPath);
        // The zip file is created or truncated before anything is read, and try-with-resources
        // finishes the archive even when a file fails.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            if (src.isDirectory()) {
                File[] files = src.listFiles();
                if (files != null) {
                    for (File f : files) {
                        // Subfolders are skipped, not searched; the archive itself is left out
                        // when zipPath lies inside srcPath, since it is being written.
                        if (f.isFile() && !f.getAbsolutePath().equals(zip.getAbsolutePath())) {
                            ZipFile(f, out);
                        }
                    }
                }
            } else {
                ZipFile(src, out);
            }
        }
    }

    private static void ZipFile(File file, ZipOutputStream out) throws IOException {
        // Entry names carry no folder, so the archive is flat.
        out.putNextEntry(new ZipEntry(file.getName()));
        try (FileInputStream in = new FileInputStream(file)) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
        }
        out.closeEntry();
    }
}
