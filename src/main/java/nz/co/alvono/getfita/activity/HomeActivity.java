/*
 * Shows the user's programs in a pull-to-refresh list and sends taps to a program, to messages or
 * to sign-out. populateView reads the programs from Store, sorts them and clears _canRefresh when
 * any program is started but not completed. That flag then blocks pull-to-refresh syncing and
 * changes the wording of the sign-out warning. A successful sync clears the "dirty" preference and
 * rebuilds the list. A broadcast receiver, registered in onResume and unregistered in onPause,
 * only re-checks that preference to show or hide the refresh notice. Signing out calls the API,
 * then resets the user and local files before opening the sign-in screen.
 */
package nz.co.alvono.getfita.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;

import nz.co.alvono.getfita.R;
import nz.co.alvono.getfita.adapter.ProgramAdapter;
import nz.co.alvono.getfita.app.GetFita;
import nz.co.alvono.getfita.datastore.FileAccess;
import nz.co.alvono.getfita.datastore.Store;
import nz.co.alvono.getfita.models.Completion;
import nz.co.alvono.getfita.models.GFAPIClient;
import nz.co.alvono.getfita.models.GFProgram;
import nz.co.alvono.getfita.models.GFUser;
import nz.co.alvono.getfita.view.TimerView;

public class HomeActivity extends ScreenOnActivity {
	
	private PullToRefreshListView _listView;
	private ProgramAdapter _adapter;
	
	/**
	 * True while no program is in progress. populateView recomputes it each time, so it reflects
	 * the list last shown rather than live Store state.
	 */
	private boolean _canRefresh = true;
	
	private TimerView _timerView;	
	
	private ProgressDialog _progress;
	
	private BroadcastReceiver _broadcastReceiver = null;
	/**
	 * Makes sure registerReceiver and unregisterReceiver each run once per resume/pause pair.
	 * Unregistering a receiver that is not registered throws IllegalArgumentException.
	 */
	private Boolean _isRegistered = false;
	
