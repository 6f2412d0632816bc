/*
 * Walks a device through first-run activation as a state machine kept in the short field `state`,
 * redrawing the whole screen from that value in refreshView. Requests go out to AppContext's
 * activationManager. Results come back through the public callbacks (registerLicense,
 * onEulaLoaded, showAccountCheck, showError, handleEvent and others), which post to the UI thread,
 * set `state` and redraw. The continue button moves the user from EULA acceptance to either the
 * activation SMS or an account check, and then to completion, where Done opens the map or a
 * supplied intent. onSaveInstanceState saves texts and open-dialog flags, and onCreate reads them
 * back, so a recreated activity resumes the same step.
 */
package se.pridatra.android.client.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.microemu.android.se.pridatra.lp.appstore.TWisepilot.R;

import se.pridatra.android.client.Application;
import se.pridatra.android.client.core.NetworkUtil;
import se.pridatra.android.client.core.PreferenceStore;
import se.pridatra.android.client.util.IntentUtil;
import se.pridatra.guidance.AppContext;
import se.pridatra.guidance.ClientSession;
import se.pridatra.util.Util;

public class SetupActivity extends BaseActivity {

	/**
	 * Registered only when the user confirms sending the activation SMS, and unregistered in
	 * onDestroy when it is non-null.
	 */
	SmsFailureReceiver smsFailureReceiver;
    
	/*
	 * Logical states for which the activity can be found in.
	 */
	static final short STATE_RUN=0;					// Checking internet settings
	static final short STATE_READ_EULA=1;			// Registering license
	static final short STATE_EULA=2;				// Retrieving EULA
	static final short STATE_SEND_SMS=3;			// EULA shown, waiting for user acceptance
	static final short STATE_READ_ACTIVATION_DATA=4;// Waiting for user to read activation data before sending SMS
	static final short STATE_WAIT_FOR_SMS=5;		// Activation in progress
	static final short STATE_SEND_SMS_FAILED=6;		// Sending SMS failed
	static final short STATE_ACCOUNT_CHECK=7;		// Account is being checked
	static final short STATE_COMPLETE=8;			// Activation/Setup complete
	
	short state = 0; 								// One of the STATE constants above, or -1 on error
	/**
	 * Drives whether the continue button starts enabled in refreshView; it is restored after
	 * recreation only for states above STATE_READ_EULA or the error state.
	 */
	boolean eulaBoxChecked = false;
	/**
	 * Each *DialogIsUp flag is set when its dialog is shown and cleared by that dialog's button,
	 * so a saved flag lets the next instance reopen the dialog.
	 */
	boolean readEulaDialogIsUp = false;
	boolean exitDialogIsUp = false;
	boolean noConnectionDialogIsUp = false;
	/**
	 * Set when an account check ends with event 135; STATE_COMPLETE then shows the no-connection
	 * dialog on its first render and clears the flag.
	 */
	boolean oneShotNoConnection = false;
	
	/**
	 * Holds the createUserUri from onEulaLoaded; when it is non-null, accepting the EULA leads to
	 * STATE_READ_ACTIVATION_DATA instead of the account check.
	 */
	String activationData = null;
	String errorMessage = null;
	/**
	 * Starts empty; a restored STATE_EULA whose text is blank after trim fetches the EULA again.
	 */
	String eula = "";	
	/**
	 * Taken from the launching intent; when set, Done starts it with FLAG_ACTIVITY_CLEAR_TOP
	 * instead of opening the map.
	 */
	Intent overrideIntent = null;
	
	AlertDialog eulaDialog = null;
	AlertDialog exitDialog = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Returns before any state is chosen or any view is built when the requirements check
		// fails.
		if (!checkRequirements(false))
			return;
		
