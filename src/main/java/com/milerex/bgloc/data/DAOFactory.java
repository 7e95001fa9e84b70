package com.milerex.bgloc.data;

import android.content.Context;

import com.milerex.bgloc.Config;

/**
 * Gives the location engine's stores.
 */
public class DAOFactory {
    public static ConfigurationDAO createConfigurationDAO(Context context) {
        return new ConfigurationDAO();
    }

    /**
     * The engine's settings. Nothing in the app changes them, so it holds the defaults.
     */
    public static class ConfigurationDAO {
        public Config retrieveConfiguration() {
            return Config.getDefault();
        }
    }
}
