/*
 * Stand-in activity for FirebaseUI's phone sign-in: one phone-number field (android.R.id.text1).
 * OK (android.R.id.button1) signs the stand-in FirebaseAuth in as that number, in E.164 as the real
 * sign-in answers, and finishes with RESULT_OK and an IdpResponse carrying it; Cancel
 * (android.R.id.button2) and Back finish with RESULT_CANCELED and none. Views are built in code,
 * with no app resources.
 */
package com.firebase.ui.auth;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.firebase.auth.FirebaseAuth;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.Locale;

public class PhoneSignInActivity extends Activity {
    private EditText mPhoneNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Sign in with phone");
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);

        mPhoneNumber = new EditText(this);
        mPhoneNumber.setId(android.R.id.text1);
        mPhoneNumber.setHint("Phone number");
        mPhoneNumber.setSingleLine(true);
        mPhoneNumber.setInputType(InputType.TYPE_CLASS_PHONE);
        layout.addView(mPhoneNumber);

        LinearLayout buttons = new LinearLayout(this);
        Button cancel = new Button(this);
        cancel.setId(android.R.id.button2);
        cancel.setText(android.R.string.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        buttons.addView(cancel);
        Button ok = new Button(this);
        ok.setId(android.R.id.button1);
        ok.setText(android.R.string.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirm();
            }
        });
        buttons.addView(ok);
        layout.addView(buttons);
        setContentView(layout);
    }

    /**
     * The number is formatted in E.164, one without + in the device's country; a number without
     * digits, or one that can't be parsed, is refused with an error on the field.
     */
    private void confirm() {
        String phoneNumber = mPhoneNumber.getText().toString().trim();
        if (!phoneNumber.matches(".*[0-9].*")) {
            mPhoneNumber.setError("Enter a phone number");
            return;
        }
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        try {
            phoneNumber = phoneUtil.format(phoneUtil.parse(phoneNumber, Locale.getDefault().getCountry()),
                    PhoneNumberUtil.PhoneNumberFormat.E164);
        } catch (NumberParseException e) {
            mPhoneNumber.setError("Enter a phone number");
            return;
        }
        // Signs in without sending or checking a code, unlike FirebaseUI's phone sign-in, which
        // verifies the number by SMS.
        FirebaseAuth.getInstance().signInWithPhoneNumber(phoneNumber);
        setResult(RESULT_OK, IdpResponse.toIntent(phoneNumber));
        finish();
    }
}
