package com.ixrinor.yes_institute;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.file.Paths;

import standin.Host;
import standin.StandInServer;

// Each test starts from a new install, with the stand-in servers up, and drives the app as a user would.
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    StandInServer server;

    @Before
    public void bootWithStandIns() throws Exception {
        server = new StandInServer(Paths.get("stubs/data/standin.txt"));
        server.start();
        Host.boot();
    }

    @After
    public void stopStandIns() {
        if (server != null) {
            server.stop();
        }
    }

    static Activity type(Activity activity, int field, String text, int button) {
        ((EditText) activity.findViewById(field)).setText(text);
        activity.findViewById(button).performClick();
        Host.settle();
        return activity;
    }

    static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() ? shadowOf(dialog).getMessage().toString() : null;
    }

    /** The verification screen of an institute, reached from a new install's start. */
    static Activity verificationOf(String instituteCode) {
        Activity registration = Host.next(Host.launch());
        return Host.next(type(registration, R.id.txtInstituteCode, instituteCode, R.id.register_button));
    }

    /** Registers a user of YES01 through the app and returns the MainActivity that it opens. */
    Activity register(String mobile) {
        Activity verification = type(verificationOf("YES01"), R.id.txtRegMobileNo, mobile, R.id.btnGenerateOTP);
        type(verification, R.id.txtOTP, server.texted.get(mobile), R.id.btnStartApp);
        assertEquals("OTP verified successfully!", dialogMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle();
        return Host.next(verification);
    }
}
