/*
 * Runs one network speed test from this screen and then shows and stores its results. The start
 * button checks the connection, looks up a server if none is known, and runs a ping task; its
 * callback into processFinish with caller 1 starts the NDT upload/download thread. Status
 * broadcasts then switch the stage display and the arrow animations. The COMPLETE status starts a
 * traceroute that probes each hop count on its own thread, and when every hop has reported,
 * completed() shows the results and saves them. The shared state is the Result object, the testing
 * flag in Constants, the static hostName and city, and the clipLevel and arrow flags used by all
 * three animations.
 */
package com.quavinix.speedtestpro.test;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ClipDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quavinix.speedtestlibrary.ConnectionHelpers;
import com.quavinix.speedtestlibrary.Constants;
import com.quavinix.speedtestlibrary.Result;
import com.quavinix.speedtestlibrary.TestService;
import com.quavinix.speedtestlibrary.async.AsyncResponse;
import com.quavinix.speedtestlibrary.async.GetExtIP;
import com.quavinix.speedtestlibrary.async.GetLocation;
import com.quavinix.speedtestlibrary.async.GetServer;
import com.quavinix.speedtestlibrary.async.QuitTest;
import com.quavinix.speedtestlibrary.async.RunPing;
import com.quavinix.speedtestlibrary.async.ServerResponse;
import com.quavinix.speedtestlibrary.freetrace.ShellPool;
import com.quavinix.speedtestlibrary.tests.NdtTest;
import com.quavinix.speedtestpro.DatabaseHandler;
import com.quavinix.speedtestpro.R;
import com.quavinix.speedtestpro.about.AboutSelectServer;
import com.quavinix.speedtestpro.history.HistoryFragment;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Future;
import java.util.regex.Pattern;

@SuppressWarnings("unused")
public class SpeedTestFragment extends Fragment implements AsyncResponse, ServerResponse {

	private static final String mTAG = "SpeedTestFragment";

	/**
	 * View Construction Elements
	 */
	private static Activity mActivity;
	private View mView;

	RelativeLayout testingLayout, resultsLayout, connectionInfo, animationArrows, numbersLayout;
	/**
	 * Starts as an unstarted thread so isAlive() in onPause and the QuitTest hand-off work before
	 * any test has run, with no null check.
	 */
	private Thread test = new Thread();
	TextView connectionName, serverName, speedText, bytesText, decText, stageName;
	ImageView connectionIcon, stageIcon;
	LinearLayout stageLayout;
	ProgressDialog dialog;
	AlertDialog alert;
	ImageButton button, retestButton;

	private ImageView runwayUp, runwayDown, topArrow, middleArrow, bottomArrow;
	/**
	 * Shared by the upload, download and trace animations, and reset to 0 at each stage;
	 * ClipDrawable levels run 0 to 10000, so at +500 per tick a runway fills after 20 ticks.
	 */
	private int clipLevel;
	/**
	 * Created on the main thread in onCreateView, so every animation Runnable posted to it runs on
	 * the UI thread.
	 */
	private Handler animationHandler;
	private ClipDrawable runwayClipUp, runwayClipDown;

	RelativeLayout runwayDisplay;

	/**
	 * Results layout elements
	 */
	private TextView uploadNumber, uploadDecimal, downloadNumber, downloadDecimal, pingText, traceText, resultNetwork, resultServer;
	private ImageView resultNetworkIcon;

	/**
	 * Network Test Helpers
	 */
	boolean saved;
	/**
	 * Replaced in onResume and on retest; connection info, the ping task, NdtTest, GetLocation,
	 * GetExtIP and the traceroute all write into it before it is displayed and saved.
	 */
	private Result result;

	/**
	 * Server selection vars
	 */
	public static String hostName = null;
	public static String city;
	public static boolean serverUpdated = false;

	/**
	 * Set from the server-change broadcast; it is static, so every instance sees the last choice.
	 */
	public static int serverNo;

	/**
	 * Broadcast receiver - follows status of test
	 */
	BroadcastReceiver statusReceiver;
	/**
	 * Registered only while the fragment is stopped (onStop) and removed again in onResume or
	 * onDestroy, so server changes made on another screen are caught.
	 */
	BroadcastReceiver serverUpdate;

	/**
	 * Constants class
	 */
	private Constants constants;

