/*
 * Holds speed-test settings and state in static fields, so every caller in the process reads and
 * writes one shared copy through the static accessors. Creating an instance resets all of that
 * state to defaults, so a constructor call must come before the setters whose values are meant to
 * last.
 */
package com.quavinix.speedtestlibrary;

/**
 * Storage for various variables we use in
 * our speed test primarily the location of
 * to run the test and whether we're quiting etc
 *
 */
public class Constants {

    private static String serverCity;
    private static int serverNumber;
    private static boolean quit;
    private static boolean testing;
    /**
     * Coordinates start at 0 and are written by GetLocation from the last known network or GPS
     * fix. They stay 0 when no fix is cached.
     */
    private static double longitude;
    private static double latitude;
    private static String extIP;
    private static String connectionType;
    private static int selectedTab;

    public Constants(){
        serverCity = null;
        serverNumber = 0;
        quit = false;
        testing = false;
        longitude = 0;
        latitude = 0;
        extIP = "0.0.0.0";
        connectionType = null;
        selectedTab = 0;
    }

    /** Setters and Getters **/

    public static void setLongitude(double longitude) {
        Constants.longitude = longitude;
    }

    public static void setLatitude(double latitude) {
        Constants.latitude = latitude;
    }

    public void setTesting(boolean testing) {
        Constants.testing = testing;
    }

    public static void setQuit(boolean quit) {
        Constants.quit = quit;
    }

    public static void setServerCity(String serverCity) {
        Constants.serverCity = serverCity;
    }

    public static void setServerNumber(int serverNumber) {
        Constants.serverNumber = serverNumber;
    }

    public static boolean isTesting() {
        return testing;
    }

    /**
     * Returns whatever setQuit last stored. The flag goes back to false only through
     * setQuit(false) or a new instance.
     */
    public static boolean wantsToQuit() {return quit;}

    public static String getServerCity() {
        return serverCity;
    }

    public static double getLongitude() {
        return longitude;
    }

    public static double getLatitude() {
        return latitude;
    }

    public static int getServerNumber() {
        return serverNumber;
    }

    public static String getExtIP() {
        return extIP;
    }

    public static void setExtIP(String extIP) {
        Constants.extIP = extIP;
    }

    public static String getConnectionType() {
        return connectionType;
    }

    public static void setConnectionType(String connectionType) {
        Constants.connectionType = connectionType;
    }

    public static int getSelectedTab() {
        return selectedTab;
    }

    public static void setSelectedTab(int selectedTab) {
        Constants.selectedTab = selectedTab;
    }
}
