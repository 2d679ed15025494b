/*
 * Lists the shares of one air pair, given by the "airpair" intent extra, and lets the user add,
 * re-request or remove them. reloadShares reads the matching Share rows into a fresh ShareAdapter.
 * It runs at creation and on each reload broadcast. Adding and deleting change the current adapter
 * in place, and also write the Share store. A long click opens a two-item list: item 0 sends the
 * share request again, limited per email through lastRequestTimes, and item 1 deletes the share. A
 * new share is written only after the BTScanner service is bound and its scan is stopped.
 */
package com.norrarix.tire.activities;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.text.InputType;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.norrarix.tire.R;
import com.norrarix.tire.adapters.ShareAdapter;
import com.norrarix.tire.dialog.AlertDialogs;
import com.norrarix.tire.dialog.ListDialog;
import com.norrarix.tire.data.Share;
import com.norrarix.tire.data.User;
import com.norrarix.tire.internet.CloudSyncTask;
import com.norrarix.tire.services.BTScanner;
import com.norrarix.tire.utils.AppUtils;
import com.norrarix.tire.utils.Application;
import com.norrarix.tire.utils.DeviceUtils;
import com.norrarix.tire.utils.Logger2;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;

public class ShareList extends BaseActivity {

    private ListView shareList;
    private List<Share> shares;
    /**
     * Read from the intent in onCreate and used as the "airpair" key for every query, insert and
     * delete here; it is null if the extra is absent.
     */
    private String airPairId;
    final String tag = getClass().getSimpleName();
    /**
     * Replaced on each reload, so code that adds or removes items must reach it through this field
     * rather than keep an older reference.
     */
    ShareAdapter adapter = null;
    /**
     * Keyed by share email, valued with the time of the last request that succeeded. It lives only
     * as long as this activity instance, so the limit starts over when the activity is recreated.
     */
    private HashMap<String, Long> lastRequestTimes;

