/*
 * Shows a support form with email, subject and message fields and sends its contents as a ticket
 * through the application object. Pressing Send builds a TicketBean from the three fields. Only if
 * the ticket helper validates it is the ticket prepared, a progress dialog shown, this screen
 * registered as the application's API delegate and the ticket created. The application then
 * answers through requestSucceded or requestFailed, which dismiss the dialog and let the helper
 * show the outcome. The progress field also records that a request was sent, and onDestroy relies
 * on that to detach the delegate.
 */
package net.syrevia.secretdiarylib.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.pixind.core.api.ApiDelegate;
import com.pixind.core.model.TicketBean;
import com.pixind.core.tickets.TicketHelper;

import net.syrevia.secretdiarylib.R;
import net.syrevia.secretdiarylib.SecretDiaryApplication;
import net.syrevia.secretdiarylib.api.ApiSecretDiary;

public class TicketActivity extends BaseLockApplicationActivity implements ApiDelegate {

	
	/**
	 * Read only when Send is pressed; the raw text goes into the ticket and checking is left to
	 * the helper.
	 */
	EditText edtEmail;
	EditText edtSubject;
	EditText edtMessage;
	
	/**
	 * Null until the first validated send. It stays set after being dismissed, so onDestroy treats
	 * any earlier send as needing the delegate cleared.
	 */
	private Dialog progress;
	
	private TicketHelper mTicketHelper;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ticket);
		// Must exist before any Send click reaches doSendTicket, which calls validate and prepare
		// on it.
		mTicketHelper = new TicketHelper(this);
		initGui();
	}
		
	@Override
	protected void onDestroy() {
		// A sent ticket made this screen the delegate: its late answer must not reach it.
		if (progress != null) {
			progress.dismiss();
			((SecretDiaryApplication) getApplication()).setApiDelegate(null);
		}
		super.onDestroy();
	}

	@Override
	public String getHelp() {
		return getString(R.string.ticketHelp);
	}
	
	/**
	 * The task handle is not kept, so this screen holds no reference to a running request.
	 */
	@Override
	public void setRequestTask(AsyncTask<?,?,?> requestTask) {
	}

	@Override
	public void requestSucceded(Object result, int requestType) {
		// Guarded because the dialog is null when nothing was sent and may already be closed.
		if (progress != null && progress.isShowing()) {
			progress.dismiss();
		}

		// Only CREATE_TICKET shows the "ticket sent" notice and closes the screen. Any other success
		// code just removes the progress dialog and leaves the form open.
		if (requestType == ApiSecretDiary.CREATE_TICKET) {
			mTicketHelper.notifyTicketSent(new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
					finish();
				}
			});
		}
	}

	@Override
	public void requestFailed(String message, int requestType) {
		if (progress != null && progress.isShowing()) {
			progress.dismiss();
		}
		
		// The form is not closed on failure, so the typed text stays for another attempt.
		mTicketHelper.notifyErrorSendingTicket(message);
	}

	/**
	 * Status and cancel callbacks are ignored; only success and failure change what the screen
	 * shows.
	 */
	@Override
	public void requestStatus(int requestType, long status) {
	}

	@Override
	public void requestCancelled(int requestType) {
	}

	private void initGui() {
		
		// Labels and the button use this font, while the editable fields use fontEdit.
		Typeface font = Typeface.createFromAsset(getAssets(), 
				getString(R.string.font_name_1)); 
 
		Typeface fontEdit = Typeface.createFromAsset(getAssets(), 
				getString(R.string.font_name_2)); 
		
		//Email
		TextView txtEmail = (TextView) findViewById(R.id.txt_email);
		txtEmail.setTypeface(font);
		
		edtEmail = (EditText) findViewById(R.id.edt_email);
		edtEmail.setTypeface(fontEdit);
		
		//Subject
		TextView txtSubject = (TextView) findViewById(R.id.txt_subject);
		txtSubject.setTypeface(font);
		
		edtSubject = (EditText) findViewById(R.id.edt_subject);
		edtSubject.setTypeface(fontEdit);
		
		//Message
		TextView txtMessage = (TextView) findViewById(R.id.txt_message);
		txtMessage.setTypeface(font);
		
		edtMessage = (EditText) findViewById(R.id.edt_message);
		edtMessage.setTypeface(fontEdit);
		
		Button btnSend = (Button) findViewById(R.id.send_button);
		btnSend.setTypeface(font);
		btnSend.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				doSendTicket();
			}
		});
	}

	private void doSendTicket() {
		TicketBean ticket = new TicketBean(edtEmail.getText().toString(), 
				edtSubject.getText().toString(), edtMessage.getText().toString());
		
		// On a failed validation nothing is sent and no progress dialog appears.
		if (mTicketHelper.validate(ticket)) {
			// prepare returns the ticket to send, and that result replaces the local value.
			ticket = mTicketHelper.prepare(ticket);
			
			// The dialog is shown and the delegate set before createTicket, so a reply that
			// arrives at once can still dismiss it and reach this screen.
			progress = ProgressDialog.show(this, 
					getString(R.string.creating_ticket), 
					getString(R.string.wait));
			
			((SecretDiaryApplication) getApplication()).setApiDelegate(this);
			((SecretDiaryApplication) getApplication()).createTicket(ticket);
		}
	}
}
