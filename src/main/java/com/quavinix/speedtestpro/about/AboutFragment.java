/*
 * Shows the About menu as a list fragment and turns each row click into an intent. A click can
 * open the server picker with the current server number, compose a support email, open the store
 * listing, share the app by email, open a social page, or show the privacy policy. The adapter and
 * click listener are installed in onResume, using the activity saved in onAttach, so both are
 * rebuilt each time the fragment resumes. The listener switches on the Integer tag each
 * AboutAdapter row sets, not on the position.
 */
package com.quavinix.speedtestpro.about;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.quavinix.speedtestpro.R;
import com.quavinix.speedtestpro.test.SpeedTestFragment;

public class AboutFragment extends ListFragment {


    private Activity mActivity;
    private ListView list;
    /**
     * Creates the fragment with an empty argument bundle; no arguments are read anywhere in this
     * class.
     */
    public static AboutFragment newInstance() {
        AboutFragment fragment = new AboutFragment();
        Bundle args = new Bundle();

        fragment.setArguments(args);
        return fragment;
    }
    public AboutFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself. The layout must hold a ListView with id android.R.id.list, because getListView
        // in onResume looks it up.
        View rootView = inflater.inflate(R.layout.fragment_about, container, false);


        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public void onAttach(Activity activity){
        super.onAttach(activity);

        // Kept for the intents, toasts and adapter built in onResume and in the click handler,
        // both of which run after attachment.
        mActivity = activity;
    }

    @Override
    public void onResume() {
        super.onResume();
        list = getListView();
        // A new adapter on every resume rebuilds every row.
        list.setAdapter(new AboutAdapter(mActivity.getBaseContext(), mActivity));


        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {


                // The tag is the AboutAdapter type constant set in getView; a row without an
                // Integer tag would fail this cast.
                final int i = (Integer)view.getTag();
                Intent intent;
                switch(i)
                {
                    case AboutAdapter.TYPE_SERVER : {
                        intent = new Intent(mActivity, AboutSelectServer.class);
                        // Passes the current server number so the picker can mark it checked;
                        // AboutSelectServer reads it in onCreate under this same key.
                        intent.putExtra(AboutSelectServer.EXTRA_SERVER_NUMBER, SpeedTestFragment.serverNo);
                        startActivity(intent);
                        break;
                    }

                    case AboutAdapter.TYPE_HOST : {

                        Intent i1 = new Intent(Intent.ACTION_SEND);

                        String[] recipients = new String[] { "support@mail.example"};

                        // The message/rfc822 type narrows the chooser to apps that handle email
                        // messages.
                        i1.setType("message/rfc822");
                        i1.putExtra(Intent.EXTRA_EMAIL, recipients);
                        i1.putExtra(Intent.EXTRA_SUBJECT, "Submit Speed Server");

                        // A template of blank fields for the sender to fill in.
                        String message = "Your Email Address:\n\n\n" +
                                "Company Name/Website:\n\n\n" +
                                "Server Location (City, Country):\n\n\n" +
                                "Ethernet Speed:\n\n\n" +
                                "Available Bandwith:\n\n\n" +
                                "Server Processor and Memory:\n\n\n";

                        i1.putExtra(Intent.EXTRA_TEXT, message);



                        try {
                            // The chooser lets the user pick the mail app; the catch shows a toast
                            // when no activity can handle the intent.
                            startActivity(Intent.createChooser(i1, "Send mail..."));
                        } catch (android.content.ActivityNotFoundException ex) {
                            Toast.makeText(mActivity, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
                        }

                        break;
                    }

                    case AboutAdapter.TYPE_RATE : {


                        // The market: scheme needs a store app; without one the store's web page
                        // is opened instead.
                        Uri marketUri = Uri.parse("market://details?id="+ "com.quavinix.speedtestpro");
                        Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
                        try {
                            startActivity(marketIntent);
                        } catch (android.content.ActivityNotFoundException ex) {
                            // Both URIs name the same package id, so either one opens the same
                            // listing.
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + "com.quavinix.speedtestpro")));
                        }

                        break;
                    }

                    case AboutAdapter.TYPE_TELL : {



                        // ACTION_SENDTO with an empty mailto address limits handlers to email apps
                        // and leaves the recipient for the user to enter.
                        Intent emailIntent =
                                new Intent(Intent.ACTION_SENDTO,
                                        Uri.fromParts("mailto", "", null));


                        String subject = "Speed Test App";
                        String body = "<p>Here's a great application to test your internet connection speed on your Android device\n" +
                                "\n" +
                                "Speedtest will determine your download, upload, and latency (response) with one-tap ease, and it's free. <br><br> Download from Google Play" +
                                " at http://play.google.com/store/apps/details?id=com.quavinix.speedtestpro <br><br>" +
                                " I think you will really enjoy it</p>";

                        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                        // Html.fromHtml turns the p and br tags into styled text; the plain
                        // newlines in the body count as HTML whitespace, so the br tags provide
                        // the visible line breaks.
                        emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(body));



                        try {
                            startActivity(Intent.createChooser(emailIntent, "Send mail..."));
                        } catch (android.content.ActivityNotFoundException ex) {
                            Toast.makeText(mActivity, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
                        }

                        break;
                    }

                    case AboutAdapter.TYPE_FACEBOOK : {
                        // Gets the app deep link or the web page, depending on whether the app
                        // package is installed.
                        intent = getOpenFacebookIntent(mActivity.getBaseContext());
                        startActivity(intent);

                        break;
                    }

                    case AboutAdapter.TYPE_REQUEST : {
                        Intent i1 = new Intent(Intent.ACTION_SEND);

                        String[] recipients = new String[] { "support@mail.example"};


                        i1.setType("message/rfc822");
                        i1.putExtra(Intent.EXTRA_EMAIL, recipients);
                        i1.putExtra(Intent.EXTRA_SUBJECT, "Feature or Support Request");

                        // Adds the device model and OS release from Build; the app version in this
                        // text is a fixed string, not read from the package.
                        String message = "SpeedTest Pro v1.0.0 on Device " + Build.MODEL + " and OS Version " + Build.VERSION.RELEASE;
                        i1.putExtra(Intent.EXTRA_TEXT, message);





                        try {
                            startActivity(Intent.createChooser(i1, "Send mail..."));
                        } catch (android.content.ActivityNotFoundException ex) {
                            Toast.makeText(mActivity, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
                        }

                        break;
                    }

                    case AboutAdapter.TYPE_POLICY : {
                        intent = new Intent(mActivity.getApplicationContext(), PrivacyPolicy.class);
                        startActivity(intent);
                        break;
                    }

                }
            }
        });
    }

    /**
     * getPackageInfo throws when the named package is not installed. Any exception selects the web
     * URL, and success selects the fb: app link.
     */
    public static Intent getOpenFacebookIntent(Context context)
    {

        Intent intent;

        try
        {
            context.getPackageManager().getPackageInfo("com.facebook.katana", 0);
            intent =  new Intent(Intent.ACTION_VIEW, Uri.parse("fb://profile/ExamplePage"));
        }
        catch (Exception e)
        {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/ExamplePage"));
        }
        return intent;
    }

}
