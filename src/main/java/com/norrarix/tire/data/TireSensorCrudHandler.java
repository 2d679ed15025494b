package com.norrarix.tire.data;

import com.norrarix.tire.utils.Application;

import java.sql.SQLException;

public class TireSensorCrudHandler extends CrudHandler {
    @Override
    public void onCreate(BaseModel<?> model, boolean localChange) {
        super.onCreate(model, localChange);
        if (!localChange) {
            TireSensor ts = (TireSensor) model;
            // Only non-local creates seed the value, and only once a battery level has been
            // read. The key is prefixed by macAddr, so every sensor has its own preference entries.
            if (ts.btrReadLevel != null)
                Application.getPreferencesEditor().putInt(ts.macAddr + "BATTERYAVERAGING", ts.btrReadLevel).commit();
        }
    }

    @Override
    public void onDelete(BaseModel<?> model, boolean localChange) {
        super.onDelete(model, localChange);
        TireSensor ts = (TireSensor) model;
        // This must list every per-sensor preference key. A key added elsewhere with the macAddr
        // prefix would outlive the deleted sensor.
        Application.getPreferencesEditor()
                .remove(ts.macAddr + "BATTERYAVERAGING")
                .remove(ts.macAddr + "BATTERYAVERAGINGLOGTIME")
                .remove(ts.macAddr + "REFERENCEPRESSURE")
                .remove(ts.macAddr + "REFERENCEPRESSURELOGTIME")
                .remove(ts.macAddr + "TEMPERATUREAVERAGING")
                .commit();
    }

    @Override
    public void onUpdate(BaseModel<?> model, boolean localChange) throws SQLException {
        // Updates are logged only when localChange is true. The AppLog instance is reused across calls
        // once it exists.
        if (localChange) {
            if (appLog == null) {
                appLog = new AppLog(model);
            }
            appLog.action = AppLog.UPDATE_ACTION;
            try {
                if (model.hasChangedFields()) {
                    TireSensor changedFields = (TireSensor) model.getChangedFields();
                    returnEmpty = false;
                    nullFieldsNotIncluded = true;
                    // Flags are: keys kept, nulls dropped, condition fields added, and diff fields
                    // added. Unchanged fields are null in the diff and drop out, while non-null
                    // identifying fields always stay.
                    appLog.jValues = changedFields.tokenize(false, true, true, true);
                    appLog.create();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
