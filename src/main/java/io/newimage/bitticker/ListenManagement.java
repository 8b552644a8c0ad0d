/*
 * Shows every installed app except this one, each with its stored on/off listen flag, and lets the
 * user search the list. onCreate prepares the preference store and package manager. onResume then
 * starts one FetchAppList scan, which runs behind a progress dialog. The scan reads each app's
 * label and flag off the main thread and hands the finished list to appListWasGenerated. That
 * method binds the list to the ListView and wires the search box and clear button to the adapter's
 * filter. The fetchApps and appListGenerated fields are shared by onResume, onDestroy and the
 * scan, and they keep each instance to a single scan.
 */
package io.newimage.bitticker;

import android.app.ProgressDialog;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

public class ListenManagement extends AppCompatActivity {

    /**
     * Holds the per-app listen flags keyed by package name. The worker thread reads it in
     * doInBackground, so it must be set in onCreate before onResume starts the scan.
     */
    private ListenPreferences listenSettings;
    private MyListAdapter listenListAdapter;
    /**
     * Taken in onCreate and used by the background scan to list the installed applications.
     */
    private PackageManager pkgManager;
    /**
     * Set only in appListWasGenerated, once the list is attached.
     */
    private boolean appListGenerated;
    /**
     * The scan of this instance, kept so that a resume before it finishes starts no second one
     * and onDestroy can cancel it and dismiss its dialog.
     */
    private FetchAppList fetchApps;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_listen_management);

        // Listen preferences
        listenSettings = new ListenPreferences(this.getApplicationContext());

        // setup package manager
        pkgManager = getPackageManager();

    }

    @Override
    public void onResume() {
        super.onResume();

        // Both checks are needed. fetchApps stays set after the scan ends, and appListGenerated
        // only turns true from onPostExecute, so together they stop repeated resumes from starting
        // a second scan.
        if (!appListGenerated && fetchApps == null) {
            fetchApps = new FetchAppList();
            fetchApps.execute(null, null, null);
        }

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (fetchApps != null) {
            // cancel(false) does not interrupt the worker; the loop sees isCancelled after its
            // current item and stops. The platform then skips onPostExecute, so the dialog has to
            // be dismissed here or it would outlive the window.
            fetchApps.cancel(false);
            fetchApps.progressDialog.dismiss();
        }
        finish();

    }

    /**
     * Runs on the main thread from onPostExecute. The search watcher and the clear listener exist
     * only after this call, so text typed into the box earlier filters nothing.
     */
    public void appListWasGenerated(final ArrayList<Item> appList) {

        final ListView listView = (ListView) findViewById(R.id.listview_applist);
        listenListAdapter = new MyListAdapter(this, appList);

        listView.setAdapter(listenListAdapter);

        // The ListView shows this placeholder whenever the adapter reports no rows, including when
        // a filter matches nothing.
        listView.setEmptyView(findViewById(R.id.appListEmpty));

        final EditText inputSearch = (EditText) findViewById(R.id.search_apps);
        final ImageView searchClearButton = (ImageView) findViewById(R.id.search_clear);
        inputSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // When user changed the Text
                if (!s.equals("")) {
                    // Each edit passes the whole current text to the adapter's filter, which works
                    // asynchronously; the list is then scrolled back to its first row.
                    ListenManagement.this.listenListAdapter.getFilter().filter(s.toString());
                }
                listView.setSelection(0);
            }
        });

        searchClearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Clearing the text fires afterTextChanged above, so the filter is rerun from
                // there rather than reset here.
                inputSearch.setText("");
                listView.setSelection(0);

            }
        });

        appListGenerated = true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_listenmgmt, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final ListView listView = (ListView) findViewById(R.id.listview_applist);
        listView.setEmptyView(findViewById(R.id.appListEmpty));
        final EditText inputSearch = (EditText) findViewById(R.id.search_apps);

        switch (item.getItemId()) {

            // Setting this text goes through the search TextWatcher, so the adapter's filter
            // receives the phrase as its query. Before appListWasGenerated has run, no watcher is
            // attached and only the box text changes.
            case R.id.action_list_active:

                // List active listeners
                inputSearch.setText("List Active Listeners");
                listView.setSelection(0);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    // Inner class
    private class FetchAppList extends AsyncTask<Void, Integer, ArrayList<Item>> {

        /**
         * Filled on the worker thread and returned whole to onPostExecute.
         */
        ArrayList<Item> packageNames = new ArrayList<>();
        /**
         * Created with the activity as its context when onResume builds the task; onDestroy
         * reaches this field directly to dismiss it.
         */
        ProgressDialog progressDialog = new ProgressDialog(ListenManagement.this);

        @Override
        protected void onPreExecute() {

            // The dialog is not cancelable, so it closes only in onPostExecute or onDestroy.
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setMessage(getResources().getString(R.string.listwait_body));
            progressDialog.setTitle(getResources().getString(R.string.listwait_title));
            progressDialog.setMax(100);
            // A null format hides the numeric count, leaving only the percentage bar against the
            // max of 100.
            progressDialog.setProgressNumberFormat(null);
            progressDialog.show();

        }

        @Override
        protected ArrayList<Item> doInBackground(Void... params) {

            final List<ApplicationInfo> packages = pkgManager.getInstalledApplications(PackageManager.GET_META_DATA);

            Integer index = 0;
            // length counts every package, including this app's own skipped entry, so the last
            // value published can stay below 100. With 50 packages, one of them this app, index
            // ends at 49 and the last value is 49 * 100 / 50 = 98.
            Integer length = packages.size();

            for (ApplicationInfo packageInfo : packages) {

                // Exclude bitTicker
                if (packageInfo.packageName.equals(getApplicationContext().getPackageName())) {
                    continue;
                }

                // index counts only added apps, so it advances after the own-package check and
                // before the percentage is computed.
                index++;

                // Get package name
                String pkgName = packageInfo.packageName;

                // Get app name
                String appName = packageInfo.loadLabel(getPackageManager()).toString();

                // Is checked in listenSettings ?
                boolean isOn = listenSettings.getBoolean(pkgName, false);

                // Append to array
                packageNames.add(new Item(pkgName, appName, isOn));

                // Publish progress
                publishProgress(((index * 100) / length));

                // Stop when asked to stop
                if (isCancelled()) {
                    // This iteration's item is already added, so a cancelled scan ends with a
                    // partial list; the platform then routes it to onCancelled instead of
                    // onPostExecute.
                    break;
                }

            }

            return packageNames;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            // Runs on the main thread, using only the first value of each publishProgress call.
            progressDialog.setProgress(progress[0]);
        }

        @Override
        protected void onPostExecute(ArrayList<Item> packageNames) {

            // The list is attached before the dialog goes away, so the dialog covers the screen
            // until the adapter is set.
            ListenManagement.this.appListWasGenerated(packageNames);
            // All finished dismiss our dialog
            progressDialog.dismiss();

        }

    }
}
