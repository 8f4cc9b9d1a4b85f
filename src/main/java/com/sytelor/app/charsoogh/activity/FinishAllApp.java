/*
 * Shows a short toast on launch, then finishAffinity closes this activity and every activity below
 * it in the same task.
 */
package com.sytelor.app.charsoogh.activity;

import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

public class FinishAllApp extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        Toast.makeText(this,"لایسنس اپلیکیشن شما درج نشده است", Toast.LENGTH_SHORT).show();
        finishAffinity();

    }
}
