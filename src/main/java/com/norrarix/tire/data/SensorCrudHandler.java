package com.norrarix.tire.data;

import android.content.SharedPreferences.Editor;

import com.norrarix.tire.services.FoboService;
import com.norrarix.tire.utils.Application;

public class SensorCrudHandler extends CrudHandler {
	
	@Override
	public void onCreate(BaseModel<?> data, boolean requireVref) {
		super.onCreate(data, requireVref);
		if(FoboService.instance != null)
			FoboService.instance.refreshData();
		// btrReadLevel is unboxed by putInt, so it must be non-null when requireVref is false.
		if(!requireVref)
		{
			Sensor s = (Sensor)data;
			Editor e = Application.getPreferencesEditor();
			e.putInt(s.macAddr + "BATTERYAVERAGING", s.btrReadLevel); 
			e.commit();
		}
	}
}