    /**
     * Builds a new adapter from the current rows instead of refreshing the old one. If the query
     * throws, the exception is only printed and the list keeps its previous adapter and contents.
     */
    private void reloadShares() {
        try {
            this.shares = Share.listBy("airpair", airPairId);
            adapter = new ShareAdapter(this, R.layout.listitem_share, this.shares);
            shareList.setAdapter(adapter);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Any "com.norrarix.tire.reload" broadcast reloads the list. The receiver is registered only
     * between onResume and onPause, so it gets nothing while the activity is paused.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            try {
                reloadShares();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    private IntentFilter createReceiverFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.norrarix.tire.reload");
        return intentFilter;
    }
    /**
     * Written on every OK press. The later service callback does not read it, because a second
     * dialog may overwrite it first.
     */
    protected String newEmail = null;

    protected void showAddShareDialog() {
        AlertDialog.Builder ad = new AlertDialog.Builder(this);
        ad.setTitle(R.string.title_addNewShare);
        ad.setMessage("");
        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        input.setHint(R.string.hint_email);
        ad.setView(input);
        ad.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int arg) {
                try {
                    newEmail = input.getText().toString().trim().toLowerCase();

                    // An invalid address, or the signed-in user's own address, closes the dialog
                    // without any message and without writing anything.
                    if (!AppUtils.isValidEmail(newEmail)) {
                        return;
                    }

                    if (User.getCurrentUser().email.equals(newEmail)) {
                        return;
                    }

                    // Only unread, undeleted matches appear to count, so an existing share for the
                    // same email and air pair leaves nothing to do.
                    Share targetShare = Share.getOneBy(false, false, new Object[]{
                                "email", newEmail,
                                "airpair", airPairId
                            });

                    if (targetShare == null) {
                        // The service is bound through the application-wide context. This fills it
                        // with the activity if it has not been set yet.
                        if (Application.getContext() == null) {
                            Application.setContext(ShareList.this);
                        }
                        // The share is created only once BTScanner is bound and its scan is
                        // stopped with stopScan(false). The binding is released after the
                        // attempt, whether or not the create succeeded. The address is kept for it,
                        // as another share may be confirmed before it runs.
                        final String shareEmail = newEmail;
                        Application.getContext().bindService(
                                new Intent(Application.getContext(), BTScanner.class),
                                new ServiceConnection() {
                            public void onServiceConnected(ComponentName className, IBinder service) {
                                ((BTScanner.LocalBinder) service).getService().stopScan(false);
                                Share newShare = new Share();
                                newShare.email = shareEmail;
                                newShare.airpair = airPairId;
                                try {
                                    newShare.createAndNotify(true);
                                    // The adapter is updated directly here, so the new row shows
                                    // up without a full reload.
                                    adapter.add(newShare);
                                } catch (SQLException ex) {
                                    ex.printStackTrace();
                                }
                                Application.getContext().unbindService(this);
                            }

                            public void onServiceDisconnected(ComponentName className) {
                            }
                        }, Context.BIND_AUTO_CREATE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        ad.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int arg) {
            }
        });
        ad.show();
    }

    /**
     * The row is removed from the adapter before the store delete runs. If that delete throws, the
     * row stays hidden until the next reload even though it still exists in the store.
     */
    public void deleteShare(int position) {
        Share theShare = (Share) shareList.getItemAtPosition(position);
        String email = theShare.email;
        adapter.remove(adapter.getItem(position));

        try {
            HashMap<String, String> fields = new HashMap<String, String>();
            fields.put("email", email);
            fields.put("airpair", airPairId);
            // Deletes by email and air pair rather than by row identity, so every row matching
            // both values is affected.
            Share.deleteByHashMap(fields, true, true);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_sharelist);
            Application.setContext(this);
            getActionBar().setDisplayHomeAsUpEnabled(true);
            getActionBar().setTitle(R.string.title_sharess);
            shareList = findViewById(R.id.shareList);
            // reloadShares needs this id, so it must be read before the list is loaded.
            airPairId = getIntent().getStringExtra("airpair");
            reloadShares();

            shareList.setAdapter(this.adapter);
            shareList.setLongClickable(true);
            // This array is shared by every long click. Index 1 is rewritten each time with the
            // pressed row's email, so it always shows the latest row.
            final String shareOptions[] = getResources().getStringArray(R.array.tire_share);
            shareList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> listView, final View view, final int position, long id) {
                    Share theShare = (Share) shareList.getItemAtPosition(position);
                    String email = theShare.email;
                    shareOptions[1] = String.format(getString(R.string.title_unshare), email);
                    ListDialog.showList(getActivity().getString(R.string.title_delete_share),
                            shareOptions, 0, getActivity(),
                            new ListDialog.ItemSelectListener() {
                        public void onItemSelected(int requestId, int itemId) {
                            switch (itemId) {
                                case 0:
                                    Share theShare = (Share) shareList.getItemAtPosition(position);
                                    // Throttle repeated requests for the same email to one per 300 time units
                                    if (lastRequestTimes.get(theShare.email) != null
                                            && (long) lastRequestTimes.get(theShare.email) + 300 >= DeviceUtils.TimeUtils.getUnixTime()) {
                                        AlertDialogs.showAlertDialog(getActivity(),
                                                getString(R.string.title_notice),
                                                String.format(getString(R.string.message_request_too_fast),
                                                        (long) lastRequestTimes.get(theShare.email) + 300 - DeviceUtils.TimeUtils.getUnixTime()));
                                        return;
                                    }

                                    try {
                                        theShare.updateAndNotify(true);
                                        AlertDialogs.showAlertDialog(
                                                getActivity(),
                                                R.string.title_notice,
                                                R.string.message_request_accepted);
                                        // The time is recorded only after updateAndNotify
                                        // succeeds. A failed update therefore lets the user try
                                        // again at once.
                                        lastRequestTimes.put(theShare.email, DeviceUtils.TimeUtils.getUnixTime());
                                       CloudSyncTask.run();
                                    } catch (SQLException ex) {
                                        ex.printStackTrace();
                                        Logger2.error("ShareList", "Update share failed. Ex: " + ex.getMessage());
                                    }
                                    break;
                                case 1:
                                    deleteShare(position);
                                    break;
                            }
                        }
                    });

                    // Returning false leaves the long-click event unconsumed.
                    return false;
                }
            });

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Set after the try block, so the map exists even if the setup above threw partway
        // through.
        lastRequestTimes = new HashMap<String, Long>();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.cntx_shared, menu);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // The title is built the same way as item 1 of the long-click list, using the email of the
        // row pressed.
        Share theShare = (Share) shareList.getItemAtPosition(info.position);
        String email = theShare.email;
        menu.findItem(R.id.unshare).setTitle(String.format(getString(R.string.title_unshare), email));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.option_sharelist, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // After the add dialog opens, the switch falls through to the superclass. Home returns at
        // once.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.addShare:
                try {
                    showAddShareDialog();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Must stay paired with the registration in onResume, because Android throws when
        // unregistering a receiver that is not registered.
        unregisterReceiver(receiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        registerReceiver(receiver, createReceiverFilter());
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
