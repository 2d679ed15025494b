/*
 * Shows the signed-in user's cars and trailers from the database as a list and keeps that list
 * current while the screen is in the foreground. onCreate wires the views and click handlers.
 * onResume registers the reload receiver, starts a refresh loop every refreshSeconds, binds the
 * BTScanner service, and then either sends the user to the TC screen or loads the list. onPause
 * releases the receiver, the binding and the loop. The adapter field is replaced on every load and
 * is shared by deletion, the empty-view toggle and the refresh task.
 */
package com.norrarix.tire.activities;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.norrarix.tire.R;
import com.norrarix.tire.adapters.IncarListAdapter;
import com.norrarix.tire.data.Incar;
import com.norrarix.tire.data.TireSensor;
import com.norrarix.tire.data.User;
import com.norrarix.tire.dialog.ListDialog;
import com.norrarix.tire.dialog.UpdateDialogHelper;
import com.norrarix.tire.internet.ProfileUpdateTask;
import com.norrarix.tire.services.BTScanner;
import com.norrarix.tire.utils.Application;
import com.norrarix.tire.utils.DeviceUtils;
import com.norrarix.tire.utils.Logger2;

import java.sql.SQLException;
import java.util.HashMap;

/**
 * Activity to display the list of car/trailer added by user.
 */
public class Main extends BaseActivity {

    public static final String TAG = "Main";
    private ListView carList;
    private TextView emptyView;
    private IncarListAdapter adapter;
    private BTScanner scanner;
    private Handler refreshHandler;

    /**
     * Static, so it outlives this activity instance: the upgrade notice in onResume is shown at
     * most once while the class stays loaded.
     */
    private static boolean firstRun = true;

