/*
 * Verifies a user's mobile number by one-time password against an institute's SOAP web service,
 * then records the institute registration in a local SQLite table and opens the main screen. The
 * institute details arrive as intent extras in onCreate. The generate button stores the typed
 * number in a field and runs the UserVerification task, which calls SendMobileVerificationCode and
 * copies the returned status, OTP and user identifiers into activity fields. onPostExecute shows
 * the OTP input only when the reply reports an existing number and a successful SMS. The start
 * button compares the typed code with the stored OTP, inserts a registration row built from those
 * shared fields and opens MainActivity in a fresh task, so it depends on the task having finished
 * first.
 */
package com.ixrinor.yes_institute;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.ksoap2.serialization.SoapObject;

public class UserVerificationActivity extends AppCompatActivity {

    TextView mtxtWelocmeText, mtxtdesOTP, mtxtOTP;
    EditText mtxtRegMobileNo;
    Button mbtnGenerateOTP, mbtnStartApp;

    /**
     * Only the name, code, URL and db values are filled, from the intent extras;
     * institute_url_link2 is built later in the OTP confirmation handler from institute_URL, code
     * and mobile.
     */
    String institute_name = "", institute_code = "", institute_URL = "", institute_db = "", institute_pass = "", institute_url_link1 = "", institute_url_link2 = "";
    /**
     * user_mobile is set by the generate button, and the other values by the background task from
     * the service reply; the OTP confirmation handler reads them all when it builds the
     * registration row.
     */
    String user_mobile = "", reg_mob_ret_val = "", sms_ret_val = "", otp_txt = "", user_type = "", user_id = "", session_id = "", level_course_id = "", class_year_id = "", section_id = "";
    /**
     * Holds the return value of InsertUpdateDeleteRecord; the code treats 1 as success and any
     * other value stops the registration chain.
     */
    int result;
    /**
     * Shown when the generate button starts the task and dismissed at the end of onPostExecute.
     */
    ProgressDialog progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_verification);

        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The four keys are read without defaults, so a missing key leaves its field null;
        // institute_URL must be present because it is split when the registration row is built.
        Bundle b = getIntent().getExtras();
        institute_name = b.getString("institute_name");
        institute_code = b.getString("institute_code");
        institute_URL = b.getString("institute_URL");
        institute_db = b.getString("institute_db");

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserVerificationActivity.super.onBackPressed();
            }
        });

        mtxtWelocmeText = findViewById(R.id.txtWelcomeText);
        // Html.fromHtml renders the heading with Welcome, To and the institute name on separate
        // lines; the name is placed in the markup exactly as received.
        mtxtWelocmeText.setText(Html.fromHtml("<h4>Welcome<br>To<br>" + institute_name + "</h4>"));

        mtxtRegMobileNo = findViewById(R.id.txtRegMobileNo);
        mtxtOTP = findViewById(R.id.txtOTP);

        mbtnStartApp = findViewById(R.id.btnStartApp);

        mtxtdesOTP = findViewById(R.id.txtdesOTP);

        progress = new ProgressDialog(UserVerificationActivity.this);

        mbtnGenerateOTP = findViewById(R.id.btnGenerateOTP);
        mbtnGenerateOTP.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Trimming makes input of spaces only count as empty, so it triggers the
                    // required-field error instead of a request.
                    user_mobile = mtxtRegMobileNo.getText().toString().trim();
                    if (TextUtils.isEmpty(user_mobile)) {
                        mtxtRegMobileNo.setError("This field is required!");
                    } else {
                        // The dialog is made non-cancelable so it stays up until onPostExecute
                        // dismisses it, which keeps the button from being pressed again
                        // mid-request.
                        progress.setTitle("Validating...");
                        progress.setCancelable(false);
                        progress.show();
                        // The number is passed as a parameter, but doInBackground reads the
                        // user_mobile field set just above rather than params.
                        new UserVerification().execute(user_mobile);
                    }
                } catch (Exception c) {
                }
            }
        });

        mbtnStartApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The entry is not trimmed, so it must match the stored OTP character for
                // character; because empty input is rejected first, nothing can match before a
                // reply has set otp_txt.
                String otpEnter = mtxtOTP.getText().toString();
                if (TextUtils.isEmpty(otpEnter)) {
                    mtxtOTP.setError("This field is required!");
                } else {
                    if (otpEnter.equals(otp_txt)) {
                        AlertDialog alertDialog = new AlertDialog.Builder(UserVerificationActivity.this).create();
                        alertDialog.setTitle("YES-IM");
                        alertDialog.setMessage(Html.fromHtml("OTP verified successfully!"));
                        alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // The table setup, insert and navigation all run only after the
                                // user presses OK on the success dialog.
                                SqliteDBController cDBController = new SqliteDBController(UserVerificationActivity.this, "yes_im_center_db");
                                SQLiteDatabase Ysqldb = cDBController.getWritableDatabase();
                                ParameterClass pClass = new ParameterClass();
                                // CREATE TABLE IF NOT EXISTS lets this run on every verification
                                // without failing when the table is already there.
                                result = pClass.InsertUpdateDeleteRecord("CREATE TABLE IF NOT EXISTS `institute_registration` (\n" +
                                        "\t`id`\tINTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,\n" +
                                        "\t`institute_name`\tTEXT,\n" +
                                        "\t`institute_code`\tTEXT,\n" +
                                        "\t`institute_URL`\tTEXT,\n" +
                                        "\t`institute_db`\tTEXT,\n" +
                                        "\t`reg_date`\tTEXT,\n" +
                                        "\t`user_mobile`\tTEXT,\n" +
                                        "\t`user_type`\tTEXT,\n" +
                                        "\t`user_id`\tTEXT,\n" +
                                        "\t`session_id`\tTEXT,\n" +
                                        "\t`level_course_id`\tTEXT,\n" +
                                        "\t`class_year_id`\tTEXT,\n" +
                                        "\t`section_id`\tTEXT\n" +
                                        ");", Ysqldb);
                                Log.d("Create : ", "CREATE TABLE IF NOT EXISTS `institute_registration` (\n" +
                                        "\t`id`\tINTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,\n" +
                                        "\t`institute_name`\tTEXT,\n" +
                                        "\t`institute_code`\tTEXT,\n" +
                                        "\t`institute_URL`\tTEXT,\n" +
                                        "\t`institute_db`\tTEXT,\n" +
                                        "\t`reg_date`\tTEXT,\n" +
                                        "\t`user_mobile`\tTEXT,\n" +
                                        "\t`user_type`\tTEXT,\n" +
                                        "\t`user_id`\tTEXT,\n" +
                                        "\t`session_id`\tTEXT,\n" +
                                        "\t`level_course_id`\tTEXT,\n" +
                                        "\t`class_year_id`\tTEXT,\n" +
                                        "\t`section_id`\tTEXT\n" +
                                        ");");

                                // When table creation does not return 1, no row is inserted and
                                // the screen stays open, but the database is still closed below.
                                if (result == 1) {
                                    Date today = new Date();
                                    // The stored timestamp uses two-digit day and month,
                                    // four-digit year and 24-hour time, separated as dd-MM-yyyy
                                    // HH:mm:ss.
                                    SimpleDateFormat format1 = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
                                    String reg_date = format1.format(today);

                                    // Element 0 is the text before the first occurrence of
                                    // WebServiceForApp, or the whole URL when it does not occur;
                                    // for a URL base + WebServiceForApp + rest, code C1 and mobile
                                    // 123, the link becomes base +
                                    // USER-exams/spleshScreen.html?C1?123.
                                    String[] get_url_array = institute_URL.split("WebServiceForApp");
                                    institute_url_link2 = get_url_array[0] + "USER-exams/spleshScreen.html?" + institute_code + "?" + user_mobile;

                                    // The institute_URL column receives the built link, not the
                                    // service URL. Each value goes through sqlValue so embedded
                                    // quotes are doubled; a null value concatenates as the text
                                    // null inside the quotes.
                                    String query_insr_institute = " insert into institute_registration(institute_name,institute_code,institute_URL,institute_db,reg_date,user_mobile,user_type,user_id,session_id,level_course_id,class_year_id,section_id )  values('" + sqlValue(institute_name) + "','" + sqlValue(institute_code) + "','" + sqlValue(institute_url_link2) + "','" + sqlValue(institute_db) + "','" + sqlValue(reg_date) + "','" + sqlValue(user_mobile) + "','" + sqlValue(user_type) + "',  '" + sqlValue(user_id) + "','" + sqlValue(session_id) + "','" + sqlValue(level_course_id) + "','" + sqlValue(class_year_id) + "','" + sqlValue(section_id) + "' )";
                                    result = pClass.InsertUpdateDeleteRecord(query_insr_institute, Ysqldb);
                                    Log.d("Insert : ", query_insr_institute);

                                    // Only a successful insert opens MainActivity. The combined
                                    // flags start it in a new task with earlier activities
                                    // cleared, so Back does not return to this screen.
                                    if (result == 1) {
                                        Intent intent = new Intent(UserVerificationActivity.this, MainActivity.class);
                                        intent.putExtra("institute_url", institute_url_link2);
                                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK |
                                                Intent.FLAG_ACTIVITY_NEW_TASK);
                                        startActivity(intent);
                                        finish();
                                    }
                                }
                                // Runs after startActivity in the success path, and also when
                                // either statement fails.
                                cDBController.close();
                            }
                        });
                        alertDialog.show();
                    } else {
                        // A wrong code only shows this dialog; otp_txt is kept, so the user can
                        // retry without requesting a new code.
                        AlertDialog alertDialog = new AlertDialog.Builder(UserVerificationActivity.this).create();
                        alertDialog.setTitle("YES-IM");
                        alertDialog.setMessage(Html.fromHtml("Your OTP is not verified, please enter correct <b>OTP</b>."));
                        alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                        alertDialog.show();
                    }
                }
            }
        });
    }

    // Escapes single quotes so a value can sit inside a quoted SQL literal
    private static String sqlValue(String value) {
        // Null passes through unchanged; O'Brien becomes O''Brien, which SQLite reads back as a
        // single quote inside a quoted literal.
        return value == null ? null : value.replace("'", "''");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Inner class so it can read and write the activity fields directly; it returns the reply as
     * status, SMS result and OTP joined by underscores.
     */
    public class UserVerification extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            String reply = "";

            // The FCM registration id is read from the ah_firebase preferences under regId and is
            // null when nothing was stored; it is sent as the third parameter either way.
            final SharedPreferences pref = getApplicationContext().getSharedPreferences("ah_firebase", Context.MODE_PRIVATE);
            String firebase_reg_id = pref.getString("regId", null);
            Log.e("FCM_id ", "Firebase reg id: " + firebase_reg_id);

            // Parameters are sent in list order: mobile number, institute code, then FCM id; only
            // the first two carry the service URL.
            ArrayList<ParameterClass> webService_param_list2 = new ArrayList<ParameterClass>();
            ParameterClass pm = new ParameterClass();
            pm.ParamName = "reg_mobile_no";
            pm.ParamValue = user_mobile;
            pm.ParamType = String.class;
            pm.CAP_server_url_webservice = institute_URL;
            webService_param_list2.add(pm);

            ParameterClass pm1 = new ParameterClass();
            pm1.ParamName = "institute_code";
            pm1.ParamValue = institute_code;
            pm1.ParamType = String.class;
            pm1.CAP_server_url_webservice = institute_URL;
            webService_param_list2.add(pm1);

            ParameterClass pmm2 = new ParameterClass();
            pmm2.ParamName = "FCM_id";
            pmm2.ParamValue = firebase_reg_id;
            pmm2.ParamType = String.class;
            webService_param_list2.add(pmm2);

            try {
                // A null response leaves reply empty, which onPostExecute reports as the system
                // not responding.
                SoapObject chk_response = TechWebService.invokeWebSer(webService_param_list2, "SendMobileVerificationCode");
                if (chk_response != null) {
                    // Each record overwrites the same fields, so when the reply holds several
                    // records the values of the last one are used.
                    for (int i = 0; i < chk_response.getPropertyCount(); i++) {
                        SoapObject chk_rec = (SoapObject) chk_response.getProperty(i);
                        reg_mob_ret_val = chk_rec.getPrimitiveProperty("return_value1").toString();
                        sms_ret_val = chk_rec.getPrimitiveProperty("return_value2").toString();
                        otp_txt = chk_rec.getPrimitiveProperty("return_value3").toString();

                        user_type = chk_rec.getPrimitiveProperty("return_value4").toString();
                        user_id = chk_rec.getPrimitiveProperty("return_value5").toString();
                        session_id = chk_rec.getPrimitiveProperty("return_value6").toString();
                        level_course_id = chk_rec.getPrimitiveProperty("return_value7").toString();
                        class_year_id = chk_rec.getPrimitiveProperty("return_value8").toString();
                        section_id = chk_rec.getPrimitiveProperty("return_value9").toString();

                        Log.d("O/p: ", reg_mob_ret_val + "/" + sms_ret_val);
                    }
                    // For status Exist, SMS result success and OTP 4821, reply is
                    // Exist_success_4821.
                    reply = reg_mob_ret_val + "_" + sms_ret_val + "_" + otp_txt;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                Log.d("webservice ex: ", String.valueOf(ex.getMessage()));
            }
            return reply;
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                // A limit of -1 keeps trailing empty parts; an empty reply splits into one empty
                // element, which matches neither status and leads to the not-responding dialog.
                String[] response_arry = result.split("_", -1);
                // The status is compared after trimming, so surrounding whitespace from the
                // service does not affect the match.
                if (response_arry[0].trim().equals("Not Exist")) {
                    AlertDialog alertDialog = new AlertDialog.Builder(UserVerificationActivity.this).create();
                    alertDialog.setTitle("YES-IM");
                    alertDialog.setMessage(Html.fromHtml("Your number is not registered, please enter registered mobile number!"));
                    alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    alertDialog.show();
                } else {
                    if (response_arry[0].trim().equals("Exist")) {
                        // The SMS result is compared untrimmed, and any value other than success
                        // is reported as an SMS configuration error.
                        if (response_arry[1].equals("success")) {
                            // Reveals the OTP input layout, field and start button, then moves
                            // focus to the OTP field.
                            TextInputLayout tipLayout = findViewById(R.id.txtiplayout);
                            tipLayout.setVisibility(View.VISIBLE);
                            mtxtOTP.setVisibility(View.VISIBLE);
                            mbtnStartApp.setVisibility(View.VISIBLE);
                            mtxtOTP.requestFocus();
                            mtxtdesOTP.setText("A One Time Password(OTP) has been sent to your registered mobile number.\nPlease enter the OTP below to verify your mobile number");
                        } else {
                            AlertDialog alertDialog = new AlertDialog.Builder(UserVerificationActivity.this).create();
                            alertDialog.setTitle("YES-IM");
                            alertDialog.setMessage(Html.fromHtml("SMS configuration error, Contact to your institute!"));
                            alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                            alertDialog.show();
                        }
                    } else {
                        AlertDialog alertDialog = new AlertDialog.Builder(UserVerificationActivity.this).create();
                        alertDialog.setTitle("YES-IM");
                        alertDialog.setMessage(Html.fromHtml("System is not responding!"));
                        alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                        alertDialog.show();
                    }
                }
            } catch (Exception ex) {
            }
            // Placed after the try block so the progress dialog is dismissed even when building a
            // dialog throws, since the catch swallows the exception.
            progress.dismiss();
        }
    }

    private void VerifyUserMobileNo() {
    }
}
