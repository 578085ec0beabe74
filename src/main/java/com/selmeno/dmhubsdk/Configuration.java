/*
 * Holds SDK settings built through the nested fluent Builder. The private constructor means only
 * the Builder creates a Configuration. Each setter writes one field on the Builder's single
 * instance and returns the Builder for chaining. build hands back that same instance, so setters
 * called after build still change the object already returned.
 */
package com.selmeno.dmhubsdk;

public class Configuration {
  private Configuration() {}

  public static final class Builder {

    /**
     * The object under construction, created once per Builder; it is public and shared, so any
     * later change through the setters shows in every Configuration this Builder returned.
     */
    public final Configuration configuration;

    public Builder() {
      this.configuration = new Configuration();
    }

    /**
     * Returns the same instance on every call rather than a copy, so two builds from one Builder
     * yield one object.
     */
    public Configuration build() {
      return this.configuration;
    }

    public Builder setAppId(String appId) {
      this.configuration.appId = appId;
      return this;
    }

    public Builder setDebug(boolean debug) {
      this.configuration.debug = debug;
      return this;
    }

    public Builder setEndpoint(String endpoint) {
      this.configuration.endpoint = endpoint;
      return this;
    }

    public Builder setFlushInterval(long flushInterval) {
      this.configuration.flushInterval = flushInterval;
      return this;
    }

    public Builder setBulkUploadLimit(long bulkUploadLimit) {
      this.configuration.bulkUploadLimit = bulkUploadLimit;
      return this;
    }

    public Builder setUploadOnlyWifi(boolean uploadOnlyWifi) {
      this.configuration.uploadOnlyWifi = uploadOnlyWifi;
      return this;
    }

    public Builder setMinimumActiveDuration(long duration) {
      this.configuration.minimumActiveDuration = duration;
      return this;
    }

    public Builder setMaximumBackgroundDuration(long duration) {
      this.configuration.maximumBackgroundDuration = duration;
      return this;
    }

    public Builder setActiveTimeoutDuration(long duration) {
      this.configuration.activeTimeoutDuration = duration;
      return this;
    }

    public Builder setJpushAppKey(String jpushAppKey) {
      this.configuration.jpushAppKey = jpushAppKey;
      return this;
    }

    public Builder setGetuiAppKey(String getuiAppKey) {
      this.configuration.getuiAppKey = getuiAppKey;
      return this;
    }

    public Builder setDataExpiration(long dataExpiration) {
      this.configuration.dataExpiration = dataExpiration;
      return this;
    }
  }

  /**
   * Every option is a boxed type, so an option that was never set stays null rather than false or
   * 0.
   */
  public Boolean debug;
  public String appId;
  public String endpoint;
  public Long flushInterval;
  public Long bulkUploadLimit;
  public Boolean uploadOnlyWifi;
  public Long minimumActiveDuration;
  public Long maximumBackgroundDuration;
  public Long activeTimeoutDuration;
  public Long dataExpiration;
  public String jpushAppKey;
  public String getuiAppKey;
}
