package com.talvelor.appslocker.activities.settings;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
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
    private TextView firstPassword;
    private TextView secondPassword;

    // Keeps the system keyboard hidden; older platforms only expose the setter through reflection.
    private void hideSoftInput(TextView edtTxt) {
        if (Build.VERSION.SDK_INT >= 21) {
            edtTxt.setShowSoftInputOnFocus(false);
            return;
        }
        try {
            Method method = EditText.class.getMethod("setShowSoftInputOnFocus", Boolean.TYPE);
            method.setAccessible(true);
            method.invoke(edtTxt, Boolean.valueOf(false));
        } catch (Exception e) {
        }
    }

    private void appendDigit(String digit) {
        if (firstPassword.isFocused()) {
            firstPassword.setText(firstPassword.getText().toString() + digit);
        } else if (secondPassword.isFocused()) {
            secondPassword.setText(secondPassword.getText().toString() + digit);
        }
    }

    private void clearFocusedField() {
        if (firstPassword.isFocused()) {
            firstPassword.setText("");
        } else if (secondPassword.isFocused()) {
            secondPassword.setText("");
        }
    }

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
                boolean valid = true;
                boolean VALID_1 = true;
                boolean VALID_2 = true;
                if (firstPassword.getText().toString().length() < 4) {
                    VALID_1 = false;
                    firstPassword.setError(getText(R.string.enter_valid_pass));
                } else {
                    firstPassword.setError(null);
                }
                if (secondPassword.getText().toString().length() < 4) {
                    VALID_2 = false;
                    secondPassword.setError(getText(R.string.enter_valid_pass));
                } else {
                    secondPassword.setError(null);
                }
                if (secondPassword.getText().toString().equalsIgnoreCase(firstPassword.getText().toString())) {
                    secondPassword.setError(null);
                    secondPassword.setError(null);
                } else {
                    valid = false;
                    secondPassword.setError(getText(R.string.pass_not_identical));
                }
                if (valid && VALID_1 && VALID_2) {
                    finish();
                    AppPreferences.getInstance(this).putString("com.talvelor.appslocker.password", PasswordUtils.hash(firstPassword.getText().toString()));
                    overridePendingTransition(0, 0);
                    if (getIntent().getAction() != null && getIntent().getAction().equalsIgnoreCase(Intent.ACTION_MAIN)) {
                        finish();
                        Intent i = new Intent(getApplicationContext(), MainActivity.class);
                        i.setAction(Intent.ACTION_MAIN);
                        startActivity(i);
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
    protected void onCreate(Bundle instance) {
        super.onCreate(instance);
        setContentView(R.layout.activity_first_password_keypad);
        firstPassword = (TextView) findViewById(R.id.passowrd1);
        secondPassword = (TextView) findViewById(R.id.passowrd);
        // Let the field take the touch (cursor, focus) without popping up the soft keyboard.
        this.firstPassword.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View arg0, MotionEvent arg1) {
                int inType = SetFirstPasswordActivity.this.firstPassword.getInputType();
                SetFirstPasswordActivity.this.firstPassword.setInputType(0);
                SetFirstPasswordActivity.this.firstPassword.onTouchEvent(arg1);
                SetFirstPasswordActivity.this.firstPassword.setInputType(inType);
                return true;
            }
        });
        this.secondPassword.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View arg0, MotionEvent arg1) {
                int inType = SetFirstPasswordActivity.this.secondPassword.getInputType();
                SetFirstPasswordActivity.this.secondPassword.setInputType(0);
                SetFirstPasswordActivity.this.secondPassword.onTouchEvent(arg1);
                SetFirstPasswordActivity.this.secondPassword.setInputType(inType);
                return true;
            }
        });
        hideSoftInput(this.firstPassword);
        hideSoftInput(this.secondPassword);
        setupViews();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