    /**
     * Rebuilds the list whenever a "com.norrarix.tire.reload" broadcast arrives. It is registered only
     * between onResume and onPause.
     */
    private final BroadcastReceiver reloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                loadIncars();
            } catch (Exception e) {
                Logger2.logException(e);
                e.printStackTrace();
            }
        }
    };

    private void openIncarSettings() {
        Intent incarSettings = new Intent(this, IncarSettings.class);
        startActivity(incarSettings);
    }

    /**
     * Builds a new adapter from Incar rows whose "email" column equals the current user's email
     * and swaps it into the list. carList and emptyView must already be set by onCreate.
     * SQLException reaches the callers, which log it.
     */
    private void loadIncars() throws SQLException {

        adapter = new IncarListAdapter(this, R.layout.listitem_unit, Incar.listBy("email", currentUser.email));
        carList.setAdapter(adapter);
        updateEmptyView();

    }

    /**
     * INVISIBLE rather than GONE keeps each view's layout space, so only one of the two shows at a
     * time in the same area.
     */
    private void updateEmptyView() {
        if (adapter.isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
            carList.setVisibility(View.INVISIBLE);
        } else {
            emptyView.setVisibility(View.INVISIBLE);
            carList.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The action here must match the one reloadReceiver expects; any broadcast with this action
     * makes the list reload.
     */
    private IntentFilter createReloadFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.norrarix.tire.reload");
        return intentFilter;
    }

    /**
     * Deletes the incar at the given list position together with its tire sensors.
     * @param position item position from list long click
     */
    public void deleteIncar(int position) {
        // The airpair is read before the adapter item is removed, because removal shifts every
        // later position by one.
        Incar incar = (Incar) carList.getItemAtPosition(position);
        final String AIRPAIR = incar.airpair;

        Log.i(TAG, AIRPAIR);

        // The row leaves the list before the database calls run. If those calls throw, the
        // exception is only logged and the row stays hidden until the next loadIncars.
        adapter.remove(adapter.getItem(position));

        try {
            HashMap<String, String> deleteIncarMap = new HashMap<>();
            deleteIncarMap.put("email", User.getCurrentUser().email);
            deleteIncarMap.put("airpair", AIRPAIR);
            // Matches rows on both the user's email and the airpair, then deletes the tire sensors
            // that share that airpair.
            Incar.deleteByHashMap(deleteIncarMap, true, true);
            TireSensor.deleteAndNotify("airpair", AIRPAIR, false);
        } catch(Exception e) {
            Logger2.logException(e);
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 10 is the request code that onOptionsItemSelected uses when it asks to enable Bluetooth.
        // Approval continues to IncarSettings; refusal only shows a toast.
        if (requestCode == 10) {
            if (resultCode == RESULT_OK) {
                openIncarSettings();
            } else {
                Toast.makeText(getActivity(), R.string.msg_disabledBle, Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_carlist);

        Application.setContext(this);
        Application.initDatabase();

        getActionBar().setTitle(R.string.title_homeView);

        refreshHandler = new Handler();

        carList = (ListView) findViewById(R.id.unitList);

        carList.setLongClickable(true);
        carList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position,
                                           long id) {
                String incarName = ((Incar) carList.getItemAtPosition(position)).name;

                // Items with ownership 1 consume the long press and get no delete dialog, which
                // matches the check in onCreateContextMenu.
                if (((Incar) carList.getItemAtPosition(position)).ownership == 1) {

                    return true;

                } else {
                    String[] listItems = getResources().getStringArray(R.array.tire_remove);

                    // Replaces the first entry of the tire_remove array with a title that includes
                    // the item's name.
                    listItems[0] = String.format(getString(R.string.title_deleteSharedIncar),
                            incarName);
                    ListDialog.showList(getActivity().getString(R.string.title_delete_incar), listItems,
                            0, Main.this.getActivity(), new ListDialog.ItemSelectListener() {

                                @Override
                                public void onItemSelected(int requestCode, int which) {
                                    switch (which) {
                                        // Choice 0 deletes the item and then falls into case 1,
                                        // which only breaks. Any other choice does nothing.
                                        case 0:
                                            deleteIncar(position);
                                        case 1:
                                        default:
                                            break;
                                    }
                                }

                            });

                    return true;
                }
            }
        });

        carList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent sensorIntent = new Intent(getActivity(), SensorsTab.class);
                // The row view's tag must be a String; it is passed to SensorsTab as the "airpair"
                // extra.
                String incarTag = (String) view.getTag();
                sensorIntent.putExtra("airpair", incarTag);
                startActivity(sensorIntent);

            }
        });

        emptyView = (TextView) findViewById(R.id.noItem);

    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        final String incarName = ((Incar) carList.getItemAtPosition(info.position)).name;

        // Same ownership rule as the long-click handler: items with ownership 1 get no context
        // menu.
        if (((Incar) carList.getItemAtPosition(info.position)).ownership == 1) {
            return;
        }

        getMenuInflater().inflate(R.menu.cntx_sharedincar, menu);
        menu.findItem(R.id.deleteSharedIncar).setTitle(String.format(getString(R.string.title_deleteSharedIncar), incarName));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.option_main, menu);

        // The add-car action stays hidden on devices without Bluetooth LE.
        if (!DeviceUtils.hasBluetoothLe()) {
            MenuItem addItem = menu.findItem(R.id.main_addCar);
            addItem.setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.main_addCar:
                // When Bluetooth is off, this asks the user to enable it with request code 10.
                // IncarSettings then opens from onActivityResult instead of here.
                if (!DeviceUtils.isBluetoothEnabled()) {
                    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(enableBtIntent, 10);
                    break;
                }
                openIncarSettings();
                break;
            case R.id.main_gSetting:
                Intent settings = new Intent(this, GSettings.class);
                startActivity(settings);
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterReceiver(reloadReceiver);

        getActivity().unbindService(scannerConnection);

        // refreshTask reposts itself, so without this call the loop would keep running after the
        // screen is paused.
        refreshHandler.removeCallbacks(refreshTask);
    }

    @Override
    public void onResume() {
        super.onResume();

        registerReceiver(reloadReceiver, createReloadFilter());

        // Runs the refresh task once soon; from then on it reschedules itself.
        refreshHandler.post(refreshTask);

        Intent scannerIntent = new Intent(getActivity().getApplicationContext(), BTScanner.class);
        // The scanner field is only set once onServiceConnected runs, which is why refreshTask
        // checks it for null.
        getActivity().bindService(scannerIntent, scannerConnection, Context.BIND_AUTO_CREATE);

        try {
            if (!hasAllPermissions()) {
                startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
            }

            // The agreement flag is stored per user under the email followed by "TCAGREEMENT".
            // Without it, the TC screen opens and this activity finishes before the list loads.
            if (!Application.getPreferences().getBoolean(currentUser.email + "TCAGREEMENT", false)) {
                Intent tc = new Intent(this, TC.class);
                startActivity(tc);
                finish();
                return;
            } else {
                ProfileUpdateTask.update();
                loadIncars();
            }

            // Shown only when firstRun is still true and the current user has a non-empty email.
            // Clearing the flag first keeps the notice from appearing again on the next resume.
            if (firstRun && User.getCurrentUser() != null && !User.getCurrentUser().email.isEmpty()) {
                firstRun = false;
                final String upgradeMessage = String.format(getString(R.string.msg_upgrade_notice), User.getCurrentUser().email);
                UpdateDialogHelper.show(getString(R.string.title_notice), upgradeMessage);
            }
        } catch (Exception e) {
            Logger2.logException(e);
            e.printStackTrace();
        }

    }

    private ServiceConnection scannerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The cast only works while the service runs in this process and returns its
            // LocalBinder.
            BTScanner.LocalBinder binder = (BTScanner.LocalBinder) iBinder;
            scanner = binder.getService();
            // Stops the scan and then restarts it, so each bind begins with a fresh scan.
            scanner.stopScan(true);
            scanner.restartScan();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {

        }
    };

    /**
     * The delay for postDelayed is refreshSeconds * 1000, so 5 gives 5000 ms between runs.
     */
    private int refreshSeconds = 5;
    private Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            if (scanner != null) {
                scanner.broadcastLatest();
            }

            if (adapter != null) {
                // Redraws the existing rows without querying the database again.
                adapter.notifyDataSetChanged();
            }

            refreshHandler.postDelayed(refreshTask, refreshSeconds*1000);
        }
    };

}
