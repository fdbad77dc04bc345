/*
 * Loads one of two native video libraries by copying it from the app's assets into a private
 * directory and calling System.load on the copy. The copy goes to a .tmp file first, then replaces
 * the installed file by delete and rename. The method is synchronized, so concurrent calls never
 * write the same temporary file. Any failure is turned into an UnsatisfiedLinkError.
 */
package com.syvitix.android;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class LegacyNativeLibraries {
    public static synchronized void load(String name) {
        try {
            // Only these two names are accepted; any other name fails before any file is touched.
            if (!"ffmpeg".equals(name) && !"vkplayer".equals(name))
                throw new UnsatisfiedLinkError("Unknown legacy library");
            Context context = (Context) Class.forName("com.syvitix.android.VKApplication")
                    .getField("context")
                    .get(null);
            File directory = context.getDir("legacy-video", Context.MODE_PRIVATE);
            File library = new File(directory, "lib" + name + ".so");
            InputStream input = context.getAssets().open("legacy-video/lib" + name + ".so");
            File temporary = new File(directory, library.getName() + ".tmp");
            // try-with-resources closes the output and finally closes the asset stream, even when
            // the copy fails.
            try (FileOutputStream output = new FileOutputStream(temporary)) {
                byte[] buffer = new byte[16 * 1024];
                int read;
                while ((read = input.read(buffer)) != -1)
                    output.write(buffer, 0, read);
            } finally {
                input.close();
            }
            // The old copy is deleted first, because renameTo will not overwrite an existing file.
            if (library.exists() && !library.delete())
                throw new IOException("Cannot replace legacy video library");
            if (!temporary.renameTo(library))
                throw new IOException("Cannot install legacy video library");
            // Read and execute rights are granted to the owner only.
            library.setReadable(true, true);
            library.setExecutable(true, true);
            System.load(library.getAbsolutePath());
        } catch (Exception error) {
            // Only the exception's class name is kept in the message.
            throw new UnsatisfiedLinkError("Legacy video library unavailable: " + error.getClass().getSimpleName());
        }
    }
}
