// Stand-in for the Kotlin runtime's internal regex match result: holds the Matcher a successful find left.
package A;

public final class MatcherHolder {
    /**
     * A java.util.regex.Matcher; callers cast it back.
     */
    public Object matcher;
}
