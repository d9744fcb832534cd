/*
 * Runs a traceroute to the host named in the launching intent, then pings every hop it found
 * several times, showing each hop as a row in a list. The header button calls startTraceRoute,
 * which creates one RouteNode per TTL. Each node's constructor starts a thread that sends one
 * shell ping with that TTL and reports back through RouteNodeDone or RouteNodeFailed. Those
 * callbacks move the node from runninglist into the hop-sorted routelist under Lock on the UI
 * thread. When runninglist empties, TraceCompleted starts a timer that waits for the probe threads
 * to end, then starts pingallIp and a second timer that restores the start state once the ping
 * threads end. The same button, the home menu item and onStop abort the running phase by
 * interrupting threads, cancelling nodes and timers, and resetting the ping counters.
 */
package com.quavinix.speedtestpro.trace;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.quavinix.speedtestlibrary.freetrace.ShellPool;
import com.quavinix.speedtestpro.R;

import java.net.InetAddress;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Future;
import java.util.regex.Pattern;

public class TraceActivity extends ListActivity {
	/**
	 * Static, so it is shared by every instance of the activity. Both adapters wrap this same
	 * list, and it holds only hops that have reported, kept in hop order.
	 */
	static List<RouteNode> routelist = new LinkedList<RouteNode>();
	private ListView list;
	private TextView buttonText;
	private ImageView headerImage;

	private TextView statusText;
	private TextView deviceName;
	private TextView hopsLabel;

	/**
	 * Holds the shell result of the most recent ping in pingMethod.
	 */
	ShellPool.ShellResult r;
	/**
	 * RunningTrace and RunningPing decide what the header button does. With neither set, it starts
	 * a trace; with one set, it aborts that phase.
	 */
	boolean RunningTrace = false;
	boolean TraceComplete = false;
	Timer traceTimer,pingTimer;
	/**
	 * Set to false by TraceCompleted and kept false through the ping phase; traceTimerTask starts
	 * pinging only while it is false.
	 */
	boolean traceStart = true;
	boolean firstTime = false;
	boolean RunningPing = false;
	/**
	 * Read by probe and ping threads after their blocking calls, so an abort stops them before
	 * they parse or update rows.
	 */
	boolean wantsToQuit = false;
	private String hostname;
	private String city;
	
	
	
	
	/**
	 * Only adapter is attached to the ListView; Refresh notifies both, and they show the same
	 * routelist.
	 */
	RouteListAdapter adapter = new RouteListAdapter(routelist);
	RouteListAdapter adapterfloating = new RouteListAdapter(routelist);
	/**
	 * Nodes whose probe has not reported yet; when it becomes empty, the trace is complete.
	 */
	List<RouteNode> runninglist = new LinkedList<RouteNode>();
	/**
	 * Trace probe threads; traceTimerTask counts the live ones to detect the end of the trace.
	 */
	List<Thread> threads = new ArrayList<Thread>();
	/**
	 * Guards routelist and runninglist between the UI-thread callbacks and the adapter's reads.
	 */
	Object Lock = new Object();
	List<Thread>pingthreads=new ArrayList<Thread>();
	boolean pingStart = true;
	List<RouteNode>temp=new LinkedList<RouteNode>();
	int pingPos ;
	/**
	 * Row index of the hop currently shown as being pinged, or -1 when none is; ping_total_pos
	 * counts finished pings, and the row is that count modulo the row count.
	 */
	int ping_pos= -1;
	int ping_total_pos= -1;
	int pingVal=0;
	
	RouteNode rn;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Initialize the view
		setContentView(R.layout.fragment_trace);

		// Two header views are added, the button row first and then the status header, so adapter
		// rows follow both.
		list = getListView();
		View view = this.getLayoutInflater().inflate(R.layout.trace_button_row,
				null);
		buttonText = (TextView) view.findViewById(R.id.trace_button);
		list.addHeaderView(view);
		View header = getLayoutInflater().inflate(R.layout.trace_list_header, null);
		statusText = (TextView) header.findViewById(R.id.trace_button_label);
		
		deviceName = (TextView) header.findViewById(R.id.trace_device_name);
		hopsLabel = (TextView) header.findViewById(R.id.trace_hops_found);
		getConfigureEmail(getBaseContext()).split("@");
		deviceName.setText("From Your Device");
		headerImage = (ImageView) header.findViewById(R.id.trace_header_image);
		setTraceReady();
		list.addHeaderView(header);

