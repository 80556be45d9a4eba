/*
 * Lets the user choose the unlock PIN with an on-screen keypad instead of the system keyboard. The
 * digit and clear buttons act on whichever of the two fields has focus, and the touch listeners
 * plus hideSoftInput keep the keyboard from appearing. Pressing OK checks that both entries have
 * at least four characters and match. It then stores a hash of the PIN in AppPreferences and
 * closes the screen, going on to MainActivity only when the screen was opened with ACTION_MAIN.
 * Back leaves for the home screen.
 */
package com.talvelor.appslocker.activities.settings;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.talvelor.appslocker.R;
import com.talvelor.appslocker.activities.MainActivity;
import app.lock.ui.LockBaseActivity;
import app.password.PasswordUtils;
import com.talvelor.appslocker.model.AppPreferences;

import java.lang.reflect.Method;

public class SetFirstPasswordActivity extends LockBaseActivity implements View.OnClickListener {
    /**
     * Entry field and confirmation field, looked up in onCreate; both must be set before any
     * keypad click arrives.
     */
    private TextView firstPassword;
    private TextView secondPassword;

    // Keeps the system keyboard hidden; older platforms only expose the setter through reflection.
    private void hideSoftInput(TextView textView) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            textView.setShowSoftInputOnFocus(false);
            return;
        }
        try {
            Method method = EditText.class.getMethod("setShowSoftInputOnFocus", Boolean.TYPE);
            method.setAccessible(true);
            method.invoke(textView, false);
        } catch (Exception e) {
        }
    }

    /**
     * Appends the keypad digit to the focused field by rebuilding its text, so "12" plus a press
     * of 3 gives "123"; if neither field has focus the digit is dropped.
     */
    private void appendDigit(String digit) {
        if (firstPassword.isFocused()) {
            firstPassword.setText(firstPassword.getText().toString() + digit);
        } else if (secondPassword.isFocused()) {
            secondPassword.setText(secondPassword.getText().toString() + digit);
        }
    }

    /**
     * Empties only the focused field, so the other entry survives a clear.
     */
    private void clearFocusedField() {
        if (firstPassword.isFocused()) {
            firstPassword.setText("");
        } else if (secondPassword.isFocused()) {
            secondPassword.setText("");
        }
    }

    /**
     * Sends the user to the launcher with an ACTION_MAIN/CATEGORY_HOME intent and finishes,
     * instead of returning to the previous activity.
     */
    @Override
    public void onBackPressed() {
        Intent startMain = new Intent();
        startMain.setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(startMain);
        finish();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ok:
                // The three flags are combined only at the end, so every field's error state is
                // refreshed on each press rather than stopping at the first failure.
                boolean valid = true;
                boolean firstValid = true;
                boolean secondValid = true;
                if (firstPassword.getText().toString().length() < 4) {
                    firstValid = false;
                    firstPassword.setError(getText(R.string.enter_valid_pass));
                } else {
                    firstPassword.setError(null);
                }
                if (secondPassword.getText().toString().length() < 4) {
                    secondValid = false;
                    secondPassword.setError(getText(R.string.enter_valid_pass));
                } else {
                    secondPassword.setError(null);
                }
                // The match test runs after the length test, so its message replaces a length
                // error on the second field: "1234" and "12" shows pass_not_identical, while
                // "1234" and "1235" pass both length checks and fail only here.
                if (secondPassword.getText().toString().equalsIgnoreCase(firstPassword.getText().toString())) {
                    secondPassword.setError(null);
                } else {
                    valid = false;
                    secondPassword.setError(getText(R.string.pass_not_identical));
                }
                if (valid && firstValid && secondValid) {
                    finish();
                    // Only the value returned by PasswordUtils.hash is stored, under the password
                    // key; the first field is used because it equals the second at this point.
                    AppPreferences.getInstance(this).putString("com.talvelor.appslocker.password", PasswordUtils.hash(firstPassword.getText().toString()));
                    overridePendingTransition(0, 0);
                    // When opened as an entry point with ACTION_MAIN the flow continues into
                    // MainActivity; from any other caller the screen just closes and control
                    // returns to that caller.
                    if (getIntent().getAction() != null && getIntent().getAction().equalsIgnoreCase(Intent.ACTION_MAIN)) {
                        finish();
                        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                        intent.setAction(Intent.ACTION_MAIN);
                        startActivity(intent);
                        return;
                    }
                    return;
                }
                return;
            case R.id.but1:
                appendDigit("1");
                return;
            case R.id.but2:
                appendDigit("2");
                return;
            case R.id.but3:
                appendDigit("3");
                return;
            case R.id.but4:
                appendDigit("4");
                return;
            case R.id.but5:
                appendDigit("5");
                return;
            case R.id.but6:
                appendDigit("6");
                return;
            case R.id.but7:
                appendDigit("7");
                return;
            case R.id.but8:
                appendDigit("8");
                return;
            case R.id.but9:
                appendDigit("9");
                return;
            case R.id.zero:
                appendDigit("0");
                return;
            case R.id.clear:
                clearFocusedField();
                return;
            default:
                return;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_first_password_keypad);
        firstPassword = findViewById(R.id.passowrd1);
        secondPassword = findViewById(R.id.passowrd);
        // Let the field take the touch (cursor, focus) without popping up the soft keyboard.
        this.firstPassword.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The input type is TYPE_NULL only while the forwarded touch is handled and is
                // restored afterwards; returning true stops the default handling from running the
                // event a second time.
                int inputType = SetFirstPasswordActivity.this.firstPassword.getInputType();
                SetFirstPasswordActivity.this.firstPassword.setInputType(InputType.TYPE_NULL);
                SetFirstPasswordActivity.this.firstPassword.onTouchEvent(event);
                SetFirstPasswordActivity.this.firstPassword.setInputType(inputType);
                return true;
            }
        });
        this.secondPassword.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int inputType = SetFirstPasswordActivity.this.secondPassword.getInputType();
                SetFirstPasswordActivity.this.secondPassword.setInputType(InputType.TYPE_NULL);
                SetFirstPasswordActivity.this.secondPassword.onTouchEvent(event);
                SetFirstPasswordActivity.this.secondPassword.setInputType(inputType);
                return true;
            }
        });
        // Applied to both fields because either can take focus from a tap.
        hideSoftInput(this.firstPassword);
        hideSoftInput(this.secondPassword);
        setupViews();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so no menu items appear.
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
