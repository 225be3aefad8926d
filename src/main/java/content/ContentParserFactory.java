/*
 * Maps an integer message type to the ContentParser that builds that message's content. The
 * factory is shared through a nested holder class.
 */
package content;

public class ContentParserFactory {

    /**
     * Returns a new parser on each call. Types 1, 2, 3 and 35 get dedicated parsers, and any other
     * value, including 0 or a negative, falls back to DefaultContentParser.
     */
    public ContentParser createParser(int messageType) {
        if (messageType == 1) {
            return new TextContentParser();
        } else if (messageType == 2) {
            return new ExtendContentParser();
        } else if (messageType == 3) {
            return new DurationContentParser();
        } else if (messageType == 35) {
            return new TypedContentParser();
        } else {
            return new DefaultContentParser();
        }
    }

    /**
     * The JVM initializes this holder class on first access, so INSTANCE is created once and only
     * when first requested.
     */
    public static class InstanceHolder {
        public static final ContentParserFactory INSTANCE = new ContentParserFactory();

        public static ContentParserFactory getInstance() {
            return InstanceHolder.INSTANCE;
        }
    }

    public static ContentParserFactory getInstance() {
        return InstanceHolder.getInstance();
    }
}
