/*
 * When a user is deleted, clears the cached user, deletes that user's Incar and AppLog rows by
 * email, stops BTScanner and broadcasts a relogin intent. A SQLException is printed and skips the
 * remaining steps.
 */
package com.norrarix.tire.data;

import android.content.Intent;

import com.norrarix.tire.services.BTScanner;
import com.norrarix.tire.utils.Application;
import com.norrarix.tire.utils.DeviceUtils;

import java.sql.SQLException;

public class UserCrudHandler extends CrudHandler {
    @Override
    public void onDelete(BaseModel<?> model, boolean cascade) {
        try {
            User.setCurrentUser(null);
            Incar.deleteAndNotify("email", ((User) model).email, false);
            AppLog.deleteBy("email", ((User) model).email);

            DeviceUtils.AppState.stopService(BTScanner.class);

            Application.sendBroadcast(new Intent("com.norrarix.tire.relogin"));
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