	/**
	 * Created with the activity on the main thread; broadcast handling is posted through it to the
	 * main looper queue.
	 */
	private Handler _handler = new Handler();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home);
		
		_listView = (PullToRefreshListView) findViewById(R.id.programList);
		_listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{			
			@Override
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id)
			{
				// Only the program's id goes into the intent, so ProgramActivity loads the program
				// from Store itself.
				final GFProgram program = (GFProgram) _adapter.getItem(position);
				Intent intent = new Intent(HomeActivity.this, ProgramActivity.class);
				intent.putExtra(Extras.PROGRAM_ID, program.getId());
				startActivity(intent);
				overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);				
			}		
		});
		
		final ImageButton messageBtn = (ImageButton) findViewById(R.id.messageBtn);
		messageBtn.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(HomeActivity.this, MessagesActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);				
			}
		});
		
		final Button signoutBtn = (Button) findViewById(R.id.signoutBtn);
		signoutBtn.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				View signOutDialogView = LayoutInflater.from(HomeActivity.this).inflate(R.layout.sign_out_dialog, null);
				
				// When a started but unfinished program exists, the layout's default text is
				// replaced with a warning that unsubmitted progress will be lost.
				if(!_canRefresh) {
					TextView signoutTxt = (TextView) signOutDialogView.findViewById(R.id.signoutTxt);
					signoutTxt.setText("You have a workout that has not been submitted. If you signout you will lose your recorded progress.\n\nReally Signout?");					
				}

				final AlertDialog signOutDialog = new AlertDialog.Builder(HomeActivity.this, android.R.style.Theme_DeviceDefault_Dialog_NoActionBar).create();
				signOutDialog.setView(signOutDialogView);
				// A fully transparent window background lets the inflated layout draw its own
				// dialog shape.
				signOutDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
				
				View yesBtn = signOutDialogView.findViewById(R.id.yes);
				yesBtn.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						signOutDialog.dismiss();
						
						_progress.setMessage("Signing out");
				        _progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				        _progress.setIndeterminate(true);
				        _progress.setCancelable(false);
				        _progress.show();
						
						// The completion ignores its argument, so local state is cleared and the
						// user is sent to sign-in whatever the server replied.
						GFAPIClient.instance.signOut(new Completion() {
							public void done(Object object) {
								if(_progress != null && _progress.isShowing()) {
									_progress.dismiss();
								}
				                // The user and stored files are reset first, then sign-in is
				                // started, and finish removes this screen so Back cannot return to
				                // the old list.
				                GFUser.reset();
				                FileAccess.clean();
				                Intent intent = new Intent(HomeActivity.this, SignInActivity.class);
				                startActivity(intent);
				                finish();
							}
						});						
					}
				});
				
				View noBtn = signOutDialogView.findViewById(R.id.no);
				noBtn.setOnClickListener(new View.OnClickListener() {					
					@Override
					public void onClick(View v) {
						signOutDialog.dismiss();						
					}
				});
				
				signOutDialog.show();		
			}
		});
		
		_listView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Syncing runs only when the last populateView found no program in progress.
				if(_canRefresh) {
					GFAPIClient.instance.sync(new Completion() {
						public void done(Object error) {
							// The refresh indicator is closed whatever the outcome. A non-null
							// argument is treated as an error and leaves both the list and the
							// dirty flag unchanged.
							_listView.onRefreshComplete();
							
							if(error == null) {								 
								SharedPreferences prefs = GetFita.context().getSharedPreferences("GetFita", Context.MODE_PRIVATE);
								SharedPreferences.Editor editor = prefs.edit();
								// Clearing dirty before the posted testShowMessage runs makes that
								// call hide the refresh notice.
								editor.putBoolean("dirty", false);
								editor.commit();
								
								Handler h = new Handler();
								// The notice check and the list rebuild are posted as a Runnable
								// instead of running inside the sync callback.
								h.post(new Runnable() {
									@Override
									public void run() {
										testShowMessage();
										populateView();				
									}
								});
							};
						}
					});
				} else {
					
					Handler handler = new Handler();
					// After 300 ms the pull indicator is closed and a dialog explains why syncing
					// is blocked.
					handler.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							_listView.onRefreshComplete();
							showCannotDialog();							
						}
					}, 300);
				}
			}
		});
		
		// One progress dialog, created here, is reused by the sign-out flow.
		_progress = new ProgressDialog(this);
		
		_timerView = (TimerView)findViewById(R.id.timerView);	
		_timerView.setVisibility(View.VISIBLE);

		// A push about a new program marks the data dirty; the notice is shown on the main thread.
		_broadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				_handler.post(new Runnable() {
					@Override
					public void run() {
						// Only the notice is updated here. The list itself is rebuilt only after a
						// refresh or on resume.
						testShowMessage();
					}
				});
			}
		};
	}
	
	/**
	 * Shown only when a pull-to-refresh is refused because a program is in progress. Its single
	 * button just dismisses it.
	 */
	private void showCannotDialog() {
		View dialogView = LayoutInflater.from(this).inflate(R.layout.submit_cannot_dialog, null);
		final AlertDialog dialog = new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_NoActionBar).create();
		dialog.setView(dialogView);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
		
		View yesBtn = dialogView.findViewById(R.id.yes);
		yesBtn.setOnClickListener(new View.OnClickListener() {					
			@Override
			public void onClick(View v) {
				dialog.dismiss();						
			}
		});
		
		dialog.show();
	}

	/**
	 * Shows the "refresh to see" notice while a push has marked the data dirty.
	 */
	private void testShowMessage() {
		// Reads the same "GetFita" preferences file that the sync callback writes. A missing key
		// counts as clean.
		boolean dirty = getSharedPreferences("GetFita", Context.MODE_PRIVATE).getBoolean("dirty", false);
		findViewById(R.id.refreshView).setVisibility(dirty ? View.VISIBLE : View.GONE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		if(!_isRegistered) {
			registerReceiver(_broadcastReceiver, new IntentFilter("GetFita.newProgram"));
			_isRegistered = true;
		}
		// Running both on every resume picks up changes made on other screens, such as a program
		// started or submitted, and recomputes _canRefresh.
		testShowMessage();
		populateView();
	}

	@Override
	protected void onPause() {
		super.onPause();

		if(_isRegistered) {
			unregisterReceiver(_broadcastReceiver);
			_isRegistered = false;
		}
	}
	
	private void populateView() {
		_canRefresh = true;
		// Collections.sort reorders whatever list Store.programs returns, using GFProgram's own
		// ordering.
		List<GFProgram> programs = Store.programs();
		Collections.sort(programs);
		
		for(GFProgram p: programs) {
			// For example, A (started and completed) plus B (started, not completed) gives false
			// because of B. If no program has been started, the flag stays true.
			if(p.started() && !p.completed()) {
				_canRefresh = false;
			}
		}
		
		// A new adapter replaces the old one each time. The item click listener reads _adapter, so
		// it always sees the latest list.
		_adapter = new ProgramAdapter(this, programs);
		_listView.setAdapter(_adapter);
	}
}
