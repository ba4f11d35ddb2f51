/*
 * The sign-in form is built in code. Each button press creates a SignInTask, which is set up on
 * the main thread and logs in through the app's ForumRepository on BackgroundTask's single worker
 * thread. It then handles the Result on the main thread. The credentials are stored under the
 * ForumState of the module in the extra.
 */
package com.wellaren.activity.forum;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.designboom.rss.reader.R;
import com.wellaren.context.ApplicationContext;
import com.wellaren.manager.ForumRepository;
import com.wellaren.model.forum.ForumState;
import com.wellaren.util.BackgroundTask;

/**
 * Signs in to the forum of its ARG_MODULE_ID extra. On success the user name and password are
 * stored and the screen finishes with RESULT_OK; on failure the server's message is shown.
 */
public class ForumSignInActivity extends AppCompatActivity {
	private EditText userNameField;
	private EditText passwordField;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		userNameField = new EditText(this);
		userNameField.setHint(R.string.user_name);
		passwordField = new EditText(this);
		passwordField.setHint(R.string.password);
		passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		Button signInButton = new Button(this);
		signInButton.setText(R.string.sign_in);
		signInButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The fields are read at press time. Presses made while a login is running queue
				// behind it on the shared single-thread executor.
				new SignInTask(userNameField.getText().toString(), passwordField.getText().toString()).execute();
			}
		});
		LinearLayout form = new LinearLayout(this);
		form.setOrientation(LinearLayout.VERTICAL);
		form.addView(userNameField);
		form.addView(passwordField);
		form.addView(signInButton);
		setContentView(form);
	}

	private final class SignInTask extends BackgroundTask {
		private final String userName;
		private final String password;
		/**
		 * Field initialisers run on the main thread when the task is built, before execute.
		 * Calling getState also makes this module the repository's current one, and login in
		 * doInBackground addresses that current module. A missing extra gives module 0.
		 */
		private final ApplicationContext appContext = (ApplicationContext) getApplicationContext();
		private final ForumState forumState = appContext.forumRepository
				.getState(getIntent().getLongExtra("ARG_MODULE_ID", 0));

		SignInTask(String userName, String password) {
			this.userName = userName;
			this.password = password;
		}

		@Override
		protected Object doInBackground() {
			return appContext.forumRepository.login(userName, password);
		}

		@Override
		protected void onPostExecute(Object result) {
			// The cast holds because doInBackground only returns login's Result.
			ForumRepository.Result<?> loginResult = (ForumRepository.Result<?>) result;
			if (loginResult.success) {
				appContext.credentials.setUsername(forumState, userName);
				appContext.credentials.setPassword(forumState, password);
				// MainActivity refreshes its module when a sign-in it started ends with RESULT_OK.
				setResult(RESULT_OK);
				finish();
			} else {
				Toast.makeText(ForumSignInActivity.this, loginResult.message, Toast.LENGTH_LONG).show();
			}
		}
	}
}