	/**
	 * getActivity() gives null before the fragment is attached, so the activity actually used
	 * everywhere is the one stored by onAttach.
	 */
	public static SpeedTestFragment newInstance() {
		SpeedTestFragment fragment = new SpeedTestFragment();
		mActivity = fragment.getActivity();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Static, so the last attached activity is shared by every instance; dialogs, async tasks
		// and receiver registration all go through it.
		mActivity = activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// A new Constants is made per view; its testing flag decides whether the main button
		// starts or cancels.
		constants = new Constants();

		mView = inflater.inflate(R.layout.fragment_test, container, false);

		testingLayout = (RelativeLayout) mView.findViewById(R.id.testing_layout);
		resultsLayout = (RelativeLayout) mView.findViewById(R.id.results_layout);
		resultsLayout.setVisibility(RelativeLayout.INVISIBLE);

		connectionInfo = (RelativeLayout) mView
				.findViewById(R.id.connection_information);
		animationArrows = (RelativeLayout) mView
				.findViewById(R.id.animation_arrows_layout);
		numbersLayout = (RelativeLayout) mView.findViewById(R.id.numbers_display);
		stageLayout = (LinearLayout) mView.findViewById(R.id.stage_layout);

		runwayUp = (ImageView) mView.findViewById(R.id.runwayUp);
		runwayDown = (ImageView) mView.findViewById(R.id.runwayDown);
		// The casts need the runway images to be ClipDrawables in the layout; any other drawable
		// throws ClassCastException here.
		runwayClipUp = (ClipDrawable) runwayUp.getDrawable();
		runwayClipDown = (ClipDrawable) runwayDown.getDrawable();

		topArrow = (ImageView) mView.findViewById(R.id.top_arrow);
		middleArrow = (ImageView) mView.findViewById(R.id.middle_arrow);
		bottomArrow = (ImageView) mView.findViewById(R.id.bottom_arrow);

		clipLevel = 0;
		animationHandler = new Handler();

		// Test Button Click Listener
		// ########################
		button = (ImageButton) mView.findViewById(R.id.test_button);
		// The button toggles: cancel while constants reports testing, otherwise start a test.
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Setting didQuit stops startTests from launching NDT after the ping and stops
				// completed() from saving; QuitTest is given the NDT thread and reports back
				// through processFinish.
				if (constants.isTesting()) {
					button.setImageResource(R.drawable.button_test);
					testingDisplay(false);
					didQuit = true;
					QuitTest quit = new QuitTest(mActivity, mActivity.getBaseContext(),
							test);
					quit.delegate = SpeedTestFragment.this;
					quit.execute();

					// These are the traceroute hop threads, so a cancel during the trace stops
					// their blocking waits.
					for (Thread t : threads) {
						if (t.isAlive()) {
							t.interrupt();
						}
					}
					animationHandler.removeCallbacks(downloadAnimation);
					animationHandler.removeCallbacks(uploadAnimation);

				} else {
					// Refreshes the network name first so the no-connection check below sees the
					// current state.
					updateConnection();
					if (connectionName.getText() != "No Connection") {
						if (hostName == null) {
							getServer();
						}
						// Checked again because getServer may not have filled hostName yet; the
						// test only starts once a host is known.
						if (hostName != null) {
							button.setImageResource(R.drawable.button_cancel);
							constants.setTesting(true);

							testingLayout.setVisibility(RelativeLayout.VISIBLE);
							resultsLayout.setVisibility(RelativeLayout.INVISIBLE);
							runwayClipUp.setLevel(0);
							runwayClipDown.setLevel(0);

							// Cleared before the ping so the later startTests call is allowed to
							// launch NDT.
							didQuit = false;
							testingDisplay(true);
							pingDisplay();

							ping();
						}
					} else {
						AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);

						builder.setMessage("Please Check Your Network Connection")
								.setCancelable(false)
								.setPositiveButton("OK",
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int id) {
												// Uses the alert field, which is assigned below
												// before show(), so it refers to this dialog when OK
												// is pressed.
												alert.dismiss();
											}
										});

