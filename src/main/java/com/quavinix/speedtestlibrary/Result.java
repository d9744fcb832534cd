/*
 * Holds the measurements and context of one test run in package-visible fields, with a getter and
 * setter for each. The no-argument constructor marks unmeasured values with sentinels: -1 for ids,
 * rates, data amounts and hop counts, and -200 for both coordinates. The full constructor takes
 * every value except serverNumber, which only setServerNumber fills. RunPing writes pingTime into
 * a Result, and GetLocation writes its coordinates.
 */
package com.quavinix.speedtestlibrary;

/**
 * Simple Class for storing all the results from
 * a test run
 *
 */
public class Result {
    int id;
    double upload;
    double download;
    double dataUp;
    double dataDown;
    /**
     * Starts at -1 from the no-argument constructor, so a non-negative value means a hop count was
     * actually stored.
     */
    int traceHops;
    double pingTime;
    String networkName;
    String networkType;
    String dateTime;
    double longitude;
    double latitude;
    double timeDown;
    double timeUp;
    String serverIP;
    String clientIP;
    String clientExt;
    String server;
    /**
     * Kept as a String here, while Constants keeps the server number as an int.
     */
    String serverNumber;

    /**
     * Fields not assigned here keep Java defaults: pingTime, timeUp and timeDown start at 0 rather
     * than -1, and clientExt starts at null. A ping time of 0 can therefore mean that no ping
     * answered or that ping was never run.
     */
    public Result(){
        id = -1;
        upload = -1;
        download = -1;
        dataUp = -1;
        dataDown = -1;
        // Longitude is assigned -1 here and then -200 two lines later, so callers see -200.
        longitude = -1;
        // -200 lies outside both the latitude range of -90 to 90 and the longitude range of -180
        // to 180, so it marks a result with no location. GetLocation replaces it only when a
        // provider returns a cached fix.
        latitude = -200;
        longitude = -200;
        traceHops = -1;
        networkName = null;
        networkType = null;
        dateTime = null;
        serverIP = null;
        clientIP = null;
        server = null;
        serverNumber = null;
    }

    /**
     * Simple Constructor to save all the variables
     * @param id
     * @param upload
     * @param download
     * @param dataUp
     * @param dataDown
     * @param traceHops
     * @param pingTime
     * @param networkType
     * @param networkName
     * @param dateTime
     * @param longitude
     * @param latitude
     * @param timeUp
     * @param timeDown
     * @param serverIP
     * @param clientIP
     * @param clientExt
     * @param server
     */
    public Result(int id, double upload, double download, double dataUp,
               double dataDown, int traceHops, double pingTime, String networkType, String networkName,
               String dateTime, double longitude, double latitude, double timeUp, double timeDown,
               String serverIP, String clientIP, String clientExt, String server){
        // Parameters come in a different order from the field declarations: networkType comes
        // before networkName, and timeUp before timeDown. Positional callers must follow this
        // signature, not the field list. serverNumber is left null.
        this.id = id;
        this.upload = upload;
        this.download = download;
        this.dataUp = dataUp;
        this.dataDown = dataDown;
        this.traceHops = traceHops;
        this.pingTime = pingTime;
        this.networkType = networkType;
        this.networkName = networkName;
        this.dateTime = dateTime;
        this.longitude = longitude;
        this.latitude = latitude;
        this.timeUp = timeUp;
        this.timeDown = timeDown;
        this.serverIP = serverIP;
        this.clientIP = clientIP;
        this.clientExt = clientExt;
        this.server = server;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public double getUpload() {
        return upload;
    }

    public void setUpload(double upload) {
        this.upload = upload;
    }

    public double getDownload() {
        return download;
    }

    public void setDownload(double download) {
        this.download = download;
    }

    public double getDataUp() {
        return dataUp;
    }

    public void setDataUp(double dataUp) {
        this.dataUp = dataUp;
    }

    public double getDataDown() {
        return dataDown;
    }

    public void setDataDown(double dataDown) {
        this.dataDown = dataDown;
    }

    public int getTraceHops() {
        return traceHops;
    }

    public void setTraceHops(int traceHops) {
        this.traceHops = traceHops;
    }

    public double getPingTime() {
        return pingTime;
    }

    /**
     * Takes a double, but RunPing passes its integer average, so values stored that way are whole
     * milliseconds. For example, pings of 20, 21 and 23 are stored as 21.0.
     */
    public void setPingTime(double pingTime) {
        this.pingTime = pingTime;
    }

    public String getNetworkType() {
        return networkType;
    }

    public void setNetworkType(String networkType) {
        this.networkType = networkType;
    }

    public String getNetworkName() {
        return networkName;
    }

    public void setNetworkName(String networkName){
        this.networkName = networkName;
    }

    public String getDateTime() {
        return dateTime;
    }

    public void setDateTime(String dateTime) {
        this.dateTime = dateTime;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    /**
     * GetLocation calls this together with setLongitude using the same Location, so a stored pair
     * always comes from one fix.
     */
    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getTimeUp() {
        return timeUp;
    }

    public void setTimeUp(double timeUp){
        this.timeUp = timeUp;
    }

    public double getTimeDown() {
        return timeDown;
    }

    public void setTimeDown(double timeDown) {
        this.timeDown = timeDown;
    }

    public String getServerIP() {
        return serverIP;
    }

    public void setServerIP(String serverIP) {
        this.serverIP = serverIP;
    }

    public String getClientIP() {
        return clientIP;
    }

    public void setClientIP(String clientIP) {
        this.clientIP = clientIP;
    }

    public String getClientExt() {
        return clientExt;
    }

    public void setClientExt(String clientExt){
        this.clientExt = clientExt;
    }

    public String getServer() {
        return server;
    }

    public void setServer(String server) {
        this.server = server;
    }

    public String getServerNumber() {
        return serverNumber;
    }

    /**
     * The only way serverNumber gets a non-null value, since neither constructor assigns one.
     */
    public void setServerNumber(String serverNumber) {
        this.serverNumber = serverNumber;
    }
}
