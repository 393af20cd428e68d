/*
 * Shows an agreement and waits for a choice. Accepting saves the acceptance and opens the main
 * screen when the bound service reports a login; otherwise the application opens its first screen.
 * Declining finishes every activity the lifecycle tracker holds.
 */
package com.beltatra.activity;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.beltatra.R;
import com.beltatra.app.IMClientApplication;
import com.beltatra.helper.Agreement;
import com.beltatra.utils.AppLifecycleTracker;

public class AgreementActivity extends BaseFragmentActivity implements View.OnClickListener {

	private Button okButton;
	private Button cancelButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate so the value is already in place while the base class setup
		// runs.
		receiverEnabled = false;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_agreement);

		okButton = (Button) findViewById(R.id.button_ok);
		cancelButton = (Button) findViewById(R.id.button_cancel);

		okButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
	}

	@Override
	protected final void onDelayedTask() { }

	@Override
	protected final void handleBroadcast(Intent i) { }

	@Override
	protected final void configureIntentFilter(IntentFilter filter) { }

	@Override
	public void onClick(View view) {

		if (view == okButton) {
			Agreement.saveAgreement(getApplicationContext());
			Intent i;
			// A null service counts as not logged in and takes the first-screen path, which closes
			// this screen and returns early.
			if (!(service == null) && service.isLoggedIn()) {
				i = new Intent(getApplicationContext(), MainActivity.class);
			} else {
				IMClientApplication app = (IMClientApplication) getApplication();
				app.openFirstScreen();
				overridePendingTransition(R.anim.fade, R.anim.hold);
				finish();
				return;
			}

			startActivity(i);
			overridePendingTransition(R.anim.fade, R.anim.hold);
			finish();
		} else if (view == cancelButton) {
			// This closes all tracked activities first, then this one.
			AppLifecycleTracker.getInstance(getApplicationContext()).finishAll();
			finish();
		}
	}
}
