/*
 * Signs the user in to a server address they type in. A click trims and checks the input, saves
 * the base URL and posts the credentials to /api/auth/login on a background thread. Success stores
 * the token and display name in AppState on the UI thread and opens MainActivity. Failure shows a
 * toast and re-enables the button. A session that is already logged in skips the form entirely.
 */
package com.school.sportsmeet;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;

import org.json.JSONObject;

public final class LoginActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        AppState.INSTANCE.init(this);

        TextInputEditText etServer = findViewById(R.id.etServer);
        TextInputEditText etUser = findViewById(R.id.etUser);
        TextInputEditText etPass = findViewById(R.id.etPass);
        MaterialButton btn = findViewById(R.id.btnLogin);

        etServer.setText(AppState.INSTANCE.getBaseUrl());

        // already logged-in → go straight in
        if (AppState.INSTANCE.isLoggedIn()) {
            startActivity(new Intent(this, MainActivity.class));
            // Finishing takes the login screen off the back stack, so pressing Back in
            // MainActivity does not return here.
            finish();
            return;
        }

        btn.setOnClickListener(v -> onLoginClick(etServer, etUser, etPass, this, btn, v));
    }

    private static final void onLoginClick(TextInputEditText etServer, TextInputEditText etUser,
            TextInputEditText etPass, LoginActivity self, MaterialButton btn, View v) {
        // The server and username are trimmed; the password is kept exactly as typed, including
        // any spaces.
        String server = etServer.getText() == null ? "" : trimWhitespace(etServer.getText().toString());
        String user = etUser.getText() == null ? "" : trimWhitespace(etUser.getText().toString());
        String pass = etPass.getText() == null ? "" : etPass.getText().toString();
        if (server.length() > 0 && !server.startsWith("http://") && !server.startsWith("https://")) {
            server = "https://" + server;
            etServer.setText(server);
        }
        // This check runs after the prefixing; an empty server never gets a scheme, so it still
        // fails here.
        if (server.length() == 0 || user.length() == 0 || pass.length() == 0) {
            self.toast("请填写学校项目地址、账号和密码");
            return;
        }
        // This is only a warning: login still goes ahead when the address has neither "/t/" nor
        // ":8539".
        if (!server.contains("/t/") && !server.contains(":8539")) {
            self.toast("提示：项目地址一般形如 https://域名/t/学校代码，请确认是否填错");
        }
        // The URL is saved before the request, so it stays saved even if the login fails.
        AppState.INSTANCE.saveBaseUrl(server);
        // The button is disabled to block repeat submissions, and only the failure path enables it
        // again.
        btn.setEnabled(false);
        self.doLogin(user, pass, btn);
    }

    // Trims leading and trailing Unicode whitespace, including full-width spaces.
    private static String trimWhitespace(String s) {
        int start = 0;
        int end = s.length();
        while (start < end && isWhitespaceChar(s.charAt(start))) start++;
        while (end > start && isWhitespaceChar(s.charAt(end - 1))) end--;
        // The isSpaceChar check also trims non-breaking spaces such as U+00A0, which isWhitespace
        // rejects; input that is all blank leaves start equal to end and returns an empty string.
        return s.substring(start, end);
    }

    private static boolean isWhitespaceChar(char c) {
        return Character.isWhitespace(c) || Character.isSpaceChar(c);
    }

    private void doLogin(String user, String pass, MaterialButton btn) {
        new Thread(() -> runLogin(user, pass, this, btn)).start();
    }

    static final void runLogin(String user, String pass, LoginActivity self, MaterialButton btn) {
        try {
            JSONObject req = new JSONObject().put("username", user).put("password", pass);
            JSONObject resp = ApiClient.INSTANCE.post("/api/auth/login", req);
            // A response with no token makes getString throw, which reaches the catch block and
            // shows the generic login-failed message.
            String token = resp.getString("token");
            String name = null;
            JSONObject userObj = resp.optJSONObject("user");
            // The display name falls back to the username when the user object or its name key is
            // missing.
            if (userObj != null) name = userObj.optString("name", user);
            if (name == null) name = user;
            final String finalName = name;
            self.runOnUiThread(() -> saveAndOpenMain(token, user, finalName, self));
        } catch (Exception e) {
            String raw;
            if (e instanceof ApiClient.ApiException) {
                String m = e.getMessage();
                // A server-side ApiException message is shown as it is; only a null message gets
                // the login-failed prefix.
                raw = (m != null) ? m : ("登录失败：" + e.getMessage());
            } else {
                raw = "登录失败：" + e.getMessage();
            }
            final String msg = raw;
            // The button is enabled again so the user can retry after the toast.
            self.runOnUiThread(() -> {
                self.toast(msg);
                btn.setEnabled(true);
            });
        }
    }

    static final void saveAndOpenMain(String token, String user, String name, LoginActivity self) {
        // The login is saved before MainActivity starts, so the next launch takes the
        // already-logged-in shortcut in onCreate.
        AppState.INSTANCE.saveLogin(token, user, name);
        self.toast("登录成功：" + name);
        self.startActivity(new Intent(self, MainActivity.class));
        self.finish();
    }

    private void toast(String s) {
        Toast.makeText(this, s, Toast.LENGTH_SHORT).show();
    }
}
