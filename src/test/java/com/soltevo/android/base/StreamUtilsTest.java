/*
 * Direct input and output checks of FileNameParser and StreamUtils.normalizedParentPath, plus
 * Logger2.showToast called from a worker thread. Robolectric supplies the application context and
 * the main looper that the toast is shown through.
 */
package com.soltevo.android.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;


import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Rules the downloads rest on: file names, save paths, merging parts, toasts off the main thread. */
@RunWith(RobolectricTestRunner.class)
public class StreamUtilsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void fileNamesComeFromTheUrlOrTheHeader() {
        // The name is the path's last segment, percent-decoded, with the query and fragment
        // dropped.
        assertEquals("my file.zip", FileNameParser.parseName("http://h/dir/my%20file.zip?x=1#top"));
        // A URL ending in a slash has no last segment and falls back to index.html.
        assertEquals("index.html", FileNameParser.parseName("http://h/"));
        // filename* (RFC 6266) wins over filename=; no name gives null.
        assertEquals("\u20acrates.txt", FileNameParser.parseFileName("attachment; filename*=UTF-8''%E2%82%ACrates.txt; filename=x"));
        // The quotes around a filename= value are removed and the space inside is kept.
        assertEquals("a b.pdf", FileNameParser.parseFileName("attachment; filename=\"a b.pdf\""));
        assertNull(FileNameParser.parseFileName("inline"));
    }

    @Test
    public void savePathIsTheDirectoryOfAValidPath() {
        // Surrounding spaces are trimmed and the double slash collapsed before the parent
        // directory is taken.
        assertEquals("/sdcard/dl", StreamUtils.normalizedParentPath(" /sdcard//dl/f.zip "));
        assertNull(StreamUtils.normalizedParentPath(""));
        // A relative path gives null, as does empty input or a name containing ?.
        assertNull(StreamUtils.normalizedParentPath("dl/f.zip"));
        assertNull(StreamUtils.normalizedParentPath("/sdcard/f?.zip"));
    }

    @Test
    public void toastFromABackgroundThreadIsShown() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                Logger2.showToast(context, "from a worker");
            }
        });
        worker.start();
        // join makes sure the worker has posted the toast before the main looper is idled, so idle
        // finds it pending.
        worker.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("from a worker", ShadowToast.getTextOfLatestToast());
    }
}
