/*
 * Lets a user enter an institute code and checks it against a SOAP service in a background task.
 * Clicking register rejects an empty code, shows a non-cancellable progress dialog and runs
 * UserRegistration. Its doInBackground fills the institute fields from the reply and reports
 * "true" or "false". onPostExecute then opens UserVerificationActivity with those fields or shows
 * an alert, and dismisses the dialog. The fields are shared between the two stages, so they must
 * be written before onPostExecute reads them.
 */
package com.ixrinor.yes_institute;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.util.ArrayList;

import org.ksoap2.serialization.SoapObject;

public class RegistrationActivity extends AppCompatActivity {

    Button mbtnRegistartion;
    EditText mtxtInstituteCode;
    private static final String LOGCAT = null;
    ProgressDialog progress;
    String institute_name="", institute_code="", institute_URL="", institute_db="", user_mobile="";
    String institute_url_link="";
    boolean isVerified=false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration);

        mbtnRegistartion = findViewById(R.id.register_button);
        mtxtInstituteCode = findViewById(R.id.txtInstituteCode);


        mbtnRegistartion.setOnClickListener(new View.OnClickListener() {

            public void onClick(View arg0) {
                // Trimming means a code of only spaces counts as empty and gets the inline error
                // instead of a request.
                String code= mtxtInstituteCode.getText().toString().trim();
                if(TextUtils.isEmpty(code)){
                    mtxtInstituteCode.setError("This field is required!");
                }else {
                    progress = new ProgressDialog(RegistrationActivity.this);
                    progress.setTitle("Validating...");
                    // Non-cancellable, so register can't be pressed again while the task runs;
                    // onPostExecute dismisses it in both outcomes.
                    progress.setCancelable(false);
                    progress.show();
                    UserRegistration mUserRegistration=new UserRegistration();
                    mUserRegistration.execute();
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // then we will close current activity
        super.onBackPressed();

    }


    private  UserRegistration mAuthTask = null;
            //******************************************************User Registration******************************************************
    public class   UserRegistration extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            try {
                mtxtInstituteCode = findViewById(R.id.txtInstituteCode);
                final  String inst_code = mtxtInstituteCode.getText().toString().trim();

                ArrayList<ParameterClass> list = new ArrayList<ParameterClass>();
                ParameterClass object = new ParameterClass();
                object.ParamName = "InstituteCode";
                object.ParamValue = inst_code;
                object.ParamType = String.class;
                object.CAP_server_url_webservice = "http://institute-service.example/ws_instituteApp.asmx";
                list.add(object);

                // invokeWebSer returns null when its call throws, and a null reply makes the next
                // line throw, which the catch turns into isVerified false.
                SoapObject sobj = TechWebService.invokeWebSer(list, "SendInstituteCode");
                int totalRecords = sobj.getPropertyCount();
                if (totalRecords > 0) {
                    // Each record overwrites the same four fields, so with several records the
                    // last one wins, and any record at all sets the verified flag.
                    for (int i = 0; i < sobj.getPropertyCount(); i++) {
                        SoapObject result1 = (SoapObject) sobj.getProperty(i);

                        institute_name =result1.getPrimitiveProperty("institute_name").toString();
                        institute_code =result1.getPrimitiveProperty("institute_code").toString();
                        institute_URL =result1.getPrimitiveProperty("institute_URL").toString();
                        institute_db =result1.getPrimitiveProperty("institute_db").toString();

                        isVerified = true;  //returning Status
                    }
                } else {
                    isVerified =false; //returning Status
                    Log.d("Webservice O/p: ", "false");
                }
            } catch (Exception e) {
                Log.d("Exception", String.valueOf(e.getMessage()));
                isVerified = false;
            }

            // Returned as a string because the task's result type is String; onPostExecute
            // compares it with "true".
            return String.valueOf(isVerified);

        }


        @Override
        protected void onPostExecute(final String isVerified1) {

            try {
                // A code that matches one institute yields "true" and opens verification with that
                // record's name, code, URL and database. An unknown code yields an empty reply and
                // "false", which shows the not-available alert.
                if(isVerified1.equals("true")) {
                    Intent ud = new Intent(RegistrationActivity.this, UserVerificationActivity.class);
                    ud.putExtra("institute_name",institute_name);
                    ud.putExtra("institute_code",institute_code);
                    ud.putExtra("institute_URL",institute_URL);
                    ud.putExtra("institute_db",institute_db);
                    Log.d("Webservice O/p: ",institute_name+"/"+institute_code+"/"+institute_URL+"/"+institute_db);
                    ud.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    RegistrationActivity.this.startActivity(ud);

                }else{
                    Log.d("o/p :", String.valueOf(isVerified1));
                    showAlertMessage("Institute code is not available");
                }

            }catch (Exception e){
                Log.d("Exception :",String.valueOf(e.getMessage()));
                showAlertMessage (e.getMessage());
            }
            // Placed after the try/catch so the dialog closes whether navigation, the alert or an
            // exception happened.
            progress.dismiss();
        }

        @Override
        protected void onCancelled() {
            mAuthTask = null;
        }

    }

    /**
     * The message is parsed as HTML, so markup in it is rendered rather than shown literally, and
     * the OK button only closes the dialog.
     */
    public void showAlertMessage(String msg){
        AlertDialog alertDialog = new AlertDialog.Builder(RegistrationActivity.this).create();
        alertDialog.setTitle("YES-IM");
        alertDialog.setMessage(Html.fromHtml(msg));
        alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        alertDialog.show();

    }

    private void VerifyRegistrationCode() {
    }


}
