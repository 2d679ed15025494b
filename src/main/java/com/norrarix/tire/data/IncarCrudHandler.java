/*
 * Reacts to CRUD events on cars by mirroring car settings into shared preferences keyed by the
 * car's airpair, creating or removing the car's sensors and shares, and asking FoboService, when
 * it is running, to refresh. onCreate writes the name, airpair, ownership and plus flags, and
 * onUpdate rewrites the name for cloud changes. onDelete removes the car's preference entries,
 * storage file, sensors and shares, calling the base handler only for owned cars. onPush records
 * an AppLog carrying the car's conditions and battery values.
 */
package com.norrarix.tire.data;

import android.content.Intent;
import android.content.SharedPreferences.Editor;
import android.util.Log;

import com.norrarix.tire.services.FoboService;
import com.norrarix.tire.utils.Application;
import com.norrarix.tire.utils.DeviceUtils;
import com.norrarix.tire.utils.Logger2;

import java.sql.SQLException;
import java.util.List;

public class IncarCrudHandler extends CrudHandler {
	
	/**
	 * Saves the car's display settings to preferences keyed by airpair. When localChange is set,
	 * it may also create four placeholder sensors.
	 */
	@Override
	public void onCreate(BaseModel<?> data, boolean localChange) {
		
		super.onCreate(data, localChange);
		Incar car = (Incar)data;
		// Any mode other than null or 1 is set to 0 and saved at once; a failed save is only
		// printed and the rest of onCreate still runs.
		if((car.mode != null && car.mode != 1))
		{
			car.mode = 0;
			try {
				car.update();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		Log.e("Up", "Update From user");
		Editor e = Application.getPreferencesEditor();
		e.putString(car.airpair + "CARNAME", car.name);
		e.putString(car.airpair + "AIRPAIR", car.airpair);
		// Read back by Share.deleteAndNotify to decide whether the car's tire sensors are removed.
		e.putBoolean(car.airpair + "OWNERSHIP", car.ownership == 1);
		// True when characters 9 and 10 of fwVersion parse to 2 or 3, e.g. "02" gives 2; a null
		// fwVersion gives false.
		e.putBoolean(car.airpair + "ISPLUS", (car.fwVersion==null?false:Integer.valueOf(car.fwVersion.substring(9, 11)) == 2)
				|| (car.fwVersion==null?false:Integer.valueOf(car.fwVersion.substring(9, 11)) == 3));
		e.commit();
		// Placeholders are skipped when the airpair + "P2" preference is true; each gets tirePos 1
		// to 4, tireId 127, macAddr "0" and status 0, and the first failure ends the loop with
		// earlier positions kept. Without localChange a true flag under the bare airpair key is
		// stored instead, which onDelete removes.
		if(localChange)
		{
			if(!Application.getPreferences().getBoolean(car.airpair + "P2", false))
				for(int i=0;i<4;++i)
				{
                    try{
						Sensor s = new Sensor();
						s.airpair = car.airpair;
						s.tirePos = i+1;
						s.tireId = 127;
					    s.macAddr = String.valueOf(0);
					    s.status = 0;

                        s.createAndNotify(true);
                    }catch (Exception ee){
                        ee.printStackTrace();
                        break;
                    }
				}
		}
		else
			Application.getPreferencesEditor().putBoolean(car.airpair, true).commit();
		if(FoboService.instance != null)
			FoboService.instance.refreshData();
	}
	@Override
	public void onDelete(BaseModel<?> data, boolean localChange) {
		// Any exception inside is printed and swallowed, so a failed step skips the rest of the
		// cleanup while the final refresh below still runs.
		try {
			if(data != null)
			{
				Incar car = (Incar)data;
				List<Sensor> sensors;
				Editor et = Application.getPreferencesEditor();
				et.remove(car.airpair);
				et.remove(car.airpair + "PSETTING");
				et.commit();
				DeviceUtils.getStorageFile(car.airpair).delete();
				if(FoboService.instance != null)
					FoboService.instance.refreshData();
				// Only sensors with the car's own email and airpair are removed; their preference
				// keys use airpair plus tirePos - 1, so tirePos 1 maps to 0, and the sensor's MAC
				// address.
				sensors = Sensor.listBy(false, false, "email", car.email, "airpair", car.airpair);
				for(Sensor s: sensors){
	                Editor ate = Application.getPreferencesEditor();
					ate.remove(car.airpair + (s.tirePos - 1) + "FOBOSIGNALPLUS");
	                ate.remove(s.macAddr + "BATTERYAVERAGING");
	                ate.remove(s.macAddr + "BATTERYAVERAGINGLOGTIME");
	                ate.remove(s.macAddr + "REFERENCEPRESSURE");
	                ate.remove(s.macAddr + "REFERENCEPRESSURELOGTIME");
	                ate.remove(s.macAddr + "TEMPERATUREAVERAGING");
	                ate.commit();
	                s.delete();
	            }
				// For a car shared with the user only the user's own Share is deleted, with
				// notification; for an owned car every Share for the airpair is deleted without
				// it, and only then does the base handler run.
				if (car.ownership == 0) {
					String email = User.getCurrentUser().email;
					Share share = Share.getOneBy(true, true, "airpair", car.airpair, "email", email);
					if (share != null) {
						share.deleteAndNotify(localChange);
					}				
				} else {
					List<Share> shares = Share.listBy("airpair", car.airpair);
					for (Share share : shares) {
						share.delete();
					}
					super.onDelete(data, localChange);
				}
			}
			// Sent even when data is null.
			Application.sendBroadcast(new Intent("com.norrarix.tire.sync"));
		} catch (Exception e) {
			e.printStackTrace();
		} 
		// Runs again after an exception, so the service sees the state left by a partial delete.
		if(FoboService.instance != null)
			FoboService.instance.refreshData();
	}
	@Override
	public void onRead(BaseModel<?> data, boolean localChange) {
		super.onRead(data, localChange);
	}
	
	/**
	 * Runs only for updates where localChange is false. It assumes FoboService.instance exists,
	 * since it calls it without a null check.
	 */
	@Override
	public void onUpdate(BaseModel<?> data, boolean localChange) throws SQLException {
		super.onUpdate(data, localChange);
		if(!localChange)
		{
			Log.e("Up", "Update From cloud");
			Incar car = (Incar)data;
			Editor e = Application.getPreferencesEditor();
			e.putString(car.airpair + "CARNAME", car.name);
			e.commit();
			FoboService.instance.notifyNewSetting(car);
		}
	}
	
	@Override
    public void onPush(BaseModel<?> data) throws SQLException {
        // appLog is reused once set, so its action and tokens are overwritten on each push.
        if (appLog == null) {
            appLog = new AppLog(data);
        }
        appLog.action = AppLog.PUSH_TO_MASTER_ACTION;
        try {
            // Conditions come from BaseModel's tokenize and values from Incar.tokenize, which
            // carries only the battery fields; if either throws, the log is still created with
            // whatever was set before.
            appLog.jConditions = data.tokenize(false, false, true);
			appLog.jValues = ((Incar)data).tokenize();
        } catch (Exception e) {
			e.printStackTrace();
			Logger2.error("CrudHandler", "onPush failed.");
        }
        appLog.create();
    }
}
