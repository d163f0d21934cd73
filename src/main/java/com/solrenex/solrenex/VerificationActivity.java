/*
 * Collects a phone number and a country code, then either hands both to ConfirmationActivity or,
 * when PHONE_VERIFICATION is off, stores them as the verified number, starts MainService and opens
 * the chat list. The country code text view is filled by the spinner's listener and read by the
 * button's listener at click time, so the button submits whatever country was last selected. A
 * successful result from ConfirmationActivity closes this screen.
 */
package com.solrenex.solrenex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

public class VerificationActivity extends Activity {

    /**
     * Opened with PREF_FILE_KEY, the same file the other screens read, so values written here
     * become visible to them.
     */
    private SharedPreferences sharedPref;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verification);
        sharedPref = this.getSharedPreferences(
                Constants.PREF_FILE_KEY, Context.MODE_PRIVATE);

        Button btnVerify = (Button) findViewById(R.id.btnVerify);

        // if not asking user to text phone, then change button and "sms" text
        if (!Constants.PHONE_VERIFICATION) {
            TextView smsTextView = (TextView) findViewById(R.id.sms_verification_text);
            smsTextView.setText(this.getResources().getString(
                    R.string.phone_submission));
            btnVerify.setText("Confirm");
        }

        btnVerify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                TextView cc = (TextView) findViewById(R.id.tvCountryCode);
                String countrycode = cc.getText().toString();
                EditText etPhoneNumber = (EditText) findViewById(R.id.etPhoneNumber);
                String phone = etPhoneNumber.getText().toString();
                // Only the length is compared with PHONE_NUMBER_LENGTH, not the characters; any
                // other length shows the toast and keeps the user on this screen.
                if (phone.length() == Constants.PHONE_NUMBER_LENGTH) {
                    // PHONE_VERIFICATION confirms the number in ConfirmationActivity
                    if (Constants.PHONE_VERIFICATION) {
                        Intent i = new Intent(VerificationActivity.this,
                                ConfirmationActivity.class);
                        i.putExtra("phone", phone);
                        i.putExtra("countrycode", countrycode);
                        // The request code is not checked on return; onActivityResult looks only
                        // at the result code.
                        startActivityForResult(i, 1);
                        // otherwise submit directly to app
                    } else {
                        // write the phone number to the SP without confirming it
                        SharedPreferences.Editor editor = sharedPref.edit();
                        // The code and the number are joined with no separator, so a code of "44"
                        // and a number of "7000000000" give "447000000000".
                        String verifiedNum = countrycode + phone;
                        editor.putString(Constants.PREF_VERIFIED_NUM, verifiedNum);
                        editor.putString(Constants.PREF_COUNTRYCODE, countrycode);
                        // commit writes synchronously, so both values are stored before
                        // MainService starts and before the chat list reads them.
                        editor.commit();
                        Intent service = new Intent(VerificationActivity.this,
                                MainService.class);
                        startService(service);
                        Intent i = new Intent(VerificationActivity.this,
                                SimpleListViewActivity.class);
                        // Tells the chat list to add the SolreNex user once it binds to the
                        // service.
                        i.putExtra("setup_solrenex_user", true);
                        startActivity(i);
                        // Finishing here keeps the Back button from returning to the number entry
                        // screen.
                        finish();
                    }

                } else {
                    Toast.makeText(VerificationActivity.this,
                            "Phone number must be 10 digits.", Toast.LENGTH_SHORT)
                            .show();
                }
            }
        });

        Spinner spinner = (Spinner) findViewById(R.id.spinner_countries);
        // Create an ArrayAdapter using the string array and a default spinner
        // layout
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                this, R.array.country_array,
                android.R.layout.simple_spinner_item);
        // Specify the layout to use when the list of choices appears
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // set item selected listener to update country code
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                    int pos, long id) {

                String country = parent.getSelectedItem().toString();
                TextView countrycode = (TextView) findViewById(R.id.tvCountryCode);
                // Each entry of the country array must contain a "+"; the regex escape makes split
                // treat it literally, and the text after the first "+" becomes the code, so
                // "Canada +1" gives "1".
                countrycode.setText(country.split("\\+")[1]);

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Apply the adapter to the spinner
        spinner.setAdapter(adapter);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other result, such as a cancel, leaves this screen open so the user can try again.
        if (resultCode == RESULT_OK) {
            finish();
        }
    }
}
