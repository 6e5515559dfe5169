/*
 * Lets the user unlock premium content either by typing a code, which the application object sends
 * to the server, or by buying it through in-app billing. Both routes end the same way: a success
 * reply or a successful purchase opens a notification popup, its return starts the cloud save
 * screen, and the return from that screen sets RESULT_OK and closes this activity. The activity
 * registers itself as the application's API delegate in onCreate, so server replies arrive in
 * requestSucceded and requestFailed. The billing helper is built in onCreate, reports availability
 * through its setup callbacks and is released in onDestroy.
 */
package net.syrevia.secretdiarylib.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.pixind.core.api.ApiDelegate;
import com.pixind.core.inappbilling.InAppBillingHelper;
import com.pixind.medialib.util.BitmapUtils;

import net.syrevia.secretdiarylib.R;
import net.syrevia.secretdiarylib.SecretDiaryApplication;
import net.syrevia.secretdiarylib.api.ApiSecretDiary;

public class PremiumCodeActivity extends BaseActivity implements ApiDelegate, InAppBillingHelper.Delegate {

	static final String TAG = "ActivateCodeActivity";

	private View rootView;
	private SecretDiaryApplication application;
	private EditText editCode;
	/**
	 * Wait dialog shown while a code is being checked; it stays null until the first accepted tap,
	 * and onDestroy uses that to tell whether a request may still be pending.
	 */
	private Dialog progress;
	/**
	 * Set only by initInAppServices and the billing setup callbacks; doStartPurchase reads it to
	 * choose between starting a purchase and showing an error dialog.
	 */
	private boolean mInAppAvailable;
	private InAppBillingHelper mInAppBillingHelper;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_premium_code);
		
		rootView = findViewById(R.id.activate_code_layout);
		
		application = (SecretDiaryApplication) getApplicationContext();
		// Registering here routes the reply to activatePremiumCode back into this activity's
		// request callbacks.
		application.setApiDelegate(this);
		
		// Init GUI
		initGui();
		
		// Until inAppSetupSuccess is called, a tap on the buy button only shows the purchase error
		// dialog.
		initInAppServices();
		
	}
	
	@Override
	protected void onDestroy() {
			
		// A sent code's late answer must not reach this screen.
		if (progress != null) {
			progress.dismiss();
			application.setApiDelegate(null);
		}
		BitmapUtils.getInstance().unbindDrawables(rootView);
		
		releaseInAppServices();
		
		super.onDestroy();
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The billing helper sees every result first, because a purchase flow it started returns
		// here; the request code routing below still runs after it.
		if (mInAppBillingHelper != null) mInAppBillingHelper.onActivityResult(requestCode, resultCode, data);
		// The notification popup opened by startNotificationActivity; the flow moves on to
		// cloud save whatever resultCode the popup returned.
		if (requestCode == PopupNotificationActivity.POPUP_NOTIFICATION_RC) {
			startSaveToCloudActivity();
		} else if (requestCode == 19400) {
			// 19400 is the request code startSaveToCloudActivity uses, so this branch runs when
			// the cloud save screen returns; its resultCode is not checked, and the caller always
			// gets RESULT_OK.
			setResult(Activity.RESULT_OK);
			finish();
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	private void initGui() {
	
		// Title
		TextView title = (TextView) findViewById(R.id.activate_code_title);
		title.setTypeface(application.getFont1());

		// Message
		TextView message = (TextView) findViewById(R.id.activate_code_message);
		message.setTypeface(application.getFont1());
				
		TextView noCodeMessage = (TextView) findViewById(R.id.premium_code_dont_have_txt);
		noCodeMessage.setTypeface(application.getFont1());
				
		// EditText for premium code
		editCode = (EditText) findViewById(R.id.editText_code);
		editCode.setTypeface(application.getFont2());

		// Accept button
		Button acceptButton = (Button) findViewById(R.id.button_accept);
		acceptButton.setTypeface(application.getFont2());
		acceptButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				acceptButtonClick();
			}
		});
		
		// Buy button
		Button buyButton = (Button) findViewById(R.id.assistants_buy_button);
		buyButton.setTypeface(application.getFont2());
		buyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				buyAssistantsButtonClick();
			}
		});
		
		
	}

	private void acceptButtonClick() {
		String code = editCode.getText().toString();
		// trim is used only for this emptiness test, so a code made of blanks is rejected with a
		// toast and no request is sent.
		if (code == null || code.trim().length() == 0) {
			// Premium code cannot be empty
			Toast.makeText(this, R.string.premium_code_required, Toast.LENGTH_SHORT).show();
		} else {
			// Kept in the field so the reply callbacks and onDestroy can dismiss it.
			progress = ProgressDialog.show(this, "", getString(R.string.wait));
			application.activatePremiumCode(editCode.getText().toString());
		}
		
	}
	
	private void buyAssistantsButtonClick() {
		doStartPurchase();
		
	}

	@Override
	public void setRequestTask(AsyncTask<?, ?, ?> requestTask) {
		// nothing to do
	}

	@Override
	public void requestSucceded(Object result, int requestType) {
		// Only VALIDATE_UNLOCK_CODE is handled as the code activation reply; a success with any
		// other id leaves the dialog open.
		if (requestType == ApiSecretDiary.VALIDATE_UNLOCK_CODE) {
			progress.dismiss();
			// Show success message
			startNotificationActivity();
			
		}
	}

	@Override
	public void requestFailed(String message, int requestType) {
		// Any failed request, whatever its type, closes the wait dialog and shows the given
		// message in an alert.
		progress.dismiss();
		showErrorMessage(message);
	}

	@Override
	public void requestStatus(int requestType, long status) {
		// currently not used
	}

	@Override
	public void requestCancelled(int requestType) {
		// currently not used
	}

	private void startSaveToCloudActivity() {
		Intent intent = new Intent(this, CloudSaveActivity.class);
		// Matched in onActivityResult, where the return from cloud save finishes this activity.
		startActivityForResult(intent, 19400);
	}
	
	private void startNotificationActivity() {
		
		Intent intent = new Intent(this, PopupNotificationActivity.class);
		intent.putExtra(PopupNotificationActivity.POPUP_TITLE, "");
		intent.putExtra(PopupNotificationActivity.POPUP_TEXT, getString(R.string.all_princesses_available));
		// The request code routes the popup's result to the cloud save step in onActivityResult.
		startActivityForResult(intent, PopupNotificationActivity.POPUP_NOTIFICATION_RC);
	}
	
	private void showErrorMessage(String message) {
		// Alert message
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message).setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, @SuppressWarnings("unused") int id) {
				dialog.cancel();
			}
		}).setTitle(getString(R.string.error));
		AlertDialog alert = builder.create();
		alert.show();
	}

	@Override
	public String getHelp() {
		return getString(R.string.premiumCodeHelp);
	}

	private void initInAppServices() {
		// Starts false so that a purchase tap before setup reports success is refused.
		mInAppAvailable = false;
		// The helper gets the RSA_KEY string resource and calls back into this activity through
		// the Delegate methods below.
		mInAppBillingHelper = new InAppBillingHelper(this, (SecretDiaryApplication) getApplication(), this, false, getString(R.string.RSA_KEY));
		mInAppBillingHelper.setup();
	}

	private void releaseInAppServices() {
		if (mInAppBillingHelper != null) mInAppBillingHelper.onDestroy();
	}

	private void doStartPurchase() {
        
		// Only run if purchases are available
		if (mInAppAvailable) {
			// The product id comes from a string resource; the outcome arrives later through
			// inAppPurchaseSuccess or inAppPurchaseFailed.
			mInAppBillingHelper.purchase(getString(R.string.store_buyall_code));
		} else {
		
			// Alert message
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// Not cancelable, so the dialog closes only through its OK button.
			builder.setMessage(getString(R.string.error_purchase))
					.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
						public void onClick(@SuppressWarnings("unused") DialogInterface dialog, @SuppressWarnings("unused") int id) {
							dialog.cancel();
						}
					}).setTitle(getString(R.string.error)).setCancelable(false);
			
			AlertDialog alert = builder.create();
			alert.show();
		}
	}
	
	@Override
	public void inAppSetupFailed() {
		mInAppAvailable = false;
	}

	@Override
	public void inAppSetupSuccess() {
		// Only this callback enables purchases; a later inAppSetupFailed turns them off again.
		mInAppAvailable = true;
	}

	@Override
	public void inAppProductInventoryFailed() {
		
	}

	@Override
	public void inAppProductInventorySuccess() {
		
	}

	@Override
	public void inAppUpdatePurchasesFailed() {
		
	}

	@Override
	public void inAppUpdatePurchasesSuccess() {
		
	}

	@Override
	public void inAppPurchaseFailed(String sku) {
		// Alert message
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Same non-cancelable error dialog that doStartPurchase shows when billing is unavailable;
		// the sku is not shown to the user.
		builder.setMessage(getString(R.string.error_purchase))
				.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
					public void onClick(@SuppressWarnings("unused") DialogInterface dialog, @SuppressWarnings("unused") int id) {
						dialog.cancel();
					}
				}).setTitle(getString(R.string.error)).setCancelable(false);

		AlertDialog alert = builder.create();
		alert.show();		
	}

	@Override
	public void showAlertActivity(String message, int type) {
		// ignore here
	}

	@Override
	public void inAppPurchaseSuccess(String sku) {

		/* Start notification activity */
		startNotificationActivity();

		
	}
	
}
