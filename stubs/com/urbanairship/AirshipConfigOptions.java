// Stand-in for Urban Airship's AirshipConfigOptions (the push service cannot be had here): reads the
// app's assets/airshipconfig.properties and keeps the settings the app gives; nothing is sent anywhere.
package com.urbanairship;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class AirshipConfigOptions {
    public final String appKey;
    public final String appSecret;
    public final boolean inProduction;
    public final int notificationAccentColor;

    private AirshipConfigOptions(Builder builder) {
        inProduction = builder.inProduction;
        String prefix = inProduction ? "production" : "development";
        appKey = builder.properties.getProperty(prefix + "AppKey");
        appSecret = builder.properties.getProperty(prefix + "AppSecret");
        notificationAccentColor = builder.notificationAccentColor;
    }

    public static class Builder {
        private final Properties properties = new Properties();
        private boolean inProduction;
        private int notificationAccentColor;

        public Builder applyDefaultProperties(Context context) {
            try (InputStream in = context.getAssets().open("airshipconfig.properties")) {
                properties.load(in);
                // In this stub only inProduction and, through it, one app key and secret are taken
                // from the file; the Airship library also reads its other settings from this file.
                inProduction = Boolean.parseBoolean(properties.getProperty("inProduction", "false"));
            } catch (IOException e) {
                Log.e("UALib", "airshipconfig.properties not found", e);
            }
            return this;
        }

        public Builder setNotificationAccentColor(int color) {
            notificationAccentColor = color;
            return this;
        }

        public Builder setInProduction(boolean inProduction) {
            this.inProduction = inProduction;
            return this;
        }

        public AirshipConfigOptions build() {
            return new AirshipConfigOptions(this);
        }
    }
}