		// The list has no rows until a trace starts and attaches the adapter.
		list.setAdapter(null);

		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Idle state: reset the lists, attach the adapter and start a new trace to the
				// hostname read in onResume.
				if ((!RunningTrace && !RunningPing)) {

					buttonText.setText("Abort Trace");
					buttonText.setTextColor(Color.RED);
					statusText.setText("Press Abort to Stop Trace");
					RunningTrace = true;
					wantsToQuit = false;
				

						routelist.clear();
						Refresh();
						runninglist.clear();
						list.setAdapter(adapter);
					startTraceRoute(hostname);
					
				}

				else if ((RunningTrace) && (!RunningPing)) {
					// Abort the trace. Cancelling each node sets Cancelled, so results that arrive
					// later are dropped by RouteNodeDone and RouteNodeFailed. Cancelling
					// traceTimer stops it from starting the ping phase.
					wantsToQuit = true;
					RunningTrace = false;
					for (Thread t : threads)
						if (t.isAlive()) {
							t.interrupt();
						}
					for (RouteNode rn : runninglist)
						rn.Cancel();
					for (RouteNode rn : routelist)
						rn.Cancel();
					
					if (traceTimer != null) {
						traceTimer.cancel();
						traceTimer = null;
					}
					
					isTracing = false;
					setTraceReady();

				}

