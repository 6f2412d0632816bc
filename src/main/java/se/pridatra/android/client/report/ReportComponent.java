/*
 * Builds and runs a slide-out panel for sending road reports from the hosting activity. buildMenu
 * starts the report loader, sizes the drawer from the screen, and fills the menu list or grid with
 * one entry per ReportState that the platform allows. For each entry it also inflates a hidden
 * detail layout with its wheel, text field, countdown and send and later buttons. Tapping an entry
 * calls transitionTo, which cross-fades from the menu to that detail, narrows the drawer and
 * records the shared state and activeView fields. The send and later listeners read those fields
 * to build a Report from the visible widgets. buildMenu must run before any other public method,
 * since the constructor leaves the drawer, list and animations unset.
 */
package se.pridatra.android.client.report;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.Toast;

import kankan.wheel.widget.OnWheelScrollListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

import org.microemu.android.se.pridatra.lp.appstore.TWisepilot.R;

import se.pridatra.guidance.AppContext;
import se.pridatra.guidance.service.ConsumeRequest;
import se.pridatra.guidance.model.GeoPosition;
import se.pridatra.guidance.model.Report;
import se.pridatra.android.client.activity.BaseActivity;
import se.pridatra.android.client.data.ReportSource;
import se.pridatra.android.client.widget.PridatraSlidingDrawer;
import se.pridatra.android.client.widget.CountdownText;
import se.pridatra.android.client.widget.OnCountdownListener;
import se.pridatra.android.client.widget.OnDrawerCloseListener;
import se.pridatra.android.client.widget.OnDrawerOpenListener;

/**
 * Holds the report drawer of one activity; every detail view is later found through
 * activity.findViewById with the id assigned in buildMenu.
 */
public final class ReportComponent {

	/**
	 * Shows either the menu header or the title of the open detail; buildMenu gives it exactly two
	 * TextView children to switch between.
	 */
	TextSwitcher headerSwitcher = null;
	PridatraSlidingDrawer drawer = null;
	
	/**
	 * A ListView in portrait or a GridView in landscape; the casts in buildMenu rely on which one
	 * was picked.
	 */
	AbsListView reportList = null;
	private RelativeLayout menuLayout = null;
	
	/**
	 * The detail layout now on screen; it stays null until showDetail first runs, which is why
	 * onDrawerClosed checks it.
	 */
	View                activeView;
	/**
	 * MENU or the detail state now shown; the send, later and fade-out listeners read it to pick
	 * which widgets to use.
	 */
	ReportState         state = ReportState.MENU;
		
	ReportLoader reportLoader = null;
	/**
	 * Drawer content widths in pixels for the menu and for a detail, each being a fraction of the
	 * screen width minus the handle width.
	 */
	int         menuOffset;
	private int detailOffset;
	private int animationDuration;

	private Animation listFadeIn;
	private Animation listFadeOut;
	private Animation detailFadeIn;
	private Animation detailFadeOut;
	/**
	 * Shared by every text watcher and wheel listener to fade a visible countdown once the user
	 * starts editing.
	 */
	Animation countdownFadeOut;

	/**
	 * Also true on square screens, so those get the grid layout and the landscape offsets.
	 */
	private boolean isLandscape = false;
	/**
	 * True when the display height is at most 700 px; it selects fewer text lines, smaller wheel
	 * text and the small speed item layout.
	 */
	private boolean isSmallScreen = false;
	
	private ReportMenuAdapter menuAdapter;

	BaseActivity activity;	
	
	/**
	 * Only checks that the layout has a report drawer, throwing IllegalArgumentException if not;
	 * the loader is created here but first started by buildMenu.
	 */
	public ReportComponent(BaseActivity activity) {
		this.activity = activity;
		this.reportLoader =  new ReportLoader(this.activity);
		if (this.activity.findViewById(R.id.report_drawer) == null) {
			throw new IllegalArgumentException("Supplied activity must have a report component specified in layout");
		}
	}
	