		// On recreation, the waiting states re-issue their request: STATE_RUN, STATE_READ_EULA and
		// STATE_ACCOUNT_CHECK do so, while STATE_WAIT_FOR_SMS only prepares state because the SMS
		// is already under way.
		if (savedInstanceState != null) {
			state = savedInstanceState.getShort("State");
			
			if (state == STATE_RUN) {
				prepareState();
				AppContext.getInstance().activationManager.checkInternet();
			} else if (state == STATE_READ_EULA && eula == ""){
				prepareState();
				AppContext.getInstance().activationManager.registerLicense();
			} else if (state == STATE_ACCOUNT_CHECK) {
				prepareState();
				
				// Application.useSerialNumber picks a check by the device's Build.SERIAL over the
				// plain account check; the continue button and showAccountCheck make the same
				// choice.
				if (Application.useSerialNumber) {
					String serialNumber = Build.SERIAL;
					AppContext.getInstance().activationManager.checkAccountBySerial(serialNumber);
				} else {
					AppContext.getInstance().activationManager.checkAccount();
				}
			} else if (state == STATE_WAIT_FOR_SMS) {
				prepareState();
			}
			
			// Extra fields are restored only for the error state and states 2 to 8. States 0 and 1
			// hold no user data yet and have just re-issued their request above.
			if (state > STATE_READ_EULA || state == -1) {
				eulaBoxChecked = savedInstanceState.getBoolean("EULABoxChecked");
				eula = savedInstanceState.getString("EULA");
				errorMessage = savedInstanceState.getString("ErrorMessage");
				readEulaDialogIsUp = savedInstanceState.getBoolean("ReadEULADialogIsUp", readEulaDialogIsUp);
				exitDialogIsUp = savedInstanceState.getBoolean("ExitDialogIsUp", exitDialogIsUp);
				noConnectionDialogIsUp = savedInstanceState.getBoolean("NoConnectionDialogIsUp", noConnectionDialogIsUp);
				oneShotNoConnection = savedInstanceState.getBoolean("OneShotNoConnection", oneShotNoConnection);
				activationData = savedInstanceState.getString("ActivationData");
			}
			
			// Runs after the saved fields are read back, so it tests the restored EULA text.
			if (state == STATE_EULA && eula.trim().length() == 0) {
				prepareState();
				AppContext.getInstance().activationManager.retrieveEula();
			}
		} else {
			// The launching intent may choose the start state with a short "state" extra, which
			// defaults to STATE_RUN. STATE_EULA fetches the EULA directly,
			// STATE_READ_ACTIVATION_DATA waits for the user, and every other state starts with the
			// internet check.
			Intent intent = getIntent();
			state = intent != null ? intent.getShortExtra("state", STATE_RUN) : STATE_RUN;
			overrideIntent = intent != null ? (Intent)intent.getParcelableExtra("overrideIntent") : null;
					
			prepareState();
			
			if (state == STATE_EULA) {
				AppContext.getInstance().activationManager.retrieveEula();
			} else if (state != STATE_READ_ACTIVATION_DATA) {
				AppContext.getInstance().activationManager.checkInternet();
			}
		}
		