				else if ((!RunningTrace) && (RunningPing)) {
					// Abort the ping phase. The counters go back to -1, so the next run highlights
					// the first row again. traceStart is still false from TraceCompleted during
					// pinging, so the leftover trace threads are interrupted here as well.
					wantsToQuit = true;
					RunningPing =false;
					for (Thread t : pingthreads) {
						if (t.isAlive()) t.interrupt();
					}
					if (pingTimer != null) {
						pingTimer.cancel();
						pingTimer = null;
					
					}
					if (traceTimer != null) {
						traceTimer.cancel();
						traceTimer = null;

					}
					pingthreads.clear();
					pingStart = true;
					pingPos = routelist.size();
					temp = routelist;
					ping_total_pos= -1;
					ping_pos= -1;
					pingVal= 0;
					if (!traceStart) {
						for (Thread t : threads) {
							if (t.isAlive()) {
								t.interrupt();
							}
						}
						traceStart = true;
						isTracing = false;
					}
					setTraceReady();
				}
			}
		});
	}


	@Override
	public void onResume(){
		super.onResume();

		Intent i=getIntent();
		Bundle b=i.getExtras();
		// hostname and city come from the launching intent's extras and are read on each resume,
		// so hostname is set before the button can start a trace.
		hostname=b.getString("hostname");
		city=b.getString("city");
		hopsLabel.setText("Server: "+city);



	}
	@Override
	public void onStop() {
		super.onStop();

		// Performs the same abort as the header button but leaves the lists intact, so the rows
		// found so far are still shown. wantsToQuit stays true, so a pending traceTimerTask will
		// not start pinging.
		if ((RunningTrace) && (!RunningPing)) {
			wantsToQuit = true;
			RunningTrace = false;
			for (Thread t : threads)
				if (t.isAlive()) {
					t.interrupt();
				}
			for (RouteNode rn : runninglist)
				rn.Cancel();
			for (RouteNode rn : routelist)
				rn.Cancel();

			
			if (traceTimer != null) {
				traceTimer.cancel();
				traceTimer = null;
			}
			
			isTracing = false;
			setTraceReady();
		}

		else if ((!RunningTrace) && (RunningPing)) {
			wantsToQuit = true;
			RunningPing =false;
			for (Thread t : pingthreads) {
				if (t.isAlive()) t.interrupt();
			}
			if (pingTimer != null) {
				pingTimer.cancel();
				pingTimer = null;
			
			}
			if (traceTimer != null) {
				traceTimer.cancel();
				traceTimer = null;
			}
			pingthreads.clear();
			pingStart = true;
			pingPos = routelist.size();
			temp = routelist;
			ping_total_pos= -1;
			ping_pos= -1;
			pingVal= 0;
			if (!traceStart) {
				for (Thread t : threads) {
					if (t.isAlive()) {
						t.interrupt();
					}
				}
				traceStart = true;
				isTracing = false;
			}
			setTraceReady();
		}
		
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:

// The home item aborts like the header button, also empties both lists, and then leaves through
// onBackPressed.
if ((RunningTrace) && (!RunningPing)) {
	wantsToQuit = true;
	RunningTrace = false;
	for (Thread t : threads)
		if (t.isAlive()) {
			t.interrupt();
		}
	for (RouteNode rn : runninglist)
		rn.Cancel();
	for (RouteNode rn : routelist)
		rn.Cancel();

	
	if (traceTimer != null) {
		traceTimer.cancel();
		traceTimer = null;
	}
	routelist.clear();
	Refresh();
	runninglist.clear();
	isTracing = false;
	setTraceReady();

}

else if ((!RunningTrace) && (RunningPing)) {
	wantsToQuit = true;
	RunningPing =false;
	for (Thread t : pingthreads) {
		if (t.isAlive()) t.interrupt();
	}
	if (pingTimer != null) {
		pingTimer.cancel();
		pingTimer = null;
	
	}
	if (traceTimer != null) {
		traceTimer.cancel();
		traceTimer = null;
	}
	pingthreads.clear();
	pingStart = true;
	pingPos = routelist.size();
	temp = routelist;
	ping_total_pos= -1;
	ping_pos= -1;
	pingVal= 0;
	if (!traceStart) {
		for (Thread t : threads) {
			if (t.isAlive()) {
				t.interrupt();
			}
		}
		traceStart = true;
		isTracing = false;
	}
	routelist.clear();
	runninglist.clear();
	adapter.Refresh();
	setTraceReady();
}
			onBackPressed();
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	/**
	 * Restores the idle button and labels; it runs at start-up, after an abort and when the ping
	 * phase ends.
	 */
	private void setTraceReady() {

		buttonText.setText("Start Trace");
		buttonText.setTextColor(Color.GREEN);
		statusText.setText("Press Trace to Begin");
		hopsLabel.setText("Server: "+city);
		
	}

	boolean isTracing = false;
	int noOfHops; 
		
	protected void startTraceRoute(String hostname) {
		// 30 gives TTL values 1 to 29, because the loop below stops before noOfHops.
		noOfHops= 30;
		noOfPackets= 10;

		
		// Runs on the UI thread while holding Lock, so a RouteNodeDone runnable posted by a fast
		// probe waits until every node has been added to runninglist.
		synchronized (Lock) {
			RunningTrace = true;
			TraceComplete = false;
			isTracing = true;
			for (RouteNode rn : runninglist)
				rn.Cancel();
			for (RouteNode rn : routelist)
				rn.Cancel();

				statusText.setText("Press Stop Tarce to abort");

				routelist.clear();
				Refresh();
				runninglist.clear();

				// One probe per TTL value
				for (int num = 1; num < noOfHops; num++) {

					// The RouteNode constructor starts its probe thread immediately, so probes
					// begin while this loop is still adding nodes.
					runninglist.add(new RouteNode(hostname, num));
				}
			}
		
		
	}

	/**
	 * Returns the name of the last device account that matches the email pattern. It returns ""
	 * when none matches; if the lookup throws, it returns whatever was found before the exception.
	 */
	public static String getConfigureEmail(Context context) {
		String possibleEmail="";
	try{
		Pattern emailPattern = Patterns.EMAIL_ADDRESS;
		Account[] accounts = AccountManager.get(context).getAccounts();
		for (Account account : accounts) {
			if (emailPattern.matcher(account.name).matches()) {
				possibleEmail = account.name;
			
			}
		}
	}	catch (Exception ex) {
		ex.printStackTrace();
	}
		
		return possibleEmail;
	
	}

	/**
	 * Notifies both adapters; each one posts its notification to the UI thread, so this can be
	 * called from worker threads.
	 */
	private synchronized void Refresh() {
		adapter.Refresh();
		adapterfloating.Refresh();
	
	}

	/**
	 * Callback for when trace completes
	 * 
	 */
	public synchronized void TraceCompleted() {


		// Reached on the UI thread when runninglist empties. Nodes can be resolved while their
		// threads are still running, so the timer polls every 500 ms until all probe threads have
		// ended before the ping phase starts.
		RunningTrace = false;
		TraceComplete = true;
		Refresh();
	
		traceStart = false;
		traceTimer = new Timer();
		traceTimer.schedule(new traceTimerTask(), 0, 500);// check every 500 ms
															// whether the trace
															// threads have ended
		
		
	}
	
	/**
	 * One hop row. ms is the running mean of the ping times, with mscount samples; max, min and
	 * last track single samples; lost and packetNumber feed the packet summary text; future is the
	 * pending shell ping, kept so Cancel can stop it.
	 */
	public  class RouteNode {
		public String target, addr = null;
		public int hops;
		public double ms = -1, Latitude,Longitude;
		public int mscount = 0;
		public boolean TimedOut = false,packetLost=false;
		public boolean Finished = false;
		public boolean ErroredOut = false,IsTarget=false;
		public boolean Cancelled = false,HasMapPoint=false;
		public String AreaTitle="Unknown";
		public String packet="";
		public double max=-1,min=-1,last=-1;
		Future<ShellPool.ShellResult> future;
		public int lost =0;
		public int packetNumber=0;
		public String host;

		public RouteNode() {

		}
		
		/**
		 * Builds a node from known values without starting any thread.
		 */
		public RouteNode(String host, String addr, int hops,double ms,double latitude,double longitude,String area_title,String packet,double max,double min,double last) {
			this.host = host;
			this.addr = addr;
			this.hops = hops;
			this.ms = ms;
			this.Latitude=latitude;
			this.Longitude=longitude;
			this.AreaTitle=area_title;
			this.packet=packet;
			this.max=max; this.min=min;this.last=last;
		}
		
		

		/**
		 * Probe constructor: starts a thread that sends one ping with TTL equal to hop and reports
		 * the node through RouteNodeDone or RouteNodeFailed.
		 */
		public RouteNode(final String targ, final int hop) {
			target = targ;
			hops = hop;
			Thread t = new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						String targetAddress = InetAddress.getByName(target).getHostAddress();
						// Checking Finished under the node lock, the same lock Cancel takes, means
						// a node cancelled before this point never submits a shell task.
						synchronized (RouteNode.this) {
							if (Finished)
								return;
							future = ShellPool.submitTaskAsync(new ShellPool.ShellTask(null, "ping -c 1 -n -t "+hops+" "+targetAddress , true, false,getApplicationContext()));
						}
						if (Thread.interrupted() || wantsToQuit) {
							return;
						}
						
						final ShellPool.ShellResult r = future.get(); // throws exception.
						 List<String> lines = r.result;
						for (String str : lines)
						{
					        if(str.contains("Time to live exceeded")){
					        	String IP=str.split(" ")[1].replace(":", "");
	                	         addr = IP;
			                      host = IP;
					            }
						if(str.contains("64 bytes from ")){
							if(addr==null) addr=str.split(" ")[3].replace(":", "");
							host=target;
			                      IsTarget=true;
					           
					         }
						Refresh();
						}
						Refresh();

						synchronized (RouteNode.this) {
							// No router or reply line was found, so the hop is shown as timed out.
							// addr stays null, and InetAddress.getByName(null) returns the
							// loopback address, so the node still reaches RouteNodeDone.
							if (addr == null) {
								TimedOut = true;
							}
						}
						
						if (Finished)
							return;
						
						Refresh();
						
						if (Finished)
							return;

						host = InetAddress.getByName(addr)
								.getHostName();
						RouteNodeDone(RouteNode.this);
						Refresh();

						if (mscount > 0) {
							Finished = true;
							return;
						}

						if (Finished)
							return;
						
						
					} catch (Exception ex) {
						synchronized (RouteNode.this) {
							if (future != null)
								future.cancel(true);
						}
						RouteNodeFailed(RouteNode.this);
						ex.printStackTrace();
					}
				}

			});
			t.start(); // start thread
			// The thread is recorded after it starts; traceTimerTask and the abort paths use this
			// list.
			threads.add(t); // Save to list so we can cancel at the end
		}

		/**
		 * Builds a node for a known address and time and reverse-resolves its host name on a
		 * separate thread, which is not added to threads.
		 */
		public RouteNode(final String IP, final int hop, final double ms) {
			addr = IP;
			hops = hop;
			this.ms = ms;
			new Thread() {
				@Override
				public void run() {
					try {
						if (Finished)
							return;

						host = InetAddress.getByName(addr)
								.getHostName();

						RouteNodeDone(RouteNode.this);
						Finished = true;

						
					} catch (Exception ex) {

						ex.printStackTrace();
						RouteNodeFailed(RouteNode.this);
					}
				}
			}.start();

		}

		/**
		 * Only the first call on an unfinished node has any effect; it cancels the pending shell
		 * ping with interruption.
		 */
		public void Cancel() {
			synchronized (this) {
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
	 * Callback for when a routenode is completed successfully
	 */
	public synchronized void RouteNodeDone(final RouteNode rn) {
		// Checked here and again on the UI thread, because Cancel can run in between.
		if (rn.Cancelled)
			return;

		// The lists are changed on the UI thread under Lock, and the adapters read them under the
		// same Lock. A node cancelled while this waited for the UI thread is dropped there too.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				synchronized (Lock) {
					if (rn.Cancelled)
						return;
					runninglist.remove(rn); // Remove from running list

					// Once a hop answers as the destination, probes with larger TTLs are cancelled
					// and removed; num is stepped back after each removal so that no entry is
					// skipped.
					if (rn.IsTarget) {
						for (int num = 0; num < runninglist.size(); num++) {
							RouteNode rn2 = runninglist.get(num);
							if (rn2.hops > rn.hops) {
								runninglist.remove(num);
								num--;
								rn2.Cancel();
							}
						}
					}
					boolean inserted = false;
					// Inserts before the first larger hop, so the list stays sorted by hop. With
					// hops [1,2,5] and a new hop 3, it goes in at index 2; equal hops go after the
					// existing ones.
					for (int num = 0; num < routelist.size(); num++) {
						if (routelist.get(num).hops > rn.hops) {
							inserted = true;
							routelist.add(num, rn);
							break;
						}
					}
					if (!inserted)
						routelist.add(rn);

					if (runninglist.isEmpty()) // if all have been resolved
						TraceCompleted(); // Set the callback
					
					RemoveDuplicateTargets();
					Refresh(); // Update Views
				}
			}
		});
	}

	
	
	
	
	/**
	 * Callback for when a routenode is failed and needs to be removed
	 */
	public synchronized void RouteNodeFailed(final RouteNode rn) {
		// A failed node leaves runninglist without being added to routelist, so its hop has no
		// row.
		if (rn.Cancelled)
			return;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				synchronized (Lock) {
					if (rn.Cancelled)
						return;
					runninglist.remove(rn);
					if (runninglist.isEmpty())
						TraceCompleted(); // We're also done

				}
			}
		});
	}
	
	/**
	 * Function that removes every node listed after the first target
	 */
	public void RemoveDuplicateTargets() {
		// Keeps the first target and drops everything after it. [1,2,T3,T4,5] becomes [1,2,T3]:
		// removals happen at index 3 with num stepped back to 2 each time, until the size is 3.
		boolean FoundTarget=false;
		for (int num=0;num<routelist.size();num++){
			if(FoundTarget) {
				routelist.remove(num);
				num--;
			}
			
			if (routelist.get(num).IsTarget)
				
				FoundTarget=true;
		}
	}
	
	//Ping all the IP	
	double intervalPackets ;
	double packetTimeOut ;
	int noOfPackets ;
	public void pingallIp()
	{
		
		// The interval becomes 60/20 = 3.0 and the timeout 3000/1000 = 3.0 seconds; both are
		// passed to ping as "3.0".
		intervalPackets=20;
		packetTimeOut=3000;
		noOfPackets=10;
		intervalPackets=60/intervalPackets;
		packetTimeOut=packetTimeOut/1000;
			pingthreads.clear();
			pingVal = 0;
			ping_pos =-1;
			ping_total_pos= -1;
			statusText.setText("Press Stop Ping update to abort");

		Log.e("Checking ", "Time Out = "+packetTimeOut+"Interval packets = "+intervalPackets);
		// Starts noOfPackets rounds with one thread per row in each round; 8 hops and 10 rounds
		// give 80 threads. pingMethod is synchronized, so they ping one at a time, in no defined
		// order.
		for (pingLoop=1;pingLoop<=noOfPackets;pingLoop++){
			
		for (int i=0;i<routelist.size();i++){
		
		pingFunction(routelist.get(i));
		}
		}
		
	}
	int pingLoop;
	/**
	 * Exceptions from pingMethod are printed and the thread ends; pingTimerTask counts these
	 * threads.
	 */
	public void pingFunction(final RouteNode rn){
		Thread t=new Thread(new Runnable() {
			
			@Override
			public void run() {
				try{
					pingMethod(rn);	
											
				}catch(Exception ex){
					ex.printStackTrace();
				}
						
			}
		});
		t.start();
		pingthreads.add(t);

	}
	
	public synchronized void pingMethod(final RouteNode rn) {
		try{

			// The first call after a reset sets the counters to 0, so the first row is
			// highlighted.
			if (ping_pos == -1 && ping_total_pos == -1) {
				ping_total_pos ++;
				// Positions run from 0 to size - 1, as the rows do. For example, with size 5,
				// total 5 gives 0 and total 7 gives 2.
				ping_pos = ping_total_pos %routelist.size();
				Refresh();
				runOnUiThread(new Runnable() {

					@Override
					public void run() {

						hopsLabel.setText("Pinged Hop : "
								+ (ping_pos +1));

					}
				});
			}

		if(!Thread.interrupted() && !wantsToQuit) {


		// Hops without an address are skipped, so they get no ping and keep their text.
		if(rn.addr != null && !rn.addr.equalsIgnoreCase("null")){
			String hopAddress = InetAddress.getByName(rn.addr).getHostAddress();
			rn.future = ShellPool.submitTaskAsync(new ShellPool.ShellTask(null, "ping -c 1 -i "+intervalPackets+" -W "+packetTimeOut+" " +hopAddress, true, false,getApplicationContext()));

		if (!Thread.interrupted() && !wantsToQuit) {

		r = rn.future.get();

		 lines = r.result;
		Log.i("Command", "Result = " + lines);
		for (String str : lines)
		{
			
			if (str.contains("64 bytes from "))
			{
					// The text after the last "=", for example "12.3 ms", becomes 12.3.
					String[] msparsea=str.split("=");
					double msparse = Double.parseDouble(msparsea[msparsea.length-1].replace(" ms", ""));
					rn.last=msparse;
					if(rn.max < msparse) rn.max=msparse;
				if (rn.mscount == 0) {
					rn.ms = msparse;
					rn.max=msparse;
					rn.min=msparse;
					rn.mscount++;


				} else
				{
					
					if (rn.max < msparse) rn.max = msparse;
					if (rn.min > msparse) rn.min = msparse;


					// Incremental mean: with mscount 2, ms 10 and a new sample 16, the mean
					// becomes (2*10+16)/3 = 12.
					rn.ms = (((rn.mscount * rn.ms) + msparse) / (rn.mscount + 1));
					
					rn.mscount++;
				}
			}
			
			
			// In "1 packets transmitted, 0 received, 100% packet loss", field 1 is " 0 received",
			// which gives 0 and counts one lost ping.
			if (str.contains("packets transmitted")) {
				String[] arrayPacket = str.split(",");
				int received=Integer.parseInt(arrayPacket[1].replace(" received", "").trim());
				if (received==0) {
					rn.lost = rn.lost + 1;
				}
				
				rn.packetNumber=rn.packetNumber+1;
				// After 4 pings with 1 lost, this gives "3/4ps 25% loss"; the loss uses integer
				// division.
				rn.packet = (rn.packetNumber-rn.lost)+"/"+rn.packetNumber+"ps "+(rn.lost*100/rn.packetNumber)+"% loss";
				arrayPacket[2].split("%");
			if(rn.lost>0) rn.packetLost=true; else rn.packetLost=false;
				}
			}
		}
		}

		Refresh(); 
		

		// Moves the highlight to the next row, wrapping at the end of the list.
		ping_total_pos ++;
		ping_pos = ping_total_pos %routelist.size();

		
			if (!Thread.interrupted() && !wantsToQuit) {
			
			runOnUiThread(new Runnable() {

				@Override
				public void run() {

					hopsLabel.setText("Pinged Hop : "
							+ (ping_pos +1));

				}
			});
			}
			
			// Marks the node finished, so later Cancel calls leave it alone.
			rn.Finished = true;
		}
	

		}catch(Exception ex){
			
		}
	}
	 
	/**
	 * The output lines of the most recent ping.
	 */
	List<String> lines;
	 
	/**
	 * Polls every 500 ms on the UI thread and does nothing until no probe thread is alive; it then
	 * stops its timer.
	 */
	class traceTimerTask extends TimerTask {
		@Override
		public void run() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					int val = 0;
					for (Thread t : threads)
						if (t.isAlive())
							val++;
					if (val == 0) {
						if (traceTimer != null) {
							traceTimer.cancel();
	
							traceTimer = null;
							isTracing = false;
							// If the trace ended normally, the ping phase starts. RunningPing is
							// set after pingallIp has created its threads, so from then on the
							// button aborts pinging.
							if ((!traceStart) && (!wantsToQuit)) {
								Refresh();

								pingStart = false;
								pingthreads.clear();
								statusText.setText("Tap Abort Ping to stop");
								buttonText.setText("Abort Ping");
								pingallIp();
								RunningPing = true;
								// A helper thread waits one second and then starts pingTimer; an
								// interrupt during the wait means pingTimer is never started.
								pingThread = new Thread(new Runnable() {
									
									@Override
									public void run() {
										try {
											Thread.sleep(1000);
										
											pingTimer = new Timer();
											pingTimer.schedule(new pingTimerTask(), 0, 500);// check every 500 ms whether the ping threads have ended
										
										} catch (InterruptedException e) {

											e.printStackTrace();
										}
									}
								});pingThread.start();
							} else {
								// The trace was aborted or the activity was left: traceStart is
								// reset without pinging.
								if (!traceStart) {
									traceStart = true;
								
									return;
								}
								return;
							}
						} else {
							traceStart = true;
						}
					} else {
						return;
					}
				}

			});
		}
	}
	Thread pingThread;
	/**
	 * Polls every 500 ms and, once no ping thread is alive, returns the screen to its idle state;
	 * ping_pos -1 removes the grey highlight.
	 */
	class pingTimerTask extends TimerTask {
		@Override
		public void run() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					int val = 0;
					for (Thread t : pingthreads)
						if (t.isAlive())
							val++;
					if (val == 0) {
						if (pingTimer != null) {
							pingTimer.cancel();
	
							pingTimer = null;
							pingStart = true;
							traceStart =true;
							ping_pos = -1;
							ping_total_pos =-1;
							RunningPing = false;
							setTraceReady();
						
							return;
						}	
					} else {
						return;
					}
				}

			});
		}
	}
	
	
	/**
	 * Shows the given list as rows, reading it under Lock; registered observers are notified only
	 * through Refresh.
	 */
	public class RouteListAdapter implements ListAdapter {
		ViewHolder holder;
		List<DataSetObserver> obslist = new ArrayList<DataSetObserver>();
		List<RouteNode> list;

		public RouteListAdapter(List<RouteNode> list) {
			this.list = list;
		}

		@Override
		public int getCount() {

			synchronized (Lock) {
				return list.size();
			}
		}

		@Override
		public Object getItem(int position) {
			synchronized (Lock) {
				// Returns null for a position outside the list, and getView then leaves the row
				// unfilled.
				Object item = null;
				try {
					item = list.get(position);
				} catch (Exception ex) {

				}
				return item;
			}
		}

		@Override
		public long getItemId(int position) {
			synchronized (Lock) {
				// During a trace, a position past the end returns 999 instead of throwing.
				if ((RunningTrace) && (position >= list.size()))
					return 999;
				RouteNode rn = list.get(position);

				if (rn == null)
					return 0;
				return rn.hops;
			}
		}

		@Override
		public int getItemViewType(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			synchronized (Lock) {
				int pos=position;
				holder = new ViewHolder();
				if (convertView == null) {
					convertView = getLayoutInflater().inflate(
							R.layout.trace_list_row, null);
					holder.tv_hopNumber = (TextView) convertView
							.findViewById(R.id.trace_row_hop_number);
					holder.tv_ipAddress = (TextView) convertView
							.findViewById(R.id.trace_row_ip_address);
					holder.tv_DNS = (TextView) convertView
							.findViewById(R.id.trace_row_dns_name);
					holder.tv_packetDetail = (TextView) convertView
							.findViewById(R.id.trace_list_row_packetDetail);
					holder.iv_arrow = (ImageView) convertView
							.findViewById(R.id.trace_row_arrow);
				
	

					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();

				}

				
				   final RouteNode rn = (RouteNode) getItem(position);
					
					if (rn == null) 
						return convertView;


					
					if ((holder.tv_ipAddress != null) && (holder.tv_packetDetail != null)) {
						
								

					// Each row bind also sets the header image and, during a trace, the count of
					// hops found so far.
					headerImage.setBackgroundResource(R.drawable.green_round_inner_round);

					if (isTracing)
						hopsLabel.setText("Found HOP : " +list.size());
					
					holder.tv_hopNumber.setText("" + rn.hops);
					holder.tv_DNS.setVisibility(View.VISIBLE);
					// The last row always names the speed test server city instead of a host name.
					if(pos==list.size()-1) 
						holder.tv_DNS.setText("Speedtest Server in "+city);
					if (rn.TimedOut) 
					{
						holder.tv_ipAddress.setText("Timed Out");
						holder.tv_packetDetail.setText("");
						holder.tv_DNS.setVisibility(View.GONE);
						holder.tv_hopNumber.setBackgroundResource(R.drawable.red_round_arro_both);
						
					}
					
					else if (rn.ErroredOut) {
						holder.tv_ipAddress.setText("Errored Out");
						holder.tv_packetDetail.setText("");
						holder.tv_DNS.setVisibility(View.GONE);

					}
					    else {

						holder.tv_ipAddress.setText(rn.addr);
						if (pos != list.size()-1)
							holder.tv_DNS.setText(rn.host);
						
						// ms stays at -1 until a ping succeeds, so only the red packet summary is
						// shown. Otherwise, "##.##" formats 12.3456 as "12.35".
						if (rn.ms<0)
						{holder.tv_packetDetail.setText(""+rn.packet);
						holder.tv_packetDetail.setTextColor(Color.RED);}
						else{
						holder.tv_packetDetail.setTextColor(Color.parseColor("#0099ff"));
						holder.tv_packetDetail.setText(new DecimalFormat("##.##").format(rn.ms)+"ms, "+rn.packet);
						}

						if(rn.packetLost){
							
							// The row currently being pinged is drawn grey with its hop number
							// cleared. Other rows are red when any ping was lost and green
							// otherwise, and the last row uses the top-arrow drawable.
							if (ping_pos == pos ){
								holder.tv_hopNumber.setBackgroundResource(R.drawable.grey_round_inner_round);
								holder.tv_hopNumber.setText("");}else{
									
							if(pos==list.size()-1)
							holder.tv_hopNumber.setBackgroundResource(R.drawable.red_round_arrow_top);
							else
							holder.tv_hopNumber.setBackgroundResource(R.drawable.red_round_arro_both);
							holder.tv_packetDetail.setTextColor(Color.RED);
							}
						}
						else{
							if (ping_pos == pos ){
						
								if(pos==list.size()-1)
								holder.tv_hopNumber.setBackgroundResource(R.drawable.grey_inner_arrow_bottom);
								else
									holder.tv_hopNumber.setBackgroundResource(R.drawable.grey_round_inner_round);

							holder.tv_hopNumber.setText("");}else{
								holder.tv_packetDetail.setTextColor(Color.parseColor("#0099ff"));
					        if(pos==list.size()-1)
							 holder.tv_hopNumber.setBackgroundResource(R.drawable.green_round_arrow_top);
							else
					        holder.tv_hopNumber.setBackgroundResource(R.drawable.green_round_arro_both);
								
							}

											
						}
					}

					convertView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
		

						}
					});
					}

					return convertView;
			}
		}

		@Override
		public int getViewTypeCount() {
			return 1;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public boolean isEmpty() {
			return false;
		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
			obslist.add(observer);
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
			obslist.remove(observer);
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public boolean isEnabled(int position) {
			return true;
		}

		 /**
		  * Observers are called on the UI thread, where ListView must be notified of changes.
		  */
		 public void Refresh(){
			runOnUiThread(new Runnable(){
				@Override public void run(){
					for(DataSetObserver obs:obslist){
						obs.onChanged();
					}
				}
			});
		}

		/**
		 * Caches a row's views in its tag, so recycled rows skip the findViewById calls.
		 */
		class ViewHolder {
			TextView tv_hopNumber, tv_ipAddress, tv_DNS, tv_headerHopFound;
			TextView tv_packetDetail;
			ImageView iv_arrow;

			LinearLayout ll_main;

		}
	
	}
	
}
