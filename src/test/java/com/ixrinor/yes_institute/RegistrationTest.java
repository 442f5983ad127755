/*
 * Walks a new install through registration as a user would. The launcher hands off to the
 * institute-code screen, the code is sent to the server, and the mobile number gets an OTP. A
 * verified OTP is stored in the institute_registration table of yes_im_center_db before
 * MainActivity opens. Each test checks one step's success or refusal by the screen reached, the
 * dialog or field error shown, or what the server received.
 */
package com.ixrinor.yes_institute;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ixrinor.yes_institute.service.MyFirebaseMessagingService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import standin.Host;

public class RegistrationTest extends AppTest {

    @Test
    public void newInstallStartOpensRegistration() {
        Activity main = Host.launch();
        // A launch with no registration finishes the start screen at once and starts
        // RegistrationActivity.
        assertTrue(main.isFinishing());
        assertTrue(Host.next(main) instanceof RegistrationActivity);
    }

    @Test
    public void knownInstituteCodeOpensVerificationOfThatInstitute() {
        Activity verification = verificationOf("YES01");
        assertTrue(verification instanceof UserVerificationActivity);
        Intent intent = verification.getIntent();
        // The verification screen gets the institute code, service address and database name from
        // the lookup as intent extras.
        assertEquals("YES01", intent.getStringExtra("institute_code"));
        assertEquals("http://yes01.institute.example/WebServiceForApp/ws_App.asmx", intent.getStringExtra("institute_URL"));
        assertEquals("yes01_db", intent.getStringExtra("institute_db"));
        assertTrue(((TextView) verification.findViewById(R.id.txtWelcomeText)).getText().toString().contains("YES Demo Institute"));
    }

    @Test
    public void emptyOrUnknownInstituteCodeIsRefused() {
        Activity registration = Host.next(Host.launch());
        // A single space counts as empty, so the input is trimmed before the check; an unknown
        // code shows a dialog and starts nothing.
        type(registration, R.id.txtInstituteCode, " ", R.id.register_button);
        assertEquals("This field is required!", ((EditText) registration.findViewById(R.id.txtInstituteCode)).getError());
        type(registration, R.id.txtInstituteCode, "NOPE", R.id.register_button);
        assertEquals("Institute code is not available", dialogMessage());
        assertNull(Host.next(registration));
    }

    @Test
    public void sendOtpRevealsOtpFieldAndSendsPushToken() {
        // The token is stored before the OTP request, which then sends it as FCM_id; the server
        // keeps it under code|mobile.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onNewToken("push-token-1");
        Activity verification = type(verificationOf("YES01"), R.id.txtRegMobileNo, "9876543210", R.id.btnGenerateOTP);
        assertEquals(View.VISIBLE, verification.findViewById(R.id.txtiplayout).getVisibility());
        assertEquals(View.VISIBLE, verification.findViewById(R.id.txtOTP).getVisibility());
        assertEquals(View.VISIBLE, verification.findViewById(R.id.btnStartApp).getVisibility());
        assertTrue(((TextView) verification.findViewById(R.id.txtdesOTP)).getText().toString().startsWith("A One Time Password(OTP) has been sent"));
        assertEquals("push-token-1", server.pushTokens.get("YES01|9876543210"));
    }

    @Test
    public void sendOtpErrors() {
        Activity verification = type(verificationOf("YES01"), R.id.txtRegMobileNo, "", R.id.btnGenerateOTP);
        assertEquals("This field is required!", ((EditText) verification.findViewById(R.id.txtRegMobileNo)).getError());
        // An unregistered number gives a dialog, and the start button stays GONE.
        type(verification, R.id.txtRegMobileNo, "9000000001", R.id.btnGenerateOTP);
        assertEquals("Your number is not registered, please enter registered mobile number!", dialogMessage());
        assertEquals(View.GONE, verification.findViewById(R.id.btnStartApp).getVisibility());

        // Under NOSMS the answer is the SMS configuration message instead.
        Activity noSms = type(verificationOf("NOSMS"), R.id.txtRegMobileNo, "9000000001", R.id.btnGenerateOTP);
        assertEquals("SMS configuration error, Contact to your institute!", dialogMessage());
        server.stop();
        server = null;
        ParameterClass param = new ParameterClass();
        param.ParamName = "InstituteCode";
        param.ParamValue = "YES01";
        param.ParamType = String.class;
        // With the server stopped, invokeWebSer returns null rather than throwing, and the app
        // shows that as the not-responding dialog.
        assertNull(TechWebService.invokeWebSer(new ArrayList<>(List.of(param)), "SendInstituteCode"));
        type(noSms, R.id.txtRegMobileNo, "9000000001", R.id.btnGenerateOTP);
        assertEquals("System is not responding!", dialogMessage());
    }

    @Test
    public void verifiedOtpStoresRegistrationAndOpensMain() {
        Activity main = register("9876543210");
        assertTrue(main instanceof MainActivity);
        // One row per verified registration, holding code, number, user type, user id and section.
        Cursor row = database().rawQuery("select institute_code, user_mobile, user_type, user_id, section_id from institute_registration", null);
        assertEquals(1, row.getCount());
        row.moveToFirst();
        assertEquals("YES01 9876543210 Student 101 A", row.getString(0) + " " + row.getString(1) + " " + row.getString(2) + " " + row.getString(3) + " " + row.getString(4));

        // Deleting only the rows checks that a second registration works when
        // institute_registration already exists.
        database().delete("institute_registration", null, null); // the table stays
        assertTrue(register("9123456780") instanceof MainActivity);
    }

    @Test
    public void emptyOrWrongOtpStoresNothing() {
        Activity verification = type(verificationOf("YES01"), R.id.txtRegMobileNo, "9876543210", R.id.btnGenerateOTP);
        type(verification, R.id.txtOTP, "", R.id.btnStartApp);
        assertEquals("This field is required!", ((EditText) verification.findViewById(R.id.txtOTP)).getError());
        // Picks an OTP that differs from the one texted, so the check cannot pass by chance.
        String wrong = server.texted.get("9876543210").equals("000000") ? "111111" : "000000";
        type(verification, R.id.txtOTP, wrong, R.id.btnStartApp);
        assertEquals("Your OTP is not verified, please enter correct OTP.", dialogMessage());
        // After a wrong OTP, sqlite_master holds no institute_registration entry at all.
        assertFalse(database().rawQuery("select name from sqlite_master where name = 'institute_registration'", null).moveToFirst());
    }

    static SQLiteDatabase database() {
        // Opens the app's database file by name; onCreate adds no tables, so only what the app
        // made is there.
        return new SqliteDBController(RuntimeEnvironment.getApplication(), "yes_im_center_db").getReadableDatabase();
    }
}
