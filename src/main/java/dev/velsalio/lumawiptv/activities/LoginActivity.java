/*
 * Hosts LoginFragment and reacts to its results: a successful login sends the user to
 * ImportPlaylistActivity with the "reset" extra in a fresh task, and a password change shows a
 * toast.
 */
package dev.velsalio.lumawiptv.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import dev.velsalio.lumawiptv.R;
import dev.velsalio.lumawiptv.fragments.LoginFragment;
import dev.velsalio.lumawiptv.utils.Dialog;

import io.realm.Realm;

public class LoginActivity extends AppCompatActivity implements LoginFragment.OnServerResponse {

    private Realm realm;
    private Dialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // The "resetPassword" extra opens the fragment with argument 3 instead of 0.
        if(getIntent().hasExtra("resetPassword")){
            getSupportFragmentManager().beginTransaction().add(R.id.frameLayout,LoginFragment.newInstance(3)).commit();
        }else {
            getSupportFragmentManager().beginTransaction().add(R.id.frameLayout,LoginFragment.newInstance(0)).commit();
        }

        Realm.init(this);
        realm = Realm.getDefaultInstance();

        dialog = new Dialog(getSupportFragmentManager());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        realm.close();
    }

    @Override
    public void onLoginSuccessfully() {
        Intent intent = new Intent(LoginActivity.this,ImportPlaylistActivity.class);
        intent.putExtra("reset",true);
        // Clearing the task means back cannot return to the login screen once
        // ImportPlaylistActivity starts.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    @Override
    public void onLoginFailed() {

    }

    @Override
    public void onPasswordChanged() {
        Toast.makeText(this, getResources().getString(R.string.password_changed_successfully), Toast.LENGTH_SHORT).show();
        // The screen closes after the change only when it was opened for a password reset;
        // otherwise it stays open.
        if(getIntent().hasExtra("resetPassword")){
            finish();
        }
    }
}
