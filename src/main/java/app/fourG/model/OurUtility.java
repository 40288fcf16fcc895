/*
 * Copies every file under the assets folder bin into the app's files directory, and forwards stop
 * to SSLHelper.
 */
package app.fourG.model;

import android.content.Context;
import android.content.res.AssetManager;

import com.rbuild.mushroom.injector.phcyber.ssl.SSLHelper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

public class OurUtility {

    public static void checkAndExtract(Context context) throws IOException {
        AssetManager assets = context.getAssets();
        for (String name : assets.list("bin")) {
            File file = new File(context.getFilesDir(), name);
            // A file that already exists is left alone, so a changed asset never replaces a copy
            // that was extracted earlier.
            if (!file.exists()) {
                try (InputStream in = assets.open("bin/" + name)) {
                    Files.copy(in, file.toPath());
                }
            }
        }
    }

    public static void stop() {
        SSLHelper.stop();
    }
}
