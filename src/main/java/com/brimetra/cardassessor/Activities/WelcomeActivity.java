/*
 * Landing screen offering three ways in: signing in with email, signing in through a web view, or
 * signing up. Each tap only starts the chosen activity with startActivity, without finishing this
 * one. Going back from any of those screens therefore returns here.
 */
package com.brimetra.cardassessor.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.brimetra.cardassessor.R;

public class WelcomeActivity extends BaseActivity {

    private static final String TAG="WelcomeActivity";
    public static final int OAUTH_REQUEST_CODE=101;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        initUI();
    }

    private void initUI() {

        // Email sign-in opens SignInActivity.
        LinearLayout signInWithEmailLinearLayout= findViewById(R.id.welcome_linearlayout_signin_with_email);
        signInWithEmailLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               Intent intent =new Intent(WelcomeActivity.this, SignInActivity.class);
               startActivity(intent);
            }
        });

        // The second sign-in option opens EbaySignInWebViewActivity, where that sign-in runs
        // inside a web view.
        LinearLayout signInWithEbayLinearLayout=findViewById(R.id.welcome_linearlaoyut_signin_with_ebay);
        signInWithEbayLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent =new Intent(WelcomeActivity.this, EbaySignInWebViewActivity.class);
                startActivity(intent);

            }
        });

        // New users go to SignupActivity, which is started the same way as the sign-in screens.
        Button signupButton =findViewById(R.id.welcome_button_signup);
        signupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent =new Intent(WelcomeActivity.this, SignupActivity.class);
                startActivity(intent);
            }
        });
    }
}
