/*
 * Forwards the launcher icon's start to TransferActivity and finishes at once, so this activity
 * never stays on the back stack.
 */
package com.obmedor.benchmark.full;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The launcher icon: opens TransferActivity, which checks the data pack before any run.
 */
public class MainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, TransferActivity.class));
        finish();
    }
}
