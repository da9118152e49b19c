/*
 * First-run chooser: each of three buttons opens its own screen, and this one then finishes, so
 * Back from the chosen screen does not return here.
 */
package cl.renvetor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

/**
 * First-run screen: sign up, log in or activate an account.
 */
public class RegisterScreen extends Activity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register);
		findViewById(R.id.register_register).setOnClickListener(this);
		findViewById(R.id.register_login).setOnClickListener(this);
		findViewById(R.id.register_activation).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Any id other than the register and login buttons, in practice the activation button,
		// opens the activation screen.
		Class<?> screen;
		switch (v.getId()) {
		case R.id.register_register:
			screen = UserRegisterScreen.class;
			break;
		case R.id.register_login:
			screen = LoginScreen.class;
			break;
		default:
			screen = UserActivationScreen.class;
			break;
		}
		startActivity(new Intent(this, screen));
		finish();
	}
}
