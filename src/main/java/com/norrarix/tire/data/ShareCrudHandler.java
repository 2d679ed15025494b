/*
 * Reacts to CRUD events on shares: deleting a share that gave the current user a car removes that
 * car and its local data, and creating or deleting a share broadcasts the sync intent. Updates go
 * out as an AppLog update entry only when the caller asks, using the same tokens for conditions
 * and values.
 */
package com.norrarix.tire.data;

import android.content.Intent;
import android.content.SharedPreferences.Editor;

import com.norrarix.tire.services.FoboService;
import com.norrarix.tire.utils.Application;
import com.norrarix.tire.utils.DeviceUtils;
import com.norrarix.tire.utils.Logger2;

import java.sql.SQLException;
import java.util.List;

public class ShareCrudHandler extends CrudHandler {
    @Override
    public void onDelete(BaseModel<?> data, boolean localChange) {
        try {
            if(data != null)
            {
                // The car is looked up under the current user's email, so only the user's own copy
                // of the shared car is found and removed.
                Incar car = Incar.getOneBy(false, false, "airpair", ((Share)data).airpair, "email", User.getCurrentUser().email);
                if(car != null && car.ownership == 0) // car shared with the current user
                {
                    List<Sensor> sensors;
                    // The user's sensors are deleted without notification, while tire sensors,
                    // listed by the car's email, each go through deleteAndNotify(false).
                    sensors = Sensor.listBy(false, false, "email", User.getCurrentUser().email, "airpair", car.airpair);
                    for(Sensor s: sensors)
                        s.delete();
                    List<TireSensor> tires = TireSensor.listBy(false, false, "email", car.email, "airpair", car.airpair);
                    for(TireSensor tire: tires)
                        tire.deleteAndNotify(false);
                    Editor e = Application.getPreferencesEditor();
                    e.remove(car.airpair);
                    e.remove(car.airpair + "PSETTING");
                    e.commit();
                    DeviceUtils.getStorageFile(car.airpair).delete();
                    car.delete();
                    if(FoboService.instance != null)
                        FoboService.instance.refreshData();
                }
            }
            // The base handler and the broadcast run whether or not a car was removed, but are
            // skipped if an earlier step throws.
            super.onDelete(data, localChange);
            Application.sendBroadcast(new Intent("com.norrarix.tire.sync"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    @Override
    public void onCreate(BaseModel<?> data, boolean localChange){
        super.onCreate(data, localChange);
        Application.sendBroadcast(new Intent("com.norrarix.tire.sync"));
    }

    @Override
    public void onUpdate(BaseModel<?> data, boolean sendingCrud) {
        try {
            // With sendingCrud false nothing happens here, and the base onUpdate is never called.
            if (sendingCrud)
                sendUpdate(data);
        }
        catch (SQLException ex) {
            Logger2.error("ShareCrudHandler onUpdate", "Pull request failed.");
            ex.printStackTrace();
        }
    }

    public void sendUpdate(BaseModel<?> data) throws SQLException {
        // appLog is reused once set, so its action and tokens are overwritten.
        if (appLog == null) {
            appLog = new AppLog(data);
        }
        appLog.action = AppLog.UPDATE_ACTION;
        try {
            // Conditions and values are built by the same call; a tokenize failure returns before
            // appLog.create, so nothing is logged.
            appLog.jConditions = data.tokenize(false, false, true);
            appLog.jValues = data.tokenize(false, false, true);
        }
        catch (Exception e) {
            e.printStackTrace();
            Logger2.error("ShareCrudHandler", "Pull data request failed");
            return;
        }
        appLog.create();
    }
}
