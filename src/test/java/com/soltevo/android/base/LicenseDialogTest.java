/*
 * Checks the first-start licence agreement on two screens. Accept records the version under
 * AppInfo.VERSION_KEY through Logger2, so a later screen does not ask again. Decline finishes the
 * screen and records nothing. Host.start and Host.reset bracket each test.
 */
package com.soltevo.android.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.soltevo.android.common.AppInfo;
import com.soltevo.android.td.ui.DownloadActivity2;
import com.soltevo.android.testing.Host;
import com.soltevo.android.turbodownloaderbeta.TurboDownloaderBetaActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The licence agreement on first start of each screen. */
@RunWith(RobolectricTestRunner.class)
public class LicenseDialogTest {

    @Before
    public void setUp() {
        Host.start();
    }

    @After
    public void tearDown() {
        Host.reset();
    }

    /** The agreement dialogs showing (they carry an Accept button). */
    private static List<AlertDialog> agreements() {
        // Filters on the Accept label so other dialogs the screens show are not counted.
        // getShownDialogs also keeps dismissed dialogs, hence the isShowing check.
        List<AlertDialog> shown = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d instanceof AlertDialog && d.isShowing()
                    && "Accept".contentEquals(((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).getText()))
                shown.add((AlertDialog) d);
        return shown;
    }

    @Test
    public void newDownloadScreenAsksOnceAndAcceptSendsMessage10() {
        DownloadActivity2 first = Robolectric.buildActivity(DownloadActivity2.class).setup().get();
        // The agreement is posted, so the looper must run before the dialog exists to be counted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, agreements().size());
        assertTrue(Host.texts(first).contains(LicenseDialog.TITLE));

        // Exactly one agreement was counted above, so index 0 is it.
        agreements().get(0).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Logger2.hasSeenVersion(first, AppInfo.VERSION_KEY));
        // Message 10 reached the screen's handler, which gives its tip.
        assertEquals("See \"Settings\" Menu for Increasing Speed", ShadowToast.getTextOfLatestToast());

        // Forgets the dialogs shown so far, so the count below sees only what the second screen
        // shows.
        ShadowDialog.reset();
        Robolectric.buildActivity(DownloadActivity2.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // Accept already recorded the version, so the second screen shows no agreement.
        assertEquals(0, agreements().size());
    }

    @Test
    public void mainScreenAsksOnceAndDeclineCloses() {
        TurboDownloaderBetaActivity main = Robolectric.buildActivity(TurboDownloaderBetaActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, agreements().size());

        // The negative button declines the agreement.
        agreements().get(0).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.isFinishing());
        // Nothing is recorded on decline, so the next start will ask again.
        assertFalse(Logger2.hasSeenVersion(main, AppInfo.VERSION_KEY));
    }
}
