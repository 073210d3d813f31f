/*
 * Lets the user enter a UID and an optional SID and saves them through PrefsManager as a logged-in
 * UserInfo. When a login is already stored, both fields are pre-filled from it. Pressing back or
 * saving successfully finishes the activity.
 */
package com.su.music.ui;

import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.su.music.R;
import com.su.music.model.UserInfo;
import com.su.music.util.PrefsManager;

public class LoginActivity extends AppCompatActivity {
    private EditText inputUid, inputSid;
    private Button btnLogin;
    private ImageView btnBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        inputUid = findViewById(R.id.inputUid);
        inputSid = findViewById(R.id.inputSid);
        btnLogin = findViewById(R.id.btnLogin);
        btnBack = findViewById(R.id.btnBack);

        btnBack.setOnClickListener(v -> finish());

        PrefsManager prefs = new PrefsManager(this);
        UserInfo existing = prefs.getUserInfo();
        // When a saved login exists, the button is relabelled, so the same screen edits the stored
        // login instead of creating a new one.
        if (existing.isLoggedIn) {
            inputUid.setText(existing.uid);
            inputSid.setText(existing.sid);
            btnLogin.setText("保存");
        }

        btnLogin.setOnClickListener(v -> {
            String uid = inputUid.getText().toString().trim();
            String sid = inputSid.getText().toString().trim();

            // Only the UID is required. Because of the trim, input made only of spaces counts as
            // empty: a toast is shown and nothing is saved.
            if (uid.isEmpty()) {
                Toast.makeText(this, "请输入UID", Toast.LENGTH_SHORT).show();
                return;
            }

            UserInfo info = new UserInfo();
            info.uid = uid;
            // A blank SID is stored as "0", so the saved SID is never empty. For example, UID 123
            // with no SID saves sid "0" and a nickname made of a fixed prefix plus 123.
            info.sid = sid.isEmpty() ? "0" : sid;
            info.nickname = "用户" + uid;
            info.isLoggedIn = true;

            prefs.saveUserInfo(info);
            Toast.makeText(this, "登录成功", Toast.LENGTH_SHORT).show();
            finish();
        });
    }
}
