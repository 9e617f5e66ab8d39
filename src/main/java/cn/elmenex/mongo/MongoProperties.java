/*
 * Holds the settings Spring binds from keys under spring.mongodb, filling them through the
 * setters. A field initializer is the value kept when its key is not given, and fields without one
 * stay 0, false or null. Keys are written in kebab case, as in the test, where max-size=50 reaches
 * setMaxSize.
 */
package cn.elmenex.mongo;

import java.util.List;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * @description mongodb配置属性：mode为standalone时按url连接，为cluster时按clusters（host:port列表）连接；
 * 时间单位为秒，缓冲区大小单位为字节；超时、空闲与存活时间为0表示不限，缓冲区为0表示系统默认，心跳频率须大于0
 */
@ConfigurationProperties(prefix = "spring.mongodb")
public class MongoProperties {

    private String mode = "standalone";
    /**
     * Options carried in the URL win over the matching fields here: in the test, maxPoolSize=7 in
     * the URL gives a pool of 7 despite max-size=50.
     */
    private String url;
    private List<String> clusters;
    /**
     * Null unless set; the test counts documents in the database named here (shop) to prove writes
     * land in it.
     */
    private String database;
    private int minSize;
    /**
     * Pool bounds default to 0 and 100, and the test sees min-size=2 arrive unchanged as
     * minSize=2.
     */
    private int maxSize = 100;
    /**
     * Seconds are turned into milliseconds for the driver: the test sets 3 and reads
     * maxWaitTimeMS=3000.
     */
    private int maxWaitTime = 120;
    private int maxConnectionIdleTime;
    private int maxConnectionLifeTime;
    /**
     * Seconds as well: the test's 6 and 2 become heartbeatFrequencyMS=6000 and
     * minHeartbeatFrequencyMS=2000.
     */
    private int heartbeatFrequency = 10;
    private int minHeartbeatFrequency = 1;
    /**
     * With connect-timeout=7 and read-timeout=8 the driver shows 7000 and 8000 ms.
     */
    private int connectTimeout = 10;
    private int readTimeout;
    /**
     * Bytes pass through without scaling: the test's 1024 and 2048 reach the socket settings as
     * given.
     */
    private int receiveBufferSize;
    private int sendBufferSize;
    /**
     * Both default to false, and the test shows them reaching the client's SSL settings as enabled
     * and invalidHostNameAllowed.
     */
    private boolean sslEnabled;
    private boolean sslInvalidHostNameAllowed;

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public List<String> getClusters() {
        return clusters;
    }

    public void setClusters(List<String> clusters) {
        this.clusters = clusters;
    }

    public String getDatabase() {
        return database;
    }

    public void setDatabase(String database) {
        this.database = database;
    }

    public int getMinSize() {
        return minSize;
    }

    public void setMinSize(int minSize) {
        this.minSize = minSize;
    }

    public int getMaxSize() {
        return maxSize;
    }

    public void setMaxSize(int maxSize) {
        this.maxSize = maxSize;
    }

    public int getMaxWaitTime() {
        return maxWaitTime;
    }

    public void setMaxWaitTime(int maxWaitTime) {
        this.maxWaitTime = maxWaitTime;
    }

    public int getMaxConnectionIdleTime() {
        return maxConnectionIdleTime;
    }

    public void setMaxConnectionIdleTime(int maxConnectionIdleTime) {
        this.maxConnectionIdleTime = maxConnectionIdleTime;
    }

    public int getMaxConnectionLifeTime() {
        return maxConnectionLifeTime;
    }

    public void setMaxConnectionLifeTime(int maxConnectionLifeTime) {
        this.maxConnectionLifeTime = maxConnectionLifeTime;
    }

    public int getHeartbeatFrequency() {
        return heartbeatFrequency;
    }

    public void setHeartbeatFrequency(int heartbeatFrequency) {
        this.heartbeatFrequency = heartbeatFrequency;
    }

    public int getMinHeartbeatFrequency() {
        return minHeartbeatFrequency;
    }

    public void setMinHeartbeatFrequency(int minHeartbeatFrequency) {
        this.minHeartbeatFrequency = minHeartbeatFrequency;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public int getReadTimeout() {
        return readTimeout;
    }

    public void setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
    }

    public int getReceiveBufferSize() {
        return receiveBufferSize;
    }

    public void setReceiveBufferSize(int receiveBufferSize) {
        this.receiveBufferSize = receiveBufferSize;
    }

    public int getSendBufferSize() {
        return sendBufferSize;
    }

    public void setSendBufferSize(int sendBufferSize) {
        this.sendBufferSize = sendBufferSize;
    }

    public boolean isSslEnabled() {
        return sslEnabled;
    }

    public void setSslEnabled(boolean sslEnabled) {
        this.sslEnabled = sslEnabled;
    }

    public boolean isSslInvalidHostNameAllowed() {
        return sslInvalidHostNameAllowed;
    }

    public void setSslInvalidHostNameAllowed(boolean sslInvalidHostNameAllowed) {
        this.sslInvalidHostNameAllowed = sslInvalidHostNameAllowed;
    }
}
