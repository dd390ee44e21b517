// Stand-in for the unknown library's settings Config: three optional values and a flags word.
package settings;

public final class Config {
    public final Object first;
    public final Object second;
    public final Object third;
    public final int flags;

    public Config(Object first, Object second, Object third, int flags) {
        this.first = first;
        this.second = second;
        this.third = third;
        this.flags = flags;
    }
}
