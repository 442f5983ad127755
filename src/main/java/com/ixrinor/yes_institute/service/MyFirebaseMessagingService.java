package com.ixrinor.yes_institute.service;

import com.google.firebase.messaging.FirebaseMessagingService;

// Keeps the push token where UserVerificationActivity reads it to send as FCM_id
public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onNewToken(String token) {
        getSharedPreferences("ah_firebase", MODE_PRIVATE).edit().putString("regId", token).apply();
    }
}
