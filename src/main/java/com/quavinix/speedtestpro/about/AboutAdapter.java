/*
 * Builds the fixed eight-row About menu for a list. Each position maps one-to-one to a TYPE_
 * constant. getView inflates either the logo row, which shows the app's version name, or a shared
 * icon-and-label row. Every returned row carries its type as an Integer tag, which AboutFragment's
 * click handler reads to choose an action, so the tag, not the position, drives what a click does.
 * getCount and getViewTypeCount both return TYPE_MAX_COUNT, so adding a row needs a new constant,
 * TYPE_MAX_COUNT moved past it, and new cases here and in the handler.
 */
package com.quavinix.speedtestpro.about;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavinix.speedtestpro.R;

public class AboutAdapter extends BaseAdapter  {

    /**
     * Type values double as row positions: position n yields type n through getItemViewType, so
     * the order of these constants is the on-screen order.
     */
    public static final int TYPE_SERVER = 0;
    public static final int TYPE_HOST = 1;
    public static final int TYPE_RATE = 2;
    public static final int TYPE_TELL = 3;
    public static final int TYPE_FACEBOOK = 4;
    public static final int TYPE_REQUEST = 5;
    public static final int TYPE_LOGO = 6;
    public static final int TYPE_POLICY = 7;
    /**
     * Kept one past the largest type because it serves as both the row count and the view type
     * count, and every type returned must stay below the type count.
     */
    public static final int TYPE_MAX_COUNT = TYPE_POLICY + 1;

    private Context context;
    private LayoutInflater mInflater;
    private Activity mActivity;

    public AboutAdapter(Context context, Activity activity) {
        this.context = context;
        this.mActivity = activity;

        mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    @Override
    public int getItemViewType(int position) {
        int type = 0;
        switch(position)
        {
            case 1 :
                type = TYPE_HOST;
                break;

            case 2 :
                type = TYPE_RATE;
                break;

            case 3 :
                type = TYPE_TELL;
                break;

            case 4 :
                type = TYPE_FACEBOOK;
                break;

            case 5 :
                type = TYPE_REQUEST;
                break;

            case 6 :
                type = TYPE_LOGO;
                break;

            case 7 :
                type = TYPE_POLICY;
                break;

            case 0 :
                type = TYPE_SERVER;
                break;
        }
        return type;
    }

    @Override
    public int getViewTypeCount() {
        return TYPE_MAX_COUNT;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public int getCount() {
        return TYPE_MAX_COUNT;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View aboutView;
        int type = getItemViewType(position);
        System.out.println("getView " + position + " " + convertView + " type = " + type);

        if(type == TYPE_LOGO)
        {
            aboutView = mInflater.inflate(R.layout.about_logo, null);
            aboutView.setClickable(false);

            TextView versionNum = (TextView)aboutView.findViewById(R.id.about_version_number);

            String version;

            try
            {
                // Reads versionName from this app's own package info; if the lookup throws, the
                // label shows just "v".
                version = mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e)
            {
                version = "";
                e.printStackTrace();
            }

            versionNum.setText("v" + version);
            aboutView.setTag(TYPE_LOGO);



        } else {
            aboutView = mInflater.inflate(R.layout.image_text_row, null);

            TextView aboutText = (TextView)aboutView.findViewById(R.id.about_text);
            ImageView image = (ImageView)aboutView.findViewById(R.id.about_icon);

            // Only the seven non-logo types reach this switch, and each case sets the label, the
            // icon and the tag.
            switch (type) {
                case TYPE_SERVER : {



                    aboutText.setText("Select Server");
                    image.setImageResource(R.drawable.about_select_server);
                    aboutView.setTag(TYPE_SERVER);
                    break;
                }

                case TYPE_HOST : {

                    aboutText.setText("Become A Host");
                    image.setImageResource(R.drawable.about_host);
                    aboutView.setTag(TYPE_HOST);

                    break;
                }

                case TYPE_RATE : {

                    aboutText.setText("Rate The App");
                    image.setImageResource(R.drawable.about_rate);
                    aboutView.setTag(TYPE_RATE);
                    break;
                }

                case TYPE_TELL : {

                    aboutText.setText("Tell A Friend");
                    image.setImageResource(R.drawable.about_friend);
                    aboutView.setTag(TYPE_TELL);


                    break;
                }

                case TYPE_FACEBOOK : {

                    aboutText.setText("Like Us On Facebook");
                    image.setImageResource(R.drawable.about_fb);
                    aboutView.setTag(TYPE_FACEBOOK);
                    break;
                }

                case TYPE_REQUEST : {

                    aboutText.setText("Feature/Support Request");
                    image.setImageResource(R.drawable.about_request);
                    aboutView.setTag(TYPE_REQUEST);

                    break;
                }
                case TYPE_POLICY : {

                    aboutText.setText("Privacy Policy");
                    image.setImageResource(R.drawable.about_privacy);
                    aboutView.setTag(TYPE_POLICY);

                    break;
                }
            }
        }
        return aboutView;
    }
}
