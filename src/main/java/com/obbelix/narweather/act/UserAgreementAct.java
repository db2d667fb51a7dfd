/*
 * Shows the agreement layout and closes the screen when the tag_id view is tapped; it reads no
 * extras and sets no result.
 */
package com.obbelix.narweather.act;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.obbelix.narweather.R;

/**
 * Shows the user agreement, opened from the about screen.
 */
public class UserAgreementAct extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_user_agreement);
        // finish() returns to whichever screen started this one.
        findViewById(R.id.tag_id).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