	/**
	 * Sets up the whole panel; platform filters which ReportStates become menu entries through
	 * isAvailable.
	 */
	public final void buildMenu(int platform) {
		// A loader that is already running is left alone rather than restarted; a null listener is
		// passed.
		if(!reportLoader.isRunning())
			reportLoader.load((ReportLoadListener)null);
		
		isLandscape = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
				|| activity.isSquareScreen();
		drawer = (PridatraSlidingDrawer) activity.findViewById(R.id.report_drawer);
		// Closing always returns to the menu: menu width, list shown, detail hidden, header reset
		// and text cleared, so the next opening starts clean.
		drawer.setOnDrawerCloseListener(new OnDrawerCloseListener() {
				
				@Override
				public void onDrawerClosed() {
					drawer.setContentWidth(menuOffset);
					reportList.setVisibility(View.VISIBLE);
					if(activeView != null)
						activeView.setVisibility(View.INVISIBLE);
					state = ReportState.MENU;
					headerSwitcher.setText(activity.getString(
							R.string.REPORT_MENU_HEADER));
					clearTextFields();
				}
		});
		
		drawer.setOnDrawerOpenListener(new OnDrawerOpenListener() {
			
			@Override
			public void onDrawerOpened() {
				// The position and a source id taken from the current time are stored when the
				// drawer opens, so a report carries where the drawer was opened, not where send
				// was tapped.
				ReportLocationStore.getInstance(activity).setPosition(
						AppContext.getInstance().gps.getLocation());
				ReportLocationStore.getInstance(activity).setSourceId(System.currentTimeMillis());
				
				Toast.makeText(activity, activity.getResources()
						.getString(R.string.LOCATION_SAVED_TOAST),	Toast.LENGTH_SHORT).show();
			}
		});
		
		menuLayout = (RelativeLayout)activity.findViewById(R.id.report_menu_layout);
		headerSwitcher = (TextSwitcher)activity.findViewById(R.id.report_menu_header_text);
		
		if(isLandscape) {
			reportList = (AbsListView)activity.findViewById(R.id.report_list_landscape);
			// When the layout has no landscape grid, the portrait list is swapped out of its
			// parent for an inflated report_grid, which is later cast to GridView.
			if(reportList == null) {
				View currentList = activity.findViewById(R.id.report_list_portrait);
				ViewGroup parent = ((ViewGroup)currentList.getParent());
				parent.removeView(currentList);
				reportList = (AbsListView)activity.getLayoutInflater().inflate(
						R.layout.report_grid, parent, false);
				parent.addView(reportList);
			}
			int speedSignWidth	= 
					activity.getResources().getDimensionPixelSize(R.dimen.guidance_speed_sign);
			// The handle is moved by half the speed sign width.
			drawer.setHandleOffset(speedSignWidth/2);
		} else {
			reportList = (AbsListView)activity.findViewById(R.id.report_list_portrait);
		}
		
		
		// Tapping the header while the drawer is open acts as back, returning from a detail to the
		// menu.
		activity.findViewById(R.id.report_menu_header).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(drawer.isOpened())
					goBack(true);
			}
		});
		
		
		animationDuration = activity.getResources().getInteger(android.R.integer.config_shortAnimTime);
		int handleWidth = activity.getResources().getDimensionPixelSize(R.dimen.report_drawer_handle_width);		
		
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);		
		int height = metrics.heightPixels;		
		int width = metrics.widthPixels;
			
		// Integer division truncates. Landscape, width 720, handle 40: menu 720/3-40 = 200, detail
		// 720/9-40 = 40. Default case, width 480, handle 40: menu 480/2-40 = 200, detail 480/3-40
		// = 120.
		if(isLandscape && width <= 720) {
			menuOffset = width/3;
			menuOffset-= handleWidth;
			detailOffset = width/9;
			detailOffset -= handleWidth;	
			
		} else {
			//Default settings
			menuOffset = width/2;
			menuOffset-= handleWidth;
			detailOffset = width/3;
			detailOffset -= handleWidth;			
		}
		
		drawer.setContentWidth(menuOffset);
		isSmallScreen = height <= 700;
		
		
		// Looks the list up again if it is null and gives up if it still can't be found; otherwise
		// the tapped item's ReportState drives transitionTo.
		OnItemClickListener listener = new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				if(reportList == null)
					reportList = (AbsListView)activity.findViewById(
						isLandscape ? R.id.report_list_landscape : R.id.report_list_portrait);
				
				if(reportList == null)
					return;
				ReportState clickedState = ((ReportMenuItem)parent.getItemAtPosition(position)).getState();
				
				transitionTo(clickedState);
				
			}
			
		};
		
		menuAdapter = new ReportMenuAdapter(activity,
				R.layout.list_item_report_menu);

		int iconId;
		int menuTextId;
		int detailLayout;
		View detailWrapper;
		WheelView speedWheel;
		WheelView turnRestrictionWheel;
		WheelView issueTypeWheel;
		SpeedWheelAdapter speedAdapter;
		ArrayWheelAdapter restrictionAdapter;
		ArrayWheelAdapter issueTypeAdapter;
		CountdownText countdown;

		// MENU is skipped because it is the list itself, not a detail; each other available state
		// gets a menu entry and one hidden detail layout in menuLayout.
		for(final ReportState menuItem : ReportState.values()) {
			if(menuItem != ReportState.MENU && menuItem.isAvailable(platform)) {
				menuTextId = menuItem.getMenuTextId();
				iconId = menuItem.getIconId();
				
				menuAdapter.addItem(new ReportMenuItem(this, menuItem.getId(), menuTextId, iconId));
				//Add every detail layout to the menuLayout
				detailLayout = getLayoutId(menuItem);
				detailWrapper = activity.getLayoutInflater().inflate(detailLayout, drawer, false);
				View sendbutton = detailWrapper.findViewById(R.id.send_button);
				sendbutton.setOnClickListener(sendListener);
				View saveLater = detailWrapper.findViewById(R.id.later_button);
				saveLater.setOnClickListener(saveLaterListener);
				
				// The view id is set to the layout resource id; every later lookup of a detail
				// uses findViewById(getLayoutId(state)), so both must give the same value.
				detailWrapper.setId(getLayoutId(menuItem));
				detailWrapper.setVisibility(View.INVISIBLE);
				// Adding the detail to menuLayout here is what lets the activity-wide lookups
				// below, such as the MAP_ISSUE send button, find its children.
				menuLayout.addView(detailWrapper);
				
				countdown = (CountdownText) detailWrapper.findViewById(R.id.countdown_text);
				// menuItem is final in the loop, so each countdown listener hides the countdown of
				// its own detail when it ends.
				countdown.setOnCountdownListener(new OnCountdownListener() {
					@Override
					public void onCountdownEnd() {
						((CountdownText)activity.findViewById(getLayoutId(menuItem))
								.findViewById(R.id.countdown_text)).setVisibility(View.GONE);
					}
				});
				countdown.setup(10,
						0xFFF9F9F9,
						0xFF807F80/*grey*/,
						activity.getResources().getColor(R.color.COL_BRAND),
						0xFFF9F9F9);

				
				
				switch(menuItem) {
				case TURN_RESTRICTION:
					/**
					 * Turn restriction layout
					 */
					if(isSmallScreen)
						((EditText)detailWrapper.findViewById(R.id.turn_text_message)).setMinLines(2);
					else
						((EditText)detailWrapper.findViewById(R.id.turn_text_message)).setMinLines(3);
					
					((EditText)detailWrapper.findViewById(R.id.turn_text_message)).addTextChangedListener(new TextWatcher() {
						
						@Override
						public void onTextChanged(CharSequence s, int start, int before, int count) {
							// Only a non-empty text fades the countdown; clearing the field does
							// not bring it back.
							boolean hasInput = s.length()!= 0;
							CountdownText countdownText = (CountdownText)activity
									.findViewById(getLayoutId(ReportState.TURN_RESTRICTION))
									.findViewById(R.id.countdown_text);
							if(countdownText.getVisibility() == View.VISIBLE && hasInput)
								countdownText.startAnimation(countdownFadeOut);
							
								
						}
						
						@Override
						public void beforeTextChanged(CharSequence s, int start, int count,
						        int after) {}
						
						@Override
						public void afterTextChanged(Editable s) {}
					});
					
					turnRestrictionWheel = (WheelView)detailWrapper.findViewById(R.id.turn_restriction_header);
							
					// The wheel index, not the text shown, is what the send and later listeners
					// store as the report's category.
					restrictionAdapter = new ArrayWheelAdapter(activity, Report.TURN_RESTRICTION_TYPES);
					restrictionAdapter.setTextColor(activity.getResources().getColor(R.color.COL_NOTIFICATION_FG));
					restrictionAdapter.setTextSize((isSmallScreen ?  18 : 20 ));
					turnRestrictionWheel.addScrollingListener(new OnWheelScrollListener() {
						
						@Override
						public void onScrollingStarted(WheelView wheel) {
							CountdownText text= ((CountdownText)activity.findViewById(getLayoutId(ReportState.TURN_RESTRICTION))
									.findViewById(R.id.countdown_text));
							if(text.getVisibility() == View.VISIBLE)
								text.startAnimation(countdownFadeOut);
						}
				});
					turnRestrictionWheel.setCyclic(false);
					turnRestrictionWheel.setViewAdapter(restrictionAdapter);
					turnRestrictionWheel.setWheelBackground(R.drawable.wheel_bg);
					turnRestrictionWheel.setWheelForeground(R.drawable.wheel_val);
					turnRestrictionWheel.setVisibleItems(3);
					turnRestrictionWheel.setShadowColor(0xFFF9F9F9, 0xEEF9F9F9,
					0x00F9F9F9);
					turnRestrictionWheel.setCurrentItem(0);
					break;
				case MAP_ISSUE:
					/**
					 * Map issue layout
					 */


					if(isSmallScreen)
						((EditText)detailWrapper.findViewById(R.id.issue_text_message)).setMinLines(2);
					else
						((EditText)detailWrapper.findViewById(R.id.issue_text_message)).setMinLines(3);
					
					
					
					// The issue send button starts disabled and is enabled only while the comment
					// text is non-empty.
					activity.findViewById(getLayoutId(ReportState.MAP_ISSUE)).findViewById(R.id.send_button).setOnClickListener(sendListener);
					activity.findViewById(getLayoutId(ReportState.MAP_ISSUE)).findViewById(R.id.send_button).setEnabled(false);
					
					((EditText)detailWrapper.findViewById(R.id.issue_text_message)).addTextChangedListener(new TextWatcher() {
						
						@Override
						public void onTextChanged(CharSequence s, int start, int before, int count) {
							boolean hasInput = s.length()!= 0;
							CountdownText countdownText = (CountdownText)activity
									.findViewById(getLayoutId(ReportState.MAP_ISSUE))
									.findViewById(R.id.countdown_text);
							if(countdownText.getVisibility() == View.VISIBLE && hasInput)
								countdownText.startAnimation(countdownFadeOut);
							
							((TextView)activity.findViewById(R.id.issue_text_message)).setError(null);
							
							if(hasInput)
								activity.findViewById(getLayoutId(ReportState.MAP_ISSUE)).findViewById(R.id.send_button).setEnabled(true);
							else
								activity.findViewById(getLayoutId(ReportState.MAP_ISSUE)).findViewById(R.id.send_button).setEnabled(false);
								
						}
						
						@Override
						public void beforeTextChanged(CharSequence s, int start, int count,
						        int after) {}
						
						@Override
						public void afterTextChanged(Editable s) {}
					});
					
					
					issueTypeWheel = (WheelView)detailWrapper.findViewById(R.id.issue_header);
					issueTypeAdapter = new ArrayWheelAdapter(activity, Report.ISSUE_TYPES);
					issueTypeAdapter.setTextSize((isSmallScreen ?  18 : 20 ));
		            issueTypeWheel.addScrollingListener(new OnWheelScrollListener() {
						
						@Override
						public void onScrollingStarted(WheelView wheel) {
							CountdownText text= ((CountdownText)activity.findViewById(getLayoutId(ReportState.MAP_ISSUE))
									.findViewById(R.id.countdown_text));
							if(text.getVisibility() == View.VISIBLE)
								text.startAnimation(countdownFadeOut);
						}
				});
		            issueTypeWheel.setCyclic(false);
		            issueTypeWheel.setViewAdapter(issueTypeAdapter);
		            issueTypeWheel.setWheelBackground(R.drawable.wheel_bg);
		            issueTypeWheel.setWheelForeground(R.drawable.wheel_val);
		            issueTypeWheel.setVisibleItems(3);
		            issueTypeWheel.setShadowColor(0xFFF9F9F9, 0xEEF9F9F9,
							0x00F9F9F9);
		            issueTypeWheel.setCurrentItem(0);
					break;
					
				case SPEED_LIMIT:
					speedWheel = (WheelView)detailWrapper.findViewById(R.id.speed_limit);
					int resource = R.layout.report_speed_text_item;
					if(isSmallScreen)
						resource = R.layout.report_speed_text_item_small;
					
					// The send listeners turn the wheel index into a limit by multiplying by 5.
					speedAdapter = new SpeedWheelAdapter(activity, 130, 5, resource);
					speedWheel.addScrollingListener(new OnWheelScrollListener() {
						
						@Override
						public void onScrollingStarted(WheelView wheel) {
							CountdownText text= ((CountdownText)activity.findViewById(getLayoutId(ReportState.SPEED_LIMIT))
									.findViewById(R.id.countdown_text));
							if(text.getVisibility() == View.VISIBLE)
								text.startAnimation(countdownFadeOut);
						}
						});
					speedWheel.setViewAdapter(speedAdapter);
					speedWheel.setVisibleItems(5);
					speedWheel.setWheelBackground(R.drawable.wheel_bg);
					speedWheel.setDrawShadows(true);
					speedWheel.setWheelForeground(R.drawable.icon_frame_speed_limit);
					speedWheel.setShadowColor(0xFFF9F9F9, 
							0xEEF9F9F9,
							0x00F9F9F9);
					// Index 3 is the starting choice, which a send turns into a limit of 3*5 = 15.
					speedWheel.setCurrentItem(3);
					break;
				}
			}
			
		}//end for-loop
		
		reportList.setOnItemClickListener(listener);
		// The landscape list is always a GridView, either from the layout or from the report_grid
		// swap above.
		if(isLandscape)
			((GridView)reportList).setNumColumns(2);
		
		if(reportList instanceof android.widget.ListView) 
			((ListView)reportList).setAdapter(menuAdapter);
		else
			((GridView)reportList).setAdapter(menuAdapter);
		
		// A TextSwitcher accepts at most two children, so the old ones are removed before two
		// fresh header views are added on each build.
		headerSwitcher.removeAllViews();
		

        TextView headerText = (TextView) activity.getLayoutInflater().inflate(R.layout.report_menu_header_text, null);
        headerSwitcher.addView(headerText);

        headerText = (TextView) activity.getLayoutInflater().inflate(R.layout.report_menu_header_text, null);
        headerSwitcher.addView(headerText);
		
        headerSwitcher.setInAnimation(activity, android.R.anim.fade_in);
        headerSwitcher.setOutAnimation(activity, android.R.anim.fade_out);
        headerSwitcher.setCurrentText(activity.getString(R.string.REPORT_MENU_HEADER));
		
		// A 300 ms fade; when it ends the countdown of the current detail is hidden and reset, and
		// nothing is done if the menu is shown by then.
		countdownFadeOut = new AlphaAnimation(1, 0f);
		countdownFadeOut.setInterpolator(new AccelerateInterpolator());
		countdownFadeOut.setDuration(300);
		countdownFadeOut.setAnimationListener(new AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {	}
			
			@Override
			public void onAnimationRepeat(Animation animation) { }
			
			@Override
			public void onAnimationEnd(Animation animation) {
				if(state != ReportState.MENU) {
					CountdownText counter = (CountdownText)activity.findViewById(getLayoutId(state))
						.findViewById(R.id.countdown_text);
						counter.setVisibility(View.GONE);
						counter.reset();
				}	
			}
		});
		
		// The list is made visible at the start, since listFadeOut and onDrawerClosed leave it
		// INVISIBLE otherwise.
		listFadeIn = new AlphaAnimation(0f, 1.0f);
		listFadeIn.setInterpolator(new LinearInterpolator());
		listFadeIn.setDuration(animationDuration);
		listFadeIn.setAnimationListener(new AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				reportList.setVisibility(View.VISIBLE);
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) { }
			
			@Override
			public void onAnimationEnd(Animation animation) {
			}
		});
		
		// An alpha animation does not change visibility on its own, so the list is set INVISIBLE
		// at the end or it would reappear.
		listFadeOut = new AlphaAnimation(1f, 0);
		listFadeOut.setInterpolator(new AccelerateInterpolator());
		listFadeOut.setDuration(animationDuration);
		listFadeOut.setAnimationListener(new AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) { }
			
			@Override
			public void onAnimationRepeat(Animation animation) { }
			
			@Override
			public void onAnimationEnd(Animation animation) {
				reportList.setVisibility(View.INVISIBLE);
			}
		});
		
		// Shows the detail at the start; for a map issue it adds the comment prompt as an error
		// once the fade has finished.
		detailFadeIn = new AlphaAnimation(0, 1);
		detailFadeIn.setInterpolator(new DecelerateInterpolator());
		detailFadeIn.setDuration(animationDuration);
		detailFadeIn.setAnimationListener(new AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				activeView.setVisibility(View.VISIBLE);
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) { }
			
			@Override
			public void onAnimationEnd(Animation animation) {
				if(state == ReportState.MAP_ISSUE) 
					((TextView)activity.findViewById(R.id.issue_text_message)).setError(
							activity.getString(R.string.NO_COMMENT_INFO));
				
			}
		});
		
		// activeView is read when the fade ends, so it hides whichever detail is current at that
		// moment.
		detailFadeOut = new AlphaAnimation(1, 0);
		detailFadeOut.setInterpolator(new LinearInterpolator());
		detailFadeOut.setDuration(animationDuration);
		detailFadeOut.setAnimationListener(new AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) { }
			
			@Override
			public void onAnimationRepeat(Animation animation) { }
			
			@Override
			public void onAnimationEnd(Animation animation) {
				activeView.setVisibility(View.INVISIBLE);
			}
		});	
	}
	
	
	/**
	 * On square screens it looks for a layout named after the base layout with "_square" appended;
	 * getIdentifier returns 0 when there is none, and the base layout is used.
	 */
	private int getLayoutId(ReportState menuItem) {
		if(activity.isSquareScreen()) {
			Resources r = activity.getResources();
			int alternateId = r.getIdentifier(
					r.getResourceEntryName(menuItem.getLayoutId()) + "_square", "layout", activity.getPackageName());
			if(alternateId != 0)
				return alternateId;
		}
		return menuItem.getLayoutId();
	}
	
	/**
	 * drawer is only set by buildMenu, so this and setDrawerOpen need it to have run.
	 */
	public final boolean isOpened() {
		return drawer.isOpened();
	}
	
	public final void setDrawerOpen(boolean open) {
		if(open)
			drawer.animateOpen();
		else
			drawer.animateClose();
	}

	
	private OnClickListener noCommentListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			((TextView)activity.findViewById(R.id.issue_text_message)).setError(
					activity.getString(R.string.NO_COMMENT_INFO));

		}
	};
	
	/**
	 * From a detail this goes back to the menu inside the drawer; from the menu it calls
	 * setDrawerOpen(true).
	 */
	public final void goBack(boolean showAnimation) {

		if(state != ReportState.MENU) {
			transitionTo(ReportState.MENU);
		} else {
			setDrawerOpen(true);
		}
	}
	
	/**
	 * Every detail state goes through showDetail; MENU reverses the cross-fade and needs
	 * activeView to be set already.
	 */
	private void transitionTo(ReportState menuItem) {
		
		switch(menuItem) {
		case SPEED_LIMIT: {
			
			WheelView speedWheel= (WheelView)activity.findViewById(R.id.speed_limit);
			boolean isImperial = AppContext.getInstance().settings.isImperial();
			float speed = AppContext.getInstance().gps.getLocation().speed;
			if(isImperial)
				speed = (speed*62f)/100f;
			// The speed is divided by 5 and truncated, and sending multiplies by 5 again. Imperial
			// users get mph: 80 km/h is 80*62/100 = 49.6, 49.6/5 = 9.92, so 9 is passed; a send then
			// reports 9*5 = 45. Metric users keep km/h.
			speedWheel.setCurrentItem((int)(speed/5.0f));
			showDetail(menuItem);
			break;
		}
		case MAP_ISSUE: {
			showDetail(menuItem);
			break;
		}
		case TURN_RESTRICTION:
			showDetail(menuItem);
			break;
    	
		case MENU: {
			// The header goes back to the menu title, the detail fades out, the list fades in and
			// the drawer widens to menuOffset.
			headerSwitcher.setText(activeView.getResources().getString(
					R.string.REPORT_MENU_HEADER));
			activeView.startAnimation(detailFadeOut);
			reportList.startAnimation(listFadeIn);
			drawer.animateContentWidth(menuOffset);
			clearTextFields();
			state = ReportState.MENU;
			break;
		}
		}
	}
	
	/**
	 * Puts up a detail: header title, activeView, a started countdown, the cross-fade, the
	 * narrower drawer and finally the new state.
	 */
	private void showDetail(ReportState menuItem) {
		headerSwitcher.setText(activity.getString(menuItem.getTitleId()));
		activeView = activity.findViewById(getLayoutId(menuItem));
		CountdownText countdown = (CountdownText)activeView.findViewById(R.id.countdown_text);
		countdown.setVisibility(View.VISIBLE);
		
		//Place the counter next to the later button
		int headerRight = activity.findViewById(R.id.issue_header).getRight();
		int detailRight = activity.findViewById(getLayoutId(menuItem)).getRight();
		int detailBottom = activity.findViewById(getLayoutId(menuItem)).getBottom();
		int laterTop = activity.findViewById(getLayoutId(menuItem)).findViewById(R.id.later_button).getTop();
		int rightMargin = detailRight
				- activity.findViewById(getLayoutId(menuItem)).findViewById(R.id.later_button).getRight();
		int bottomMargin = detailBottom - laterTop;
		// In landscape the right margin is also reduced by the right edge of the issue header.
		if(isLandscape)
			rightMargin -= headerRight;
		
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)countdown.getLayoutParams();
		// If the layout params are missing, an error is logged and the countdown still starts
		// unpositioned.
		if(params != null) {
			params.rightMargin = rightMargin;
			params.bottomMargin = bottomMargin - countdown.getHeight();
		} else {
			Log.e(ReportComponent.class.getSimpleName(),
					"Unable to position counter, because its RelativeLayout.LayoutParams was null.");
		}
		countdown.start();
		activeView.startAnimation(detailFadeIn);
		reportList.startAnimation(listFadeOut);
		drawer.animateContentWidth(detailOffset);
		state = menuItem;
	}
	
	/**
	 * Builds a report with id -1 from the widgets of the current state, adds the position and
	 * source id stored when the drawer opened, sends it through ConsumeRequest with a
	 * SendReportCallback, then calls setDrawerOpen(true).
	 */
	private OnClickListener sendListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			GeoPosition geoPosition = ReportLocationStore.getInstance(activity).getPosition();
			long sourceGuid = ReportLocationStore.getInstance(activity).getSourceId();
			ReportSource source = new ReportSource(sourceGuid);
			
			Report report;
			
			switch(state) {			
			case SPEED_LIMIT:
				report = new Report(-1, Report.TYPE_SPEED_LIMIT);
				WheelView wheel = (WheelView)activity.findViewById(R.id.speed_limit);
				// The wheel index is multiplied by 5, so index 9 is sent as 45.
				report.setSpeedLimit(wheel.getCurrentItem() * 5);
				break;
				
			case TURN_RESTRICTION:
				
				String description = ((EditText)activity.findViewById(R.id.turn_text_message))
						.getText().toString();
				int restriction = ((WheelView)activity.findViewById(R.id.turn_restriction_header))
						.getCurrentItem();
				report = new Report(-1, Report.TYPE_TURN_RESTRICTION);
				report.setDescription(description);
				report.setCategory(restriction);
				break;
				
			case MAP_ISSUE:
				
				description = ((EditText)activity
						.findViewById(R.id.issue_text_message)).getText().toString();
				int type = ((WheelView)activity.findViewById(R.id.issue_header)).getCurrentItem();
				report = new Report(-1, Report.TYPE_MAP_ISSUE);
				report.setDescription(description);
				report.setCategory(type);
				
				break;
				
			// Only MENU reaches this case; it shows a failure toast and returns without sending.
			default:
				Toast.makeText(activity, activity.getString(R.string.SEND_REPORT_FAIL),
						Toast.LENGTH_SHORT).show();
				Log.e(ReportComponent.class.getSimpleName(), 
						"Tried to save a report in an invalid state " + state);
				return;
			}//end switch
			report.setPosition(geoPosition);
			report.setSource(source);
			ConsumeRequest.send(new Report[] { report }, new SendReportCallback(ReportComponent.this, report));
			setDrawerOpen(true);
		}
	};//end submit listener
	/**
	 * Same report building as sendListener, but the report is handed to SaveReportTask with false
	 * and not sent.
	 */
	View.OnClickListener saveLaterListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			GeoPosition geoPosition = ReportLocationStore.getInstance(activity).getPosition();
			long sourceGuid = ReportLocationStore.getInstance(activity).getSourceId();
			ReportSource source = new ReportSource(sourceGuid);
			
			Report report;
			
			switch(state) {
			case SPEED_LIMIT:
				report = new Report(-1, Report.TYPE_SPEED_LIMIT);
				report.setSpeedLimit(((WheelView)activity.findViewById(R.id.speed_limit)).getCurrentItem() * 5);
				break;
				
			case TURN_RESTRICTION:
				report = new Report(-1, Report.TYPE_TURN_RESTRICTION);
				report.setDescription(((EditText)activity.findViewById(R.id.turn_text_message))
						.getText().toString());
				report.setCategory(((WheelView)activity.findViewById(R.id.turn_restriction_header)).getCurrentItem());
				break;
				
			case MAP_ISSUE:
				report = new Report(-1, Report.TYPE_MAP_ISSUE);
				report.setDescription(((EditText)activity.findViewById(R.id.issue_text_message))
						.getText().toString());
				report.setCategory(((WheelView)activity.findViewById(R.id.issue_header)).getCurrentItem());
				break;
				
			// Reached in MENU; it shows the save-failure toast and stores nothing.
			default:
				Toast.makeText(activity, activity.getString(R.string.SAVE_REPORT_FAIL),
						Toast.LENGTH_SHORT).show();
				Log.e(ReportComponent.class.getSimpleName(), 
						"Tried to save a report in an invalid state " + state);
				return;
			}//end switch
			report.setPosition(geoPosition);
			report.setSource(source);
			new SaveReportTask(ReportComponent.this, false).execute(new Report[] { report });
			setDrawerOpen(true);
		}
	};
	
	
	/**
	 * Empties both comment fields. If a state's layout was never added, its field lookup gives
	 * null and setText throws; the exception is only logged, and when the turn field throws, the
	 * issue field is not cleared.
	 */
	void clearTextFields() {
		try {

			EditText text = (EditText)activity.findViewById(R.id.turn_text_message);
			text.setText(""); 
			text = (EditText)activity.findViewById(R.id.issue_text_message);
			text.setText(""); 
			
		} catch(Exception e) {
			Log.w(ReportComponent.class.getSimpleName(),
					"Failed to clear text fields", e);
		}
	}
	
	/**
	 * A loader that is null or not running is left alone.
	 */
	public final void cancelLoading() {
		if(reportLoader != null && reportLoader.isRunning()) {
			reportLoader.cancel();
		}
	}

}
