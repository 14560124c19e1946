/*
 * Confirmation screen shown after a payment; its home button and the system back action both lead
 * to the home screen through CommonUtils.openHomeActivity instead of returning to the previous
 * screen.
 */
package com.brimetra.cardassessor.Activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.brimetra.cardassessor.R;
import com.brimetra.cardassessor.Utils.CommonUtils;

public class PaymentSuccessActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_success);

        Button button = findViewById(R.id.payment_success_button_home);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PaymentSuccessActivity.this.onBackPressed();
            }
        });
    }

    /**
     * Without a call to super, the default back handling does not run; openHomeActivity alone
     * decides where the user goes.
     */
    @Override
    public void onBackPressed() {
        CommonUtils.openHomeActivity(this);
    }
}
