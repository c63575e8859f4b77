/*
 * Hosts the web page screen and hands view setup, back-key handling and teardown to a
 * MainController.
 */
package com.dranetor.zhongshenyun;

import android.os.Bundle;
import android.view.KeyEvent;

import androidx.appcompat.app.AppCompatActivity;

public class MainActivity extends AppCompatActivity {
    private MainController mainController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Must come after setContentView, because the controller looks up its views in this layout
        // while it is being built.
        mainController = new MainController(this, this);
    }

    @Override
    protected void onDestroy() {
        mainController.onDestroy();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Keys the controller leaves unconsumed get the default handling.
        boolean handled = mainController.onKeyDown(keyCode, event);
        if (!handled) {
            return super.onKeyDown(keyCode, event);
        }
        return handled;

    }
}
