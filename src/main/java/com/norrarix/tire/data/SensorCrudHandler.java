package com.norrarix.tire.data;

import android.content.SharedPreferences.Editor;

import com.norrarix.tire.services.FoboService;
import com.norrarix.tire.utils.Application;

public class SensorCrudHandler extends CrudHandler {
	
	@Override
	public void onCreate(BaseModel<?> data, boolean localChange) {
		super.onCreate(data, localChange);
		if(FoboService.instance != null)
			FoboService.instance.refreshData();
		// Seeded only when localChange is false and a battery level has been read.
		if(!localChange && ((Sensor)data).btrReadLevel != null)
		{
			Sensor s = (Sensor)data;
			Editor e = Application.getPreferencesEditor();
			e.putInt(s.macAddr + "BATTERYAVERAGING", s.btrReadLevel); 
			e.commit();
		}
	}
}
