/*
 * Verifies a phone number. On creation it generates a random six-digit code and asks the server
 * over HTTPS to send it to the number taken from the launching intent, then compares that code
 * with what the user types. A match with either that code or the month-based value from
 * getPromotionalCode stores the number and country code in shared preferences, starts MainService
 * and opens SimpleListViewActivity. A mismatch only shows a toast. The send runs on an AsyncTask,
 * and nothing reads its result.
 */
package com.solrenex.solrenex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.Calendar;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class ConfirmationActivity extends Activity {
    private static final String TAG = "ConfirmationActivity";
    private SharedPreferences sharedPref;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirmation);

        Button btnConfirm = (Button) findViewById(R.id.btnConfirm);
        sharedPref = getSharedPreferences(Constants.PREF_FILE_KEY, Context.MODE_PRIVATE);

        SecureRandom random = new SecureRandom();
        // nextInt(888889) yields 0 to 888888, so the code ranges from 111111 to 999999 and always
        // has six digits.
        final int code_generated = (111111 + random.nextInt(888889));

        final String phone = getIntent().getStringExtra("phone");
        final String countrycode = getIntent().getStringExtra("countrycode");

        SendSMSTask smsTask = new SendSMSTask();
        // Every onCreate generates and sends a new code. A re-created activity therefore expects
        // the newest code, not the earlier one.
        smsTask.execute(countrycode + phone, String.valueOf(code_generated));

        btnConfirm.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                EditText etCode = (EditText) findViewById(R.id.etCode);
                String code_entered = etCode.getText().toString();
                // The comparison is exact string equality, so a code typed with extra spaces or
                // leading characters does not match.
                if (String.valueOf(code_generated).equals(code_entered) || getPromotionalCode().equals(code_entered)) {

                    SharedPreferences.Editor editor = sharedPref.edit();
                    String verifiedNum = countrycode + phone;
                    editor.putString(Constants.PREF_VERIFIED_NUM, verifiedNum);
                    editor.putString(Constants.PREF_COUNTRYCODE, countrycode);
                    // commit writes synchronously, so both values are stored before MainService is
                    // started on the next line.
                    editor.commit();
                    startService(new Intent(ConfirmationActivity.this, MainService.class));
                    Intent myIntent = new Intent(ConfirmationActivity.this, SimpleListViewActivity.class);
                    // Tells SimpleListViewActivity that it was opened straight after verification.
                    myIntent.putExtra("setup_solrenex_user", true);
                    startActivity(myIntent);
                    // Sets RESULT_OK with the same intent, for a caller that started this activity
                    // for a result.
                    ConfirmationActivity.this.setResult(RESULT_OK, myIntent);
                    ConfirmationActivity.this.finish();
                } else {
                    Toast.makeText(ConfirmationActivity.this, ConfirmationActivity.this.getString(R.string.incorrect_code), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Computes year times 103177, integer-divides by the month (1 to 12), then takes the remainder
     * modulo 10,000,000. The value is the same on every device for the whole month. For any
     * four-digit year the product stays within int range: 9999 * 103177 = 1,031,666,823.
     */
    public String getPromotionalCode() {
        Calendar calendar = Calendar.getInstance();
        int thisYear = calendar.get(Calendar.YEAR);
        int thisMonth = calendar.get(Calendar.MONTH) + 1;
        int primeNumber = 103177;
        Integer promotionalCode = thisYear * primeNumber / thisMonth % 10000000;
        return promotionalCode.toString();
    }

    public class SendSMSTask extends AsyncTask<String, Integer, String> {

        /**
         * Expects params[0] to be the full number and params[1] to be the code. Both are placed in
         * the query string as given.
         */
        protected String doInBackground(String... params) {
            String number = params[0];
            String code = params[1];

            // Ask the server to send the verification code by SMS, over TLS
            String url = "https://" + Constants.HOST + "/twilio/sendsms.php?number=" + number + "&code=" + code;
            HttpClient httpclient = new DefaultHttpClient();
            HttpResponse response;
            String responseString = null;
            try {
                response = httpclient.execute(new HttpGet(url));
                StatusLine statusLine = response.getStatusLine();
                // Only HTTP 200 yields a body. Every other status, and every network error, ends
                // with null.
                if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    response.getEntity().writeTo(out);
                    out.close();
                    responseString = out.toString();
                } else {
                    //Closes the connection.
                    response.getEntity().getContent().close();
                    // The thrown IOException is caught just below, so a non-200 reply leaves
                    // responseString null instead of failing the task.
                    throw new IOException(statusLine.getReasonPhrase());
                }
            } catch (ClientProtocolException e) {
            } catch (IOException e) {
            }
            return responseString;
        }

        /**
         * Does nothing, so the server's reply never reaches the UI.
         */
        protected void onPostExecute(String result) {
        }
    }


}
