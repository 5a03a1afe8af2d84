/*
 * Builds an about screen that shows the app version and five icons. Tapping an icon gives haptic
 * feedback and then either hands a Play Store link to an installed app whose package name begins
 * with a fixed prefix, or opens a chooser for an email intent with a prefilled subject and
 * message. The options menu is turned on but emptied, so the screen shows no menu items.
 */
package com.beldetec.budget;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class AboutScreen extends BaseBudgetFragment implements View.OnClickListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_about, container, false);
        TextView appVersion = (TextView) view.findViewById(R.id.appVersion);
        String version = getString(R.string.app_version);
        // The label from resources is followed by the installed versionName, which is "0" when it
        // cannot be read.
        appVersion.setText(version + " " + HandyApplication.getAppVersion());

        ImageView facebookIcon = (ImageView) view.findViewById(R.id.facebook);
        facebookIcon.setOnClickListener(this);

        ImageView twitterIcon = (ImageView) view.findViewById(R.id.twitter);
        twitterIcon.setOnClickListener(this);

        ImageView emailIcon = (ImageView) view.findViewById(R.id.email);
        emailIcon.setOnClickListener(this);

        ImageView linkedinIcon = (ImageView) view.findViewById(R.id.linkedin);
        linkedinIcon.setOnClickListener(this);

        ImageView gplusIcon = (ImageView) view.findViewById(R.id.gplus);
        gplusIcon.setOnClickListener(this);



        return view;
    }

    @Override
    public void onClick(View v) {
        hapticOnLongClick(v);
        if (v.getId() == R.id.facebook) {
            shareToApp("com.facebook");
        } else if (v.getId() == R.id.gplus) {
            shareToApp("com.google.android.apps.plus");
        } else if (v.getId() == R.id.linkedin) {
            shareToApp("com.linkedin.android");
        } else if (v.getId() == R.id.twitter) {
            shareToApp("com.twitter.android");
        } else if (v.getId() == R.id.email) {
            // SENDTO with an empty mailto address limits the choice to mail apps and leaves the
            // recipient for the user to fill in.
            Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                    "mailto", "", null));
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Handy Budget");
            emailIntent.putExtra(Intent.EXTRA_TEXT, "Dear Friend, \n\n I've found this application very useful.\n Please check \nhttps://play.google.com/store/apps/details?id=com.beldetec.budget");
            startActivity(Intent.createChooser(emailIntent, "Share us, please"));
        }
    }

    /**
     * Lists every activity that accepts a plain-text send and pins the intent to the first one
     * whose package name starts with the prefix. If nothing matches, nothing is started and the
     * tap has no visible effect. For example, "com.twitter.android" matches only that exact
     * package, while "com.facebook" matches any package under it.
     */
    private void shareToApp(String appName) {
        boolean found = false;

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        String sharedBody = "https://play.google.com/store/apps/details?id=com.beldetec.budget";
        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, sharedBody);

        // gets the list of activities that can handle the share intent.
        List<ResolveInfo> resInfo = getMainActivity().getPackageManager().queryIntentActivities(shareIntent, 0);
        if (!resInfo.isEmpty()){
            for (ResolveInfo info : resInfo) {
                // Only the package name is lowercased, not the prefix, so a prefix with capitals
                // can never match.
                if (info.activityInfo.packageName.toLowerCase().startsWith(appName)){
                    shareIntent.setPackage(info.activityInfo.packageName);
                    found = true;
                    break;
                }
            }
            if (found) {
                startActivity(shareIntent);
            }
        }

    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so that onCreateOptionsMenu below is called at all.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clear the menu so no options are shown here
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }
}
