/*
 * Shown when no network is connected. Its retry button checks connectivity and, once connected,
 * relaunches MainActivity in a new task and closes itself; otherwise it shows a short toast and
 * stays open.
 */
package com.ixrinor.yes_institute;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

public class NoInternetActivity extends AppCompatActivity {
    private Button btnRefresh;
    CheckInternetConnection ObjIntState;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_no_internet);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The checker is built once with this activity as context and reused on every button
        // press.
        ObjIntState = new CheckInternetConnection(this);
        btnRefresh = findViewById(R.id.btnRetry);
        btnRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // MainActivity runs its own connectivity and registration checks in onCreate, so
                // reopening it restarts the whole startup path.
                if (ObjIntState.isConnectingToInternet()) {
                    finish();
                    Intent i = new Intent(NoInternetActivity.this, MainActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(i);
                    finish();
                } else {
                    Toast.makeText(NoInternetActivity.this, "No Internet Connection", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
