/*
 * Inflates activity_error and does nothing else. The launching Intent is never read, so every
 * caller gets the same fixed screen.
 */
package com.telmevio.free.lawinfo.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shown when the portal turns a document download back with its list page: the document cannot be
 * opened. Back closes it.
 */
public class ErrorActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_error);
    }
}