						alert = builder.create();
						alert.show();
					}
				}
			}
		});

		retestButton = (ImageButton) mView.findViewById(R.id.retest_button);
		// Retest skips the connection check and the server lookup and reuses the current hostName.
		retestButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				button.setImageResource(R.drawable.button_cancel);
				constants.setTesting(true);

				testingLayout.setVisibility(RelativeLayout.VISIBLE);
				resultsLayout.setVisibility(RelativeLayout.INVISIBLE);

				// A fresh Result is made before updateConnection so the network name and type go
				// into the new record, not the one already saved.
				result = new Result();
				updateConnection();
				testingDisplay(true);
				runwayClipUp.setLevel(0);
				runwayClipDown.setLevel(0);

				didQuit = false;

				pingDisplay();

				ping();
			}
		});


		/**
		 * Testing Page
		 */
		connectionName = (TextView) mView.findViewById(R.id.ConnectionName); // Connection
		// Name
		connectionIcon = (ImageView) mView.findViewById(R.id.ConnectionImage); // Icon
		serverName = (TextView) mView.findViewById(R.id.ServerLabel); // Server Name
		speedText = (TextView) mView.findViewById(R.id.SpeedText); // Speed numbers
		bytesText = (TextView) mView.findViewById(R.id.bytesText); // Speed "Mbps"
		decText = (TextView) mView.findViewById(R.id.decimalText); // Speed decimal

		stageName = (TextView) mView.findViewById(R.id.stageText); // Stage Name
		stageIcon = (ImageView) mView.findViewById(R.id.stageIcon); // Stage Icon

		/**
		 * Results Page
		 */
		uploadNumber = (TextView) mView.findViewById(R.id.results_upload_number);
		uploadDecimal = (TextView) mView.findViewById(R.id.results_upload_decimal);
		downloadNumber = (TextView) mView.findViewById(R.id.results_download_number);
		downloadDecimal = (TextView) mView.findViewById(R.id.results_download_decimal);
		pingText = (TextView) mView.findViewById(R.id.pingText);
		traceText = (TextView) mView.findViewById(R.id.results_trace_hops);
		resultNetwork = (TextView) mView.findViewById(R.id.results_connection_name);
		resultNetworkIcon = (ImageView) mView
				.findViewById(R.id.results_connection_image);
		resultServer = (TextView) mView.findViewById(R.id.results_server_name);

		// Only created here; onResume replaces it with a new receiver and registers that one.
		this.statusReceiver = createReceiver();

		return mView;
	}

	@Override
	public void onResume() {

		super.onResume();

		Log.d(mTAG, "SpeedTestFragment onResume");

		// Every resume returns to the idle connection view, whatever stage a test had reached.
		testingDisplay(false);

		button.setImageResource(R.drawable.button_test);

		result = new Result();
		updateConnection();
		if (connectionName.getText() != "No Connection") {
			// A lookup runs if either the host or the city is missing; otherwise the stored city
			// is shown as is.
			if (hostName == null || city == null) {
				getServer();
			} else {
				serverName.setText("Server: " + city);
			}
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);

			builder.setMessage("Please Check Your Network Connection")
					.setCancelable(false)
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							alert.dismiss();
						}
					});

			alert = builder.create();
			alert.show();
		}
		// Status broadcasts are heard only between onResume and onStop.
		statusReceiver = createReceiver();
		mActivity.registerReceiver(statusReceiver, new IntentFilter(
				TestService.INTENT_UPDATE_STATUS));
		// The server listener from the stopped period is removed now that the fragment is visible;
		// IllegalArgumentException is what unregisterReceiver throws for a receiver that is not
		// registered.
		if (this.serverUpdate != null) {
			try {
				mActivity.unregisterReceiver(serverUpdate);
			} catch (IllegalArgumentException e) {
				Log.d(mTAG, "Receiver Already Unregistered");
			}
			serverUpdate = null;
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// While stopped, status updates are dropped and server changes are listened for instead.
		serverUpdate = listenForServer();
		mActivity.registerReceiver(serverUpdate, new IntentFilter(
				AboutSelectServer.SERVER_UPDATE));
		if (this.statusReceiver != null) {
			try {
				mActivity.unregisterReceiver(statusReceiver);
			} catch (IllegalArgumentException e) {
				Log.d(mTAG, "Receiver Already Unregistered");
			}
			this.statusReceiver = null;
		}
	}

	/**
	 * Destroys all resources associated with speedTest
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		// The progress dialog is closed so its window does not outlive the activity.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		if (this.serverUpdate != null) {
			try {
				mActivity.unregisterReceiver(serverUpdate);
			} catch (IllegalArgumentException e) {
				Log.d(mTAG, "Receiver Already Unregistered");
			}
			serverUpdate = null;
		}
	}

	/**
	 * Test destroyed when app is paused
	 */
	@Override
	public void onPause() {
		super.onPause();
		// Only the NDT thread is interrupted here; the animations are stopped by removing their
		// callbacks.
		if (test.isAlive()) {
			test.interrupt();
		}
		removeAllCallbacks();
	}

	/**
	 * Removing a Runnable that was never posted does nothing, so this can run in any stage.
	 */
	private void removeAllCallbacks() {
		animationHandler.removeCallbacks(traceAnimation);
		animationHandler.removeCallbacks(downloadAnimation);
		animationHandler.removeCallbacks(uploadAnimation);
	}

	/**
	 * Updates the connection info on screen and changes the connection icon based
	 * on type of connection
	 */
	private void updateConnection() {
		// Index 0 is the network name, 1 the type and 2 the cellular generation; result must
		// already exist, which onResume and the retest path ensure.
		String[] connectionStatus = ConnectionHelpers
				.updateConnection(getActivity().getBaseContext());

		if (connectionStatus[0] != null) {
			connectionName.setText(connectionStatus[0]);
			result.setNetworkName(connectionStatus[0]);
		}

		if (connectionStatus[1] != null) {
			if (connectionStatus[1].equalsIgnoreCase("Wifi")) {
				connectionIcon.setImageResource(R.drawable.icon_wifi);
				result.setNetworkType("Wifi");
			} else if (connectionStatus[2] != null) {
				if (connectionStatus[2].equalsIgnoreCase("4G")) {
					connectionIcon.setImageResource(R.drawable.icon_4g);
				} else {
					connectionIcon.setImageResource(R.drawable.icon_3g);
				}
				result.setNetworkType("Cell");
			}
		}
	}

	/**
	 * Starts the async task that fetches the server information
	 */
	private void getServer() {
		// A null code asks for the default server; the progress dialog cannot be cancelled and is
		// closed in serverInformation.
		GetServer server = new GetServer(mActivity, mActivity.getBaseContext(), null);

		dialog = new ProgressDialog(mActivity, AlertDialog.THEME_HOLO_DARK);
		dialog.setTitle("Please Wait");
		dialog.setMessage("Getting Server Information");
		dialog.setCancelable(false);
		dialog.show();

		server.delegate = SpeedTestFragment.this;
		server.execute();
	}

	/**
	 * Used by the server-change receiver while the fragment is stopped, so no progress dialog is
	 * shown.
	 */
	private void getServer(String code) {
		GetServer server = new GetServer(mActivity, mActivity.getBaseContext(), code);
		server.delegate = SpeedTestFragment.this;
		server.execute();
	}

	/**
	 * Decides which display should be shown according to boolean
	 * 
	 * @param testing
	 *            TRUE: Testing Display FALSE: Connection Infomation Display
	 */
	private void testingDisplay(boolean testing) {
		if (testing) {
			connectionInfo.setVisibility(RelativeLayout.INVISIBLE);
			stageLayout.setVisibility(LinearLayout.VISIBLE);
			animationArrows.setVisibility(RelativeLayout.VISIBLE);
			numbersLayout.setVisibility(RelativeLayout.VISIBLE);
			runwayUp.setVisibility(ImageView.VISIBLE);
			runwayDown.setVisibility(ImageView.VISIBLE);
			mView.setBackgroundResource(R.drawable.background_test);
		} else {
			connectionInfo.setVisibility(RelativeLayout.VISIBLE);
			stageLayout.setVisibility(LinearLayout.INVISIBLE);
			animationArrows.setVisibility(RelativeLayout.INVISIBLE);
			numbersLayout.setVisibility(RelativeLayout.INVISIBLE);
			runwayUp.setVisibility(ImageView.INVISIBLE);
			runwayDown.setVisibility(ImageView.INVISIBLE);
			mView.setBackgroundResource(R.drawable.background_results);
			// Going back to the idle view also stops every running animation.
			removeAllCallbacks();

		}
	}

	private void pingDisplay() {
		decText.setText("");
		speedText.setText("0");
		animationArrows.setVisibility(RelativeLayout.INVISIBLE);
		stageName.setText("Ping");
		stageIcon.setImageResource(R.drawable.icon_ping);

	}

	/**
	 * Starts ping Test
	 */
	private void ping() {
		// The ping task writes straight into the speed TextViews and into result; its delegate is
		// a static field, so the last fragment assigned receives its callback.
		RunPing ping = new RunPing(mActivity, mActivity.getBaseContext(), hostName,
				speedText, bytesText, decText, constants, result);
		RunPing.delegate = SpeedTestFragment.this;
		ping.execute();
	}

	/**
	 * ** Start Upload and Download Tests (NDT)
	 */
	private void startTests() {
		Log.d(mTAG, "Start Tests Called");
		// hh is a 12-hour clock and the pattern has no AM/PM marker, so 14:05:09 is stored as
		// 02:05:09.
		String date = DateFormat.format("MM-dd-yyyy hh:mm:ss",
				new Date()).toString();
		result.setDateTime(date);

		// A cancel during the ping leaves didQuit set, so NDT is not started.
		if (!didQuit) {
			saved = false;
			/**
			 * Run Upload - Download Test
			 */
			test = new Thread(new NdtTest(hostName, mActivity, mActivity.getApplicationContext(),
					constants, speedText, bytesText, decText, result));
			// NdtTest runs off the UI thread and updates the speed views and result; its stage
			// changes come back as status broadcasts to statusReceiver.
			test.start();

			// Location lookup runs alongside the NDT thread and writes into the same Result.
			GetLocation location = new GetLocation(mActivity.getBaseContext(), result);
			location.execute();
			try {
				// Pauses the calling thread for one second after both are launched; an interrupt
				// is only printed.
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Upload Test Started.................
	 */
	private void uploading() {
		testingDisplay(true);
		stageName.setText("Upload");
		stageIcon.setImageResource(R.drawable.icon_upload);
		bytesText.setText("Mbps");
		speedText.setText("0");
		decText.setText(".00");

		topArrow.setImageResource(R.drawable.arrow_up);
		middleArrow.setImageResource(R.drawable.arrow_up);
		bottomArrow.setImageResource(R.drawable.arrow_up_highlight);

		runwayDown.setVisibility(ImageView.INVISIBLE);

		// Posting before setting the flags works because the Runnable runs later on the same
		// main-thread queue, after this method returns.
		clipLevel = 0;
		animationHandler.post(uploadAnimation);

		// With bottom set, the first tick moves the highlight to the middle arrow and the next to
		// the top, so it climbs bottom, middle, top.
		bottom = true;
		top = false;
		middle = false;

		// Fetches the external IP into result during the upload stage.
		GetExtIP extIP = new GetExtIP(mActivity.getBaseContext(), result);
		extIP.execute();
	}

	/**
	 * Download Test Started
	 */
	private void downloading() {

		// The upload loop is removed first so only one animation moves clipLevel and the arrow
		// flags.
		animationHandler.removeCallbacks(uploadAnimation);
		runwayClipUp.setLevel(0);
		// With top set, the download highlight steps top, middle, bottom and back to top.
		top = true;
		bottom = false;
		middle = false;
		clipLevel = 0;

		stageName.setText("Download");
		stageIcon.setImageResource(R.drawable.icon_download);
		speedText.setText("0");
		decText.setText(".00");

		runwayUp.setVisibility(ImageView.INVISIBLE);
		runwayDown.setVisibility(ImageView.VISIBLE);

		topArrow.setImageResource(R.drawable.arrow_down_highlight);
		middleArrow.setImageResource(R.drawable.arrow_down);
		bottomArrow.setImageResource(R.drawable.arrow_down);

		animationHandler.post(downloadAnimation);
	}

	/**
	 * Trace Test Started
	 */
	private void testCompleted() {
		// A COMPLETE status leads to the traceroute; results appear only when it ends.
		trace();
	}

	/**
	 * Reached from processFinish for any caller other than 1 and from TraceCompleted on the UI
	 * thread.
	 */
	private void completed() {
		runwayClipDown.setLevel(0);
		runwayClipUp.setLevel(0);

		testingLayout.setVisibility(RelativeLayout.INVISIBLE);
		resultsLayout.setVisibility(RelativeLayout.VISIBLE);

		button.setImageResource(R.drawable.button_test);

		constants.setTesting(false);
		result.setServer(city);
		displayResults();
		// saved is cleared only in startTests, so one NDT run is saved at most once even if
		// completion arrives twice.
		if (!didQuit && !saved) {
			saveResult();
			saved = true;
		}

	}

	/** Format Numbers and Display results **/
	private void displayResults() {
		// A value of -1 marks a measurement that was never taken.
		if (result != null) {
			if (result.getDownload() != -1) {
				// For 12.3456 the format gives "12.35", shown as "12" and ".35"; in a locale with
				// a comma separator there is no dot, so the whole "12,35" lands in the number
				// field and ".--" in the decimal field.
				String[] resultsArray = String.format("%.2f", result.getDownload())
						.split("\\.");
				downloadNumber.setText(resultsArray[0]);
				if (resultsArray.length > 1) {
					downloadDecimal.setText("." + resultsArray[1]);
				} else {
					downloadDecimal.setText(".--");
				}
			} else {
				downloadNumber.setText("--");
				downloadDecimal.setText(".--");
			}
			if (result.getUpload() != -1) {
				String[] resultsArray = String.format("%.2f", result.getUpload()).split(
						"\\.");
				uploadNumber.setText(resultsArray[0]);
				if (resultsArray.length > 1) {
					uploadDecimal.setText("." + resultsArray[1]);
				} else {
					uploadDecimal.setText(".--");
				}
			} else {
				uploadNumber.setText("--");
				uploadDecimal.setText(".--");
			}
			traceText.setText("-");
			// Hop counts are shown only for a run that was not cancelled.
			if (!didQuit && result.getTraceHops() > 0) {
				traceText.setText(Integer.toString(result.getTraceHops()));
			}
			if (result.getPingTime() != -1) {
				// Rounds to whole milliseconds, so 23.6 is shown as 24.
				pingText.setText(String.format("%.0f", result.getPingTime()));
			} else {
				pingText.setText("--");
			}
			if( result.getNetworkName() != null) {
				resultNetwork.setText(result.getNetworkName());
			} else {
				resultNetwork.setText("No Network");
			}
			if (result.getNetworkType() != null) {
				if (result.getNetworkType().equalsIgnoreCase("Wifi")) {
					resultNetworkIcon.setImageResource(R.drawable.icon_wifi);
				} else {
					// Any type other than Wifi, 4G included, gets the 3G icon here.
					resultNetworkIcon.setImageResource(R.drawable.icon_3g);
				}
			}
			if (result.getServer() != null) {
				resultServer.setText(result.getServer());
			} else {
				resultServer.setText("Not Available");
			}
		}
	}

	/**
	 * Saves results to DB
	 **/
	private void saveResult() {
		// getLastInsert returning -1 leaves the id unset; the static history call then refreshes
		// the history list.
		DatabaseHandler dh = new DatabaseHandler(mActivity.getBaseContext());
		dh.addResult(result);
		int resultId = dh.getLastInsert();
		if (resultId != -1) {
			result.setId(resultId);
		}
		HistoryFragment.displayResultList();
	}

	/**
	 * The download loop is stopped before the trace loop takes over clipLevel and runwayClipDown.
	 */
	private void trace() {
		animationHandler.removeCallbacks(downloadAnimation);

		stageIcon.setImageResource(R.drawable.icon_trace);
		stageName.setText("Trace");
		// speedText is cleared because RouteNodeDone reuses it to show the count of hops found.
		speedText.setText("");
		bytesText.setText("");
		decText.setText("");
		runwayUp.setVisibility(ImageView.INVISIBLE);
		runwayClipDown.setLevel(0);
		animationArrows.setVisibility(RelativeLayout.INVISIBLE);

		/**
		 * Tell the traceroute method to begin!
		 */
		clipLevel = 0;
		nodeCount = 0;
		startTraceRoute(hostName);

	}

	/**
	 * Called when an async task finishes; caller 1 starts the tests, any other
	 * caller shows the results
	 */
	@Override
	public void processFinish(Object result, int caller) {
		Log.d(mTAG, "Ready to Start Tests!");

		// The ping task reports with caller 1 and starts NDT; any other caller ends the test and
		// shows the results.
		if (caller == 1) {
			startTests();
		} else {
			completed();
		}
	}

	/**
	 * Listens for status changes during test.
	 */
	private BroadcastReceiver createReceiver() {
		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Log.i(mTAG, "Status change received.");
				// Status codes broadcast during the test: upload started, download started, and
				// both done so the trace begins; a missing extra counts as preparing and is ignored.
				int status = intent.getIntExtra(TestService.EXTRA_STATUS, TestService.STATUS_PREPARING);
				switch (status) {
				case TestService.STATUS_PREPARING:
					break;
				case TestService.STATUS_UPLOADING:
					uploading();
					break;
				case TestService.STATUS_DOWNLOADING:
					downloading();
					break;
				case TestService.STATUS_COMPLETE:
					testCompleted();
					break;
				// Unknown codes are only logged and do not change the display.
				default:
					Log.i(mTAG, "Test reporter not initialized.");
					break;
				}
			}
		};
		Log.i(mTAG, "Status receiver created.");
		return receiver;
	}

	private BroadcastReceiver listenForServer() {
		BroadcastReceiver receiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				Log.i(mTAG, "Server Change received.");
				// metroCode may be absent, in which case null is passed on and getServer(String)
				// makes the same lookup as the default one, without the dialog.
				String mc = intent.getStringExtra("metroCode");
				serverNo = intent.getIntExtra("serverNumber", 0);
				getServer(mc);
			}
		};
		return receiver;
	}

	/*
	 * ########################## ######### Traceroute ######### ##########################
	 */

	static List<RouteNode> routelist = new LinkedList<RouteNode>();

	/**
	 * The first character cannot be '-', and spaces and shell symbols are excluded, so a host
	 * string cannot add options or words to the ping command; "-c" fails, while a dotted address
	 * passes.
	 */
	private static final Pattern HOST_PATTERN = Pattern
			.compile("[A-Za-z0-9_.:][A-Za-z0-9_.:-]*");

	private static boolean isHostName(String name) {
		return name != null && HOST_PATTERN.matcher(name).matches();
	}

	/**
	 * Arrow state shared by the upload and download loops; the stage methods set exactly one of
	 * them to true before posting.
	 */
	boolean top;
	boolean bottom;
	boolean middle;

	private Runnable uploadAnimation = new Runnable() { // ANIMATE UPLOAD

		@Override
		public void run() {
			// Upload cycle: bottom lights the middle arrow, middle lights the top, and top wraps
			// back to the bottom.
			if (top) {
				topArrow.setImageResource(R.drawable.arrow_up);
				bottomArrow.setImageResource(R.drawable.arrow_up_highlight);
				top = false;
				bottom = true;
			} else if (middle) {
				middleArrow.setImageResource(R.drawable.arrow_up);
				topArrow.setImageResource(R.drawable.arrow_up_highlight);
				middle = false;
				top = true;
			} else {
				bottomArrow.setImageResource(R.drawable.arrow_up);
				middleArrow.setImageResource(R.drawable.arrow_up_highlight);
				bottom = false;
				middle = true;
			}
			clipLevel += 500;
			runwayClipUp.setLevel(clipLevel);
			// Reposts itself every 500 ms until removeCallbacks is called.
			animationHandler.postDelayed(this, 500);
		}
	};
	private Runnable downloadAnimation = new Runnable() { // DOWNLOAD ANIMATION
		@Override
		public void run() {
			// Download cycle: top lights the middle arrow, middle lights the bottom, and bottom
			// wraps back to the top.
			if (top) {
				topArrow.setImageResource(R.drawable.arrow_down);
				middleArrow.setImageResource(R.drawable.arrow_down_highlight);
				top = false;
				middle = true;
			} else if (middle) {
				middleArrow.setImageResource(R.drawable.arrow_down);
				bottomArrow.setImageResource(R.drawable.arrow_down_highlight);
				middle = false;
				bottom = true;
			} else {
				bottomArrow.setImageResource(R.drawable.arrow_down);
				topArrow.setImageResource(R.drawable.arrow_down_highlight);
				bottom = false;
				top = true;
			}
			clipLevel += 500;
			runwayClipDown.setLevel(clipLevel);
			animationHandler.postDelayed(this, 500);
		}
	};

	private Runnable traceAnimation = new Runnable() { // TRACE ANIMATION
		@Override
		public void run() {
			clipLevel += 500;
			runwayClipDown.setLevel(clipLevel);
			// Ticks every second, so the runway fills after 20 seconds of tracing.
			animationHandler.postDelayed(this, 1000);
		}
	};
	/**
	 * Holds the hop probes still running; it is changed only while holding Lock.
	 */
	List<RouteNode> runninglist = new LinkedList<RouteNode>();
	/**
	 * Collects each hop probe thread so a cancel or finishedTrace can interrupt them.
	 */
	List<Thread> threads = new ArrayList<Thread>();
	int pingVal = 0;
	int nodeCount = 0;
	int noOfHops;
	int noOfPackets;

	boolean RunningTrace = false;
	boolean TraceComplete = false;
	boolean traceStart = true;
	boolean firstTime = false;
	boolean isTracing = false;
	boolean didQuit = false;
	double packetTimeOut;
	double intervalPackets;

	/**
	 * Guards runninglist and routelist between startTraceRoute and the UI-thread callbacks from
	 * hop threads.
	 */
	Object Lock = new Object(); // LOCK Traceroute on this for Synchronization

	/**
	 * With noOfHops 30 the loop builds 29 probes, for TTL 1 through 29.
	 */
	protected void startTraceRoute(String text) {
		noOfHops = 30;
		noOfPackets = 10;

		synchronized (Lock) {
			RunningTrace = true;
			TraceComplete = false;

			// Cancels probes left from an earlier run before the lists are cleared, so their late
			// callbacks are ignored.
			for (RouteNode rn : runninglist) {
				rn.Cancel();
			}

			routelist.clear();
			runninglist.clear();

			// Each RouteNode starts its thread at once, but its result is posted to the UI thread
			// and needs Lock, so no completion can run before this loop ends and the list is full.
			for (int i = 1; i < noOfHops; i++) {
				runninglist.add(new RouteNode(text, i));
			}

			animationHandler.post(traceAnimation);
		}

	}

	/**
	 * Interrupts and cancels every probe, then ends the trace with whatever hops have been found.
	 */
	public void finishedTrace() {
		for (Thread t : threads) {
			if (t.isAlive()) {
				t.interrupt();
			}
		}
		for (RouteNode rn : runninglist) {
			rn.Cancel();
		}
		TraceCompleted();
	}

	/**
	 * The hop count is the size of routelist, target included; runOnUiThread runs at once when
	 * already on the UI thread, as it is when called from the node callbacks.
	 */
	public synchronized void TraceCompleted() {
		RunningTrace = false;
		TraceComplete = true;
		result.setTraceHops(routelist.size());
		traceStart = true;
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				animationHandler.removeCallbacks(traceAnimation);
				completed();
			}
		});
	}

	public synchronized void RouteNodeFailed(final RouteNode rn) {
		// Cancelled probes are ignored so they neither change the lists nor end the trace.
		if (!rn.Cancelled) {
			mActivity.runOnUiThread(new Runnable() {
				public void run() {
					synchronized (Lock) {
						runninglist.remove(rn);

						// A trace where every probe fails still ends here, for example an invalid
						// host, where all 29 fail and the trace finishes with 0 hops.
						if (runninglist.isEmpty()) {
							TraceCompleted();
						}

					}
				}
			});
		}
	}

	public synchronized void RouteNodeDone(final RouteNode rn) {
		if (!rn.Cancelled) {
			mActivity.runOnUiThread(new Runnable() {
				public void run() {
					synchronized (Lock) {
						runninglist.remove(rn);
						/*
						 * Once the target is found, cancels every running node that is
						 * more hops away than the target.
						 */

						if (rn.IsTarget) {
							// If the target answers at hop 12, running probes for hops 13 to 29
							// are removed and cancelled, since they would only reach the target
							// again.
							for (int i = 0; i < runninglist.size(); i++) {
								RouteNode rn2 = runninglist.get(i);
								if (rn2.hops > rn.hops) {
									runninglist.remove(i);
									i--;
									rn2.Cancel();
								}
							}
						}

						/*
						 * Inserts node into route list according to hops.
						 */
						boolean inserted = false;
						// Keeps routelist sorted by hop: with hops [3, 5, 9] a node at hop 7 goes
						// in at index 2, giving [3, 5, 7, 9].
						for (int i = 0; i < routelist.size(); i++) {
							if (routelist.get(i).hops > rn.hops) {
								inserted = true;
								routelist.add(i, rn);
								break;
							}
						}
						if (!inserted) {
							routelist.add(rn);
						}
						// Already on the UI thread here, so this runs at once and shows the number
						// of hops found so far.
						mActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								speedText.setText(Integer.toString(routelist.size()));
							}

						});
						// Two probes can reach the target when one with a higher hop finished
						// before the cancel loop ran.
						RemoveDuplicateTargets();

						if (runninglist.isEmpty()) {
							// Finished
							TraceCompleted();
						}

					}
				}
			});
		}
	}

	/**
	 * Keeps the first target and drops every entry after it; after a removal, i-- makes get(i)
	 * read the entry before the gap, so the loop still checks each item.
	 */
	public void RemoveDuplicateTargets() {
		boolean FoundTarget = false;
		for (int i = 0; i < routelist.size(); i++) {
			if (FoundTarget) {
				routelist.remove(i);
				i--;
			}
			if (routelist.get(i).IsTarget) {
				FoundTarget = true;
			}
		}
	}

	/**
	 * Route Node for Traceroute
	 *
	 */
	class RouteNode {
		public RouteNode() {

		}

		public String target, host, addr = null;
		public int hops;
		/**
		 * Set and cancelled only while holding this node's monitor, so Cancel and the probe thread
		 * do not race on it.
		 */
		Future<ShellPool.ShellResult> future;

		public double ms = -1, max = -1, min = -1, last = -1, Latitude, Longitude;
		public int mscount = 0;

		public boolean TimedOut = false;
		public boolean packetLost = false;
		public boolean Finished = false;
		public boolean ErroredOut = false;
		public boolean IsTarget = false;
		public boolean Cancelled = false;
		public boolean HasMapPoint = false;

		public String AreaTitle = "Unknown";

		public String packet = "";

		public int lost = 0;
		public int packetNumber = 0;

		/**
		 * Each probe pings the target with -t set to its hop count, so the router at that distance
		 * answers with a TTL error, or the target replies if it is that close.
		 */
		public RouteNode(String targ, int hop) {
			this.target = targ;
			this.hops = hop;

			Thread t = new Thread(new Runnable() {
				public void run() {
					try {

						if (!isHostName(target)) {
							throw new IllegalArgumentException("Invalid host: " + target);
						}

						// Shares the monitor with Cancel: a node cancelled before this point
						// returns without submitting, and a future stored here can always be
						// cancelled.
						synchronized (RouteNode.this) {

							if (Finished) {
								return;
							}
							// -c 1 sends a single probe and -n keeps replies numeric, so the
							// address fields parsed below are IP strings.
							future = ShellPool.submitTaskAsync(new ShellPool.ShellTask(null,
									"ping -c 1 -n -w 3000 -t " + hops + " " + target, true, false, mActivity.getApplicationContext()));

						}

						// interrupted() also clears the flag; an interrupted probe skips reading,
						// ends with no address and is reported as timed out.
						if (!Thread.interrupted()) {
							// Blocks until the shell command ends; a cancelled future throws here
							// and goes to the catch block.
							ShellPool.ShellResult r = future.get();

							List<String> lines = r.result;

							for (String str : lines) {
								Log.i("IP", "Line Returned: " + str);
								if (str.contains("Time to live exceeded")) {

									// In a TTL-exceeded line the token after the first space is
									// the replying router's address.
									String IP = str.split(" ")[1];
									addr = IP;
									host = IP;
									Log.d("IP", "Address: " + IP);

								}
								// A reply line means the probe reached the target; token 3 is its
								// address followed by a colon, which is removed.
								if (str.contains("64 bytes from ")) {

									if (addr == null) {
										// We should do this just in case addr was not initialized earlier
										addr = str.split(" ")[3].replace(":", "");
									}
									Log.d("IP", "Host: " + str);

									host = target;

									IsTarget = true;
									Finished = true;
								}

							}
						}

						synchronized (RouteNode.this) {

							// No parsed address means no router answered this hop, and the node
							// still goes into routelist as a timed-out hop.
							if (addr == null) {
								TimedOut = true;
							}
						}
						RouteNodeDone(RouteNode.this);

						if (mscount > 0)
							Finished = true;

					} catch (Exception ex) {

						// Covers an invalid host, a cancelled future and shell errors; the future
						// is cancelled so the shell task stops.
						synchronized (RouteNode.this) {
							if (future != null) {
								future.cancel(true);
							}
						}
						RouteNodeFailed(RouteNode.this);
						ex.printStackTrace();
					}
				}
			});
			t.start();
			threads.add(t);
		}

		/**
		 * Resolves the host name of an already known address on its own thread; this thread is not
		 * added to threads, so quitting does not interrupt it.
		 */
		public RouteNode(String IP, int hop, double ms) {
			this.addr = IP;
			this.hops = hop;
			this.ms = ms;

			Thread t = new Thread() {
				public void run() {
					try {

						if (!Finished) {
							host = InetAddress.getByName(addr).getHostName();

							RouteNodeDone(RouteNode.this);
							Finished = true;
						}

					} catch (Exception ex) {

						ex.printStackTrace();
						RouteNodeFailed(RouteNode.this);
					}
				}
			};
			t.start();

		}

		/**
		 * Builds a node from stored values only; no thread is started.
		 */
		public RouteNode(String host, String addr, int hops, double ms, double latitude,
				double longitude, String areaTitle, String packet, double max, double min,
				double last) {
			this.host = host;
			this.addr = addr;
			this.hops = hops;
			this.ms = ms;
			this.Latitude = latitude;
			this.Longitude = longitude;
			this.AreaTitle = areaTitle;
			this.packet = packet;
			this.max = max;
			this.min = min;
			this.last = last;
		}

		/**
		 * Acts only on an unfinished node, so repeat calls do nothing and a node that already
		 * reached the target is not marked cancelled.
		 */
		public void Cancel() {
			synchronized (RouteNode.this) {

				if (!Finished) {
					Finished = true;
					Cancelled = true;
					if (future != null) {
						future.cancel(true);
					}
				}
			}
		}
	}

	/**
	 * ##########################################
	 * ######### Finish of Traceroute Code #######
	 * ##########################################
	 **/

	/**
	 * This receives the server information and displays the new server on screen.
	 */
	@Override
	public void serverInformation(String[] result) {
		// Only the no-argument getServer shows this dialog; the check covers lookups from the
		// server-change path.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		// Index 0 is the host and 1 the city; both are needed, and on failure the previous
		// hostName and city stay as they were.
		if (result[0] != null && result[1] != null) {
			hostName = result[0];
			city = result[1];
			serverName.setText("Server: " + city);
		} else {
			// Error message will print here if no server is found
			serverName.setText("No Server Available");

			AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
			builder.setTitle("Server Unavailable");
			builder.setMessage("Please Try Again and Check Connection").setCancelable(false)
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
						}
					});

			// This local alert hides the field; the OK handler is empty because the dialog's
			// button closes it.
			AlertDialog alert = builder.create();
			alert.show();

		}
	}
}