		// Must follow the state choice, because refreshView builds the screen from `state`.
		refreshView();
		setTitle(R.string.GENERAL_WELCOME);
	}
	
	/**
	 * Can be called from a background thread because the reset and the new internet check are
	 * posted to the UI thread.
	 */
	public final void restart() {
		runOnUiThread(new Runnable() {
			public final void run() {
				state = STATE_RUN;
				prepareState();
				AppContext.getInstance().activationManager.checkInternet();
				refreshView();
			}
		});
	}
	
	/**
	 * Acts only on events 134 and 135 in STATE_READ_EULA or STATE_ACCOUNT_CHECK and ignores
	 * everything else. Event 134 with a live connection first records setup as complete and the
	 * license as unregistered. In STATE_ACCOUNT_CHECK both events move to STATE_COMPLETE and
	 * differ only in oneShotNoConnection. In STATE_READ_EULA, 134 redraws and 135 shows the error
	 * screen.
	 */
	public final void handleEvent(short event) {
		if (event == 134) {
			if (NetworkUtil.isConnected() == true) {
				PreferenceStore.getInstance(getApplicationContext()).setSetupComplete(true);
				PreferenceStore.getInstance(getApplicationContext()).setLicenseRegistered(false);
			}
			
			if (state == STATE_READ_EULA) {
				runOnUiThread(new Runnable() {
					public final void run() {
						prepareState();
						refreshView();
					}
				});
			} else if (state == STATE_ACCOUNT_CHECK) {
				runOnUiThread(new Runnable() {
					public final void run() {
						oneShotNoConnection = false;
						// 7 + 1 gives 8, STATE_COMPLETE.
						state += 1;
						refreshView();
					}
				});
			}
		} else if (event == 135) {
			if (state == STATE_READ_EULA) {
				runOnUiThread(new Runnable() {
					public final void run() {
						// -1 selects the error screen in refreshView.
						state = -1;
						refreshView();
					}
				});
			} else if (state == STATE_ACCOUNT_CHECK) {
				runOnUiThread(new Runnable() {
					public final void run() {
						oneShotNoConnection = true;
						state += 1;
						refreshView();
					}
				});
				
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// STATE_RUN is left out; getShort returns 0 for a missing key, which is STATE_RUN, so the
		// restored value is the same.
		if (state != STATE_RUN) 
			outState.putShort("State", state);
	
        outState.putBoolean("EULABoxChecked", eulaBoxChecked);
        if (eula != null)
        	outState.putString("EULA", eula);
        if (errorMessage != null)
        	outState.putString("ErrorMessage", errorMessage);
        if (activationData != null)
        	outState.putString("ActivationData", activationData);
    	outState.putBoolean("ReadEULADialogIsUp", readEulaDialogIsUp);
    	outState.putBoolean("ExitDialogIsUp", exitDialogIsUp);
    	outState.putBoolean("OneShotNoConnection", oneShotNoConnection);
    	outState.putBoolean("NoConnectionDialogIsUp", noConnectionDialogIsUp);
    	
    	// The dialogs are dismissed so they do not outlive this instance; the flags saved above
    	// let the recreated activity show them again.
    	if (eulaDialog != null)
    		eulaDialog.dismiss();
    	
    	if (exitDialog != null)
    		exitDialog.dismiss();
    	
    	if (noConnectionDialog != null)
    		noConnectionDialog.dismiss();
    	
    	super.onSaveInstanceState(outState);
	}

	/**
	 * Inflates the layout again on every call, so all listeners are attached afresh. It looks up
	 * every view and then empties setup_layout. The switch adds back only the views for the
	 * current state, in display order, using the references fetched before removal.
	 */
	final void refreshView() {
		setContentView(R.layout.activity_setup);
		setTitle(R.string.GENERAL_WELCOME);
		RelativeLayout setupLayout = (RelativeLayout)findViewById(R.id.setup_layout);
		/* Continue & done buttons */
		
		final Button continueButton = (Button)findViewById(R.id.continueButton);
		// From STATE_SEND_SMS (EULA accepted), starts the client session with setupRequired set,
		// then goes to activation data or the account check. From STATE_READ_ACTIVATION_DATA,
		// listens for the "FAILED_SEND_SMS" broadcast, starts sending the SMS and waits. Any other
		// state goes to the account check. The account request is sent only after refreshView, so
		// the progress screen is already up.
		continueButton.setOnClickListener(new View.OnClickListener() {
			public final void onClick(View v) {
				if (state == STATE_SEND_SMS) {
					ClientSession.getInstance().setupRequired = true;
					ClientSession.getInstance().start();
					
					if (activationData != null)											
						state = STATE_READ_ACTIVATION_DATA;
					else {														
						state = STATE_ACCOUNT_CHECK;
					}													
				}
				else if (state == STATE_READ_ACTIVATION_DATA) {
					IntentFilter filter = new IntentFilter("FAILED_SEND_SMS");
					smsFailureReceiver = new SmsFailureReceiver(SetupActivity.this);
					registerReceiver(smsFailureReceiver, filter);
					prepareState();
					AppContext.getInstance().activationManager.startSendingSms(false);
					state = STATE_WAIT_FOR_SMS;
				} else {
					state = STATE_ACCOUNT_CHECK;
				}
				
				refreshView();
				
				if (state == STATE_ACCOUNT_CHECK) {
					if (Application.useSerialNumber) {
						String serialNumber = Build.SERIAL;
						AppContext.getInstance().activationManager.checkAccountBySerial(serialNumber);
					} else {	
						AppContext.getInstance().activationManager.checkAccount();
					}
				}
			}
		});
		
		final Button doneButton = (Button)findViewById(R.id.doneButton);
		doneButton.setOnClickListener(new View.OnClickListener() {
			public final void onClick(View v) {					
				// The same overrideIntent object is reused, so the flag is added to it on each
				// press.
				if( overrideIntent != null ){
					overrideIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(overrideIntent);  
				}
				else{
					Intent intent = IntentUtil.createIntent(SetupActivity.this, ShowMapActivity.class);
					startActivityForResult(intent,0);
				}
			}
		});
		
		/* Register profile */
		final LinearLayout registerProfileButton = (LinearLayout)findViewById(R.id.registerProfileButton);
		TextView registerProfileButtonText = (TextView)findViewById(R.id.registerProfileButtonText);
		
		/* Read button */
		final LinearLayout readButton = (LinearLayout)findViewById(R.id.readButton);
		TextView readButtonText = (TextView)findViewById(R.id.readButtonText);
		
		/* Other */
		ProgressBar progressBar = (ProgressBar)findViewById(R.id.eula_progress_bar);
		final CheckBox eulaCheck = (CheckBox)findViewById(R.id.eula_check);
		TextView eulaText = (TextView)findViewById(R.id.eulaText);
		ScrollView successfulTextScrollView = (ScrollView)findViewById(R.id.successful_text_scroll);
		RelativeLayout doneLayout = (RelativeLayout)findViewById(R.id.doneLayout);
		RelativeLayout layoutBottomBar = (RelativeLayout)findViewById(R.id.layout_bottom_bar);
		
		final ScrollView imageScrollView = (ScrollView)findViewById(R.id.setup_eula_image_scroll);
		
		// Removes every child so that each case below controls exactly which views appear.
		setupLayout.removeAllViews();
		
		
		// Sets the default from the checkbox; some states below override it.
		if (eulaBoxChecked == true) 
			continueButton.setEnabled(true);
		else
			continueButton.setEnabled(false);
		
		
		switch (state) {
		case -1:
			setupLayout.addView(eulaText);
			// Text precedence on the error screen: a non-blank errorMessage first, then the
			// network-failure text when offline, then the service-unavailable text.
			if(errorMessage != null && errorMessage.trim().length() > 0){
				eulaText.setText(this.errorMessage);	
				setupLayout.addView(layoutBottomBar);
			}else if(!NetworkUtil.isConnected()){
				eulaText.setText(R.string.INFO_NETWORK_COMMUNICATION_FAILURE);
				setupLayout.addView(layoutBottomBar);
			}else{
				eulaText.setText(this.getString(R.string.INFO_SERVICE_TEMPORARILY_UNAVAILABLE));
				setupLayout.addView(layoutBottomBar);
			}
			break;
		case STATE_RUN:	
			setupLayout.addView(progressBar);
			setupLayout.addView(eulaText);
			setupLayout.addView(layoutBottomBar);
			
			eulaText.setText(getString(R.string.ACTIVATION_CHECKING_INTERNET_SETTINGS_PLEASE_WAIT) + "...");
			break;
		case STATE_READ_EULA:			
			setupLayout.addView(progressBar);
			setupLayout.addView(eulaText);
			setupLayout.addView(layoutBottomBar);
			eulaText.setText(getString(R.string.ACTIVATION_REGISTERING_LICENSE_PLEASE_WAIT) + "...");
			break;
		case STATE_EULA:
			setupLayout.addView(progressBar);	
	    	setupLayout.addView(eulaText);
	    	setupLayout.addView(layoutBottomBar);
	    	eulaText.setText(getString(R.string.ACTIVATION_RETRIEVING_END_USER_AGREEMENT_PLEASE_WAIT) + "...");
	    	 
	    	break;
		case STATE_SEND_SMS:					
			setupLayout.addView(imageScrollView);
        	
        	// Posting delays the scroll until after layout, so fullScroll reaches the real bottom.
        	imageScrollView.post(new Runnable() { 
                public void run() { 
                	imageScrollView.fullScroll(ScrollView.FOCUS_DOWN); 
                } 
            });
        	
        	eulaCheck.setOnClickListener(new View.OnClickListener() {
				public final void onClick(View v) {
					if ( ((CheckBox) v).isChecked()) {
						eulaBoxChecked = true;
						continueButton.setEnabled(true);
					} else {
						eulaBoxChecked = false;
						continueButton.setEnabled(false);
					}
				}			
			});
			 
        	SpannableString underlinedReadText = new SpannableString(readButtonText.getText());
        	underlinedReadText.setSpan(new UnderlineSpan(),0,underlinedReadText.length(),0);
        	readButtonText.setText(underlinedReadText);
        	
        	readButton.setOnClickListener(new View.OnClickListener() {
				public final void onClick(View v) {
					showEula();
				}
			});            
            
            setupLayout.addView(layoutBottomBar);
            // Reopens the EULA dialog that was open before recreation.
            if (readEulaDialogIsUp == true) {
            	showEula();
            }
            
            break;
		case STATE_READ_ACTIVATION_DATA:
			setupLayout.addView(eulaText);
			continueButton.setEnabled(true);
			// The text comes from Util.formatResource filled with the configured app name.
			eulaText.setText(Util.formatResource(776, 
					AppContext.getInstance().config.get("configAppName")));
			 
			setupLayout.addView(layoutBottomBar);
            break;
		case STATE_WAIT_FOR_SMS:
			setupLayout.addView(progressBar);
			setupLayout.addView(eulaText);
			setupLayout.addView(layoutBottomBar);
			
			continueButton.setEnabled(false);
			eulaText.setText(getString(R.string.ACTIVATION_IN_PROGRESS_PLEASE_WAIT) + "...");
			break;	        
        case STATE_SEND_SMS_FAILED:
        	setupLayout.addView(eulaText);
        	continueButton.setEnabled(false);
        	eulaText.setText(R.string.GENERAL_FAILED_TO_SEND_SMS);
        	setupLayout.addView(layoutBottomBar);
        	
        	break;
        case STATE_ACCOUNT_CHECK:
        	setupLayout.addView(progressBar);
        	setupLayout.addView(eulaText);
        	continueButton.setEnabled(false);
        	eulaText.setText(getString(R.string.ACTIVATION_YOUR_ACCOUNT_WILL_NOW_BE_CHECKED));
        	setupLayout.addView(layoutBottomBar);
        	
        	break;
		case STATE_COMPLETE:
	        TextView successfulText = (TextView) successfulTextScrollView.findViewById(R.id.successfulText);
	        TextView successfulTitle = (TextView) successfulTextScrollView.findViewById(R.id.successfulTitle);
	        setupLayout.addView(successfulTextScrollView);
	        
	        
	        
	        String message = getString(R.string.ACTIVATION_SETUP_SUCCESSFUL);

	        // The activation manager's success message replaces the default whenever it is
	        // non-null.
	        if(AppContext.getInstance().activationManager.getSuccessMessage() != null)
	        	message =  AppContext.getInstance().activationManager.getSuccessMessage();
	        
	        // Text up to the first period becomes the title
	        String title = "";
	        // Example: "Setup done. Enjoy" has its period at index 10, so the title is "Setup
	        // done" and, since the length 17 > 12, the message is " Enjoy". A period at index 0
	        // leaves the title empty and the message whole.
	        int startIndex = message.indexOf(".");
	        if(startIndex > 0){
	        	title = message.substring(0, startIndex);
	        	// Keeps the remainder only when at least two characters follow the period;
	        	// "Done.x" (length 6, 4+2 = 6) yields an empty message.
	        	if(message.length() > startIndex+2){
	        		message = message.substring(startIndex+1);
	        	}else{
	        		message = "";
	        	}
	        }
	        
	        successfulTitle.setText(title);
	        successfulText.setText(message);
	        
        	SpannableString underlinedProfileText = new SpannableString(registerProfileButtonText.getText());
        	underlinedProfileText.setSpan(new UnderlineSpan(),0,underlinedProfileText.length(),0);
        	registerProfileButtonText.setText(underlinedProfileText);
        	
        	setupLayout.addView(registerProfileButton);
        	
        	registerProfileButton.setOnClickListener(new View.OnClickListener() {
				public final void onClick(View v) {
					openProfile();
				}
			});
            
        	setupLayout.addView(doneLayout);
        	
        	// The one-shot flag shows the dialog once after the account check, while
        	// noConnectionDialogIsUp reshows it after recreation until the user taps OK.
        	if(oneShotNoConnection == true){
            	showNoConnectionDialog();
            	oneShotNoConnection = false;
            }else if((noConnectionDialogIsUp == true)){
            	showNoConnectionDialog();
            }  
        	break;
		}
				
    	// The exit dialog is restored in every state, including after the switch above, unless it
    	// still shows.
    	if((exitDialogIsUp == true) && (exitDialog == null || !exitDialog.isShowing())){
        	showExitDialog();
        }
	}

	/**
	 * makeRequest and goToHome are passed to the profile screen; FLAG_ACTIVITY_NO_HISTORY keeps it
	 * off the back stack once the user leaves it.
	 */
	protected final void openProfile() {
		Intent intent = new Intent(SetupActivity.this,MyProfileActivity.class);
		intent.putExtra("makeRequest", true);
		intent.putExtra("goToHome", true);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		startActivity(intent);
	}

	/**
	 * The flag is set before showing, so it stays true if the show is skipped while finishing or
	 * throws, because the Throwable is swallowed.
	 */
	private void showNoConnectionDialog() {
		noConnectionDialogIsUp = true;
		
    	noConnectionDialog = createDialog(
        		null, 
        		getString(R.string.INFO_SERVICE_TEMPORARILY_UNAVAILABLE),
        		R.string.BUTTON_OK,
        		new DialogInterface.OnClickListener() {
        			public final void onClick(DialogInterface dialog, int which) {
        				noConnectionDialogIsUp = false;
        				noConnectionDialog.cancel();
        			}
        		});
    	
    	 try {
         	if (!isFinishing())
                 noConnectionDialog.show();    
         } catch (Throwable t) {
         
         }
	}
	
	/**
	 * Shows whatever EULA text is held now; only the OK button clears readEulaDialogIsUp.
	 */
	public final void showEula() {
		readEulaDialogIsUp = true;
        eulaDialog = createDialog(
        		getString(R.string.ACTIVATION_EULA),
        				
        		eula,
        		R.string.BUTTON_OK,
        		new DialogInterface.OnClickListener() {
        			public final void onClick(DialogInterface dialog, int which) {
        				readEulaDialogIsUp = false;
        				eulaDialog.cancel();
        			}
        		});
        
        try {
        	if (!isFinishing())
                eulaDialog.show();    
        } catch (Throwable t) {
        	
        }
   
	}
	
    /**
     * Cancel only clears the flag. Exit finishes the activity when it is the task root and
     * otherwise moves the task to the background, keeping the activity alive.
     */
    private void showExitDialog() {
    	exitDialogIsUp = true;
    	
    	exitDialog = createDialog(
        		null, 
        		getString(R.string.INFO_DO_YOU_WISH_TO_EXIT),
        		R.string.BUTTON_CANCEL,
        		new DialogInterface.OnClickListener() {
            		public final void onClick(DialogInterface dialog, int id) {
            			exitDialogIsUp = false;
            			exitDialog.cancel();
            		}
            	},
            	R.string.GENERAL_EXIT,
            	new DialogInterface.OnClickListener() {
	    			public final void onClick(DialogInterface dialog, int id) {
	    				exitDialogIsUp = false;
	    				if (isTaskRoot())
	    					finish();
	    				else
	    					moveTaskToBack(true);
	    			}
	    		}
            	
           );
    	try {
    		if (!isFinishing())
    			exitDialog.show();
		} catch (Exception e) {
			Log.d("SetupActivity", "Unable to show exit dialog.");
		}
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	
    	// The receiver exists only once SMS sending has started from the continue button.
    	if (smsFailureReceiver != null) {
			unregisterReceiver(smsFailureReceiver);
		}
    	
    	if(exitDialog != null){
    		exitDialog.dismiss();
    	}
    }   
    
    
    // Callback functions
	
	public final void registerLicense() {
		// Redraws the progress screen before issuing the license request.
		runOnUiThread(new Runnable() {
			public final void run() {
				state = STATE_READ_EULA; 
				refreshView();
				AppContext.getInstance().activationManager.registerLicense();
			}
		});
	}
	
	/**
	 * When the session does not require setup, the EULA is shown for acceptance. Otherwise
	 * acceptance is skipped: a non-null createUserUri leads to activation data, and a null one
	 * leads to the account check.
	 */
	public final void onEulaLoaded(final String eulaText, final String createUserUri) {
		runOnUiThread(new Runnable() {
			public final void run() {
				activationData = createUserUri;
				eula = eulaText;
				
				int newState;
				if (ClientSession.getInstance().setupRequired == false) {
					newState = STATE_SEND_SMS;
				} else if (createUserUri != null) {
					newState = STATE_READ_ACTIVATION_DATA;
				} else {
					newState = STATE_ACCOUNT_CHECK;
				}
					
				state = (short)newState;
				refreshView();
			}
		});
	}
	
	public final void showSmsFailed() {
		runOnUiThread(new Runnable() {
			public final void run() {
				state = STATE_SEND_SMS_FAILED;
					
		        refreshView();
			}
		});
	}
	
	public final void showAccountCheck() {
		runOnUiThread(new Runnable() {
			public final void run() {
				state = STATE_ACCOUNT_CHECK;						
		        refreshView();	
		        if(Application.useSerialNumber){
		        	String serialNumber = Build.SERIAL;
		        	AppContext.getInstance().activationManager.checkAccountBySerial(serialNumber);
		        }else{
		        	AppContext.getInstance().activationManager.checkAccount();
		        }
			}
		});
	}	
	
	/**
	 * A null msg keeps any earlier errorMessage, whereas showErrorMessage overwrites it, so a null
	 * there falls back to the network or service text.
	 */
	public final void showError(final String msg) {
		runOnUiThread(new Runnable() {
			public final void run() {
				if(msg != null){
					errorMessage = msg;
				}		
				state = -1;
		        refreshView();
			}
		});
	}
	
	public final void showErrorMessage(final String msg) {
		runOnUiThread(new Runnable() {
			public final void run() {	
				errorMessage = msg;
				state = -1;
		        refreshView();
			}
		});
	}
	
	/**
	 * Jumps straight to EULA acceptance and leaves activationData as it was, which later decides
	 * the path taken by continue.
	 */
	public final void showEulaText(final String eulaText) {
		runOnUiThread(new Runnable() {
			public final void run() {	
				eula = eulaText;	
				state = STATE_SEND_SMS;						
		        refreshView();	
			}
		});
	}

	/**
	 * Back asks via the exit dialog in every state but STATE_COMPLETE; there it does nothing,
	 * because super is not called.
	 */
	@Override
	public void onBackPressed() {
		if (state != STATE_COMPLETE) 
			showExitDialog();
	}

}
