package melody.ragas.chithra.songs;

import android.os.Environment;

public class StorageUtil {
    /**
     * True when external storage, where the audio cache lives, is mounted.
     */
    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
