// Stand-in for the unknown library's settings Config: three optional values and a flags word, which nothing here reads.
package settings;

public final class Config {
    public Config(Object first, Object second, Object third, int flags) {}
}
