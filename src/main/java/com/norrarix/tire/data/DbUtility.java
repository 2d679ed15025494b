/*
 * A standalone entry point that has OrmLiteConfigUtil write the ORMLite table configuration file
 * ormlite_config.txt.
 */
package com.norrarix.tire.data;

import com.j256.ormlite.android.apptools.OrmLiteConfigUtil;

import java.io.IOException;
import java.sql.SQLException;

/**
 * Database configuration utility
 */
public class DbUtility extends OrmLiteConfigUtil {

    public static void main(String[] args) throws IOException, SQLException {
        writeConfigFile("ormlite_config.txt");
    }
}
