/*
 * Holds a shared, reassignable static Config beside a fixed default instance.
 */
package config;

import settings.Config;

public abstract class ConfigHolder {
  public static Config config;
  public static final Config DEFAULT_CONFIG = new Config(null, null, null, 16);
}
