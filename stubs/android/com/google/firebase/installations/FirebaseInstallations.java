/*
 * Stand-in for Firebase Installations (com.google.firebase.installations.FirebaseInstallations):
 * Google's servers can't be reached here. The installation id is made once and kept on the device;
 * the answer is a real play-services Task, already complete.
 */
package com.google.firebase.installations;

import android.app.ActivityThread;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseInstallations {
    private static final FirebaseInstallations INSTANCE = new FirebaseInstallations();

    public static FirebaseInstallations getInstance() {
        return INSTANCE;
    }

    public synchronized Task<String> getId() {
        SharedPreferences store = ActivityThread.currentApplication()
                .getSharedPreferences("firebase_stand_in", Context.MODE_PRIVATE);
        String id = store.getString("fid", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            store.edit().putString("fid", id).apply();
        }
        return Tasks.forResult(id);
    }
}
