/*
 * Makes sure a Firebase user exists before any subclass runs: on create it signs in anonymously if
 * no user is cached, and it exposes the shared `auth` instance. Subclasses should read `auth` only
 * after calling super.onCreate. The base context is wrapped by ViewPump so that view inflation
 * passes through it.
 */
package instagram.downloader.download.videos.photos.ui.activity;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

public class AuthBaseActivity extends AppCompatActivity {
    public FirebaseAuth auth;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // `auth` is only assigned here, so it is null until super.onCreate runs.
        auth = FirebaseAuth.getInstance();
        // Sign-in starts only when no user is cached, so later launches reuse the signed-in
        // account. The call returns at once and completes later.
        if(auth.getCurrentUser() == null) {
            auth.signInAnonymously().addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                @Override
                public void onComplete(@NonNull Task<AuthResult> task) {
                    task.getException();
                }
            });
        }
    }

}
