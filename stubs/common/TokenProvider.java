// Stand-in for ML Kit's token source of the speech service channel.
package common;

public final class TokenProvider {}
