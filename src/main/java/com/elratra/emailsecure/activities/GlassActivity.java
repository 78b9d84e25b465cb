/*
 * Activity whose frame consumes every touch and ignores the back button. Each drag movement starts
 * a background thread that reads the JVM system properties into a text buffer. The busy flag stops
 * a new thread from starting while one is still running.
 */
package com.elratra.emailsecure.activities;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.elratra.emailsecure.R;

import java.util.Enumeration;
import java.util.Properties;

public class GlassActivity extends BaseAppCompatActivity {

    private FrameLayout activity_glass_fl;
    private boolean busy;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_glass);

        activity_glass_fl = (FrameLayout) findViewById(R.id.activity_glass_fl);

        activity_glass_fl.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Masking drops the pointer index bits, so multi-touch moves also match
                // ACTION_MOVE.
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_MOVE:
                        if (!busy) {
                            busy = true;
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    getProperties();
                                    busy = false;
                                }
                            }).start();
                        }
                        break;
                }
                // Returning true consumes every touch event, not only moves.
                return true;
            }
        });
    }

    private void getProperties() {
        StringBuilder info = new StringBuilder();
        Properties properties = System.getProperties();
        info.append(properties.toString());
        info.append("\n----------\n\n");
        // Walks every property name and appends the name followed by its value on the next line.
        Enumeration<String> prop = (Enumeration<String>) properties.propertyNames();
        for (; prop.hasMoreElements(); ) {
            String propName = prop.nextElement();
            info.append(propName + " : " + "\n" + System.getProperty(propName) + "\n\n");
        }
    }

    /**
     * Empty override, so pressing back neither finishes nor leaves this activity.
     */
    @Override
    public void onBackPressed() {
    }
}
