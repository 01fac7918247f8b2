/*
 * Reads one app's XML description into an AppSettings object and serves it through getters.
 * loadFromInputStream parses the stream with the DOM parser and hands the document to
 * loadFromNode. loadFromNode finds the app element and returns null when package_name, icon or
 * thumbnail is missing; for other absent elements it only logs a warning. Per-language
 * descriptions go into a map built by the nested Localization loader, whose text is tidied by
 * normalizeRichText through one shared static StringBuilder. Download and newsfeed addresses come
 * from an optional gap element via GapSettings.
 */
package net.pelrolor.apklauncher.project;

import android.net.Uri;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import net.pelrolor.apklauncher.R;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class AppSettings extends BaseSettings {
    private String _gameName;
    /**
     * Keyed by the element name of each child of app_localization; never null after loadFromNode,
     * and empty when that element is absent.
     */
    private Map<String, Localization> _gameLocalization;
    private String _gamePackageName;
    private String _icon;
    private String _thumbnail;
    private List<String> _screenshots;

    private Rating _rating;
    private Set<Trait> _traits;

    // Optional settings
    private Uri _downloadUrl;
    private Uri _newsfeedUrl;

    public static final int PRIORITY_LOW = 0;
    public static final int PRIORITY_HIGH = 1;

    /**
     * Features an app can declare in its traits element; each holds a numeric value, a priority
     * level and a string resource ID for its display label.
     */
    public enum Trait {
        Multiplayer(0, PRIORITY_LOW, R.string.locale_traits_multiplayer),
        InAppPurchases(1, PRIORITY_HIGH, R.string.locale_traits_inapp_purchases);

        final int _value;
        final int _priority;
        final int _localeResId;

        public int getValue() {
            return _value;
        }

        public int getPriority() {
            return _priority;
        }

        public int getLocaleResId() {
            return _localeResId;
        }

        Trait(int value, int priority, int localeResId) {
            _value = value;
            _priority = priority;
            _localeResId = localeResId;
        }

        /**
         * Matches the constant name ignoring case, so "multiplayer" and "MULTIPLAYER" both give
         * Multiplayer; any other text, including whitespace or null, gives null, which lets
         * callers drop unknown entries.
         */
        public static Trait parseOf(String stringValue) {
            for (Trait trait : Trait.values()) {
                if (trait.toString().equalsIgnoreCase(stringValue))
                    return trait;
            }

            return null;
        }
    }

    /**
     * An age rating made of a rating system and a numeric value; loadFromNode builds one only when
     * both rating_type and rating elements are present.
     */
    public static class Rating {
        private final Type _type;
        private final int _value;

        public enum Type {
            IARC(0),
            PEGI(1);

            final int _value;

            public int getValue() {
                return _value;
            }

            Type(int value) {
                _value = value;
            }
        }

        public Rating(Type type, int value) {
            _type = type;
            _value = value;
        }

        public Type getType() {
            return _type;
        }

        public int getValue() {
            return _value;
        }
    }

    private static class Localization {
        private String _description;

        /**
         * Builds one entry per element child, keyed by its tag name, so a de element holding a
         * description becomes key "de"; text and comment nodes are skipped. A later child with the
         * same tag replaces an earlier one, and a missing description becomes an empty string. A
         * null node gives an empty map rather than null.
         */
        private static Map<String, Localization> loadFromNode(Node localizationNode) {
            Map<String, Localization> localization = new HashMap<>();

            if (localizationNode == null)
                return localization;

            for (int i = 0; i < localizationNode.getChildNodes().getLength(); i++) {
                Node node = localizationNode.getChildNodes().item(i);

                if (node.getNodeType() != Node.ELEMENT_NODE)
                    continue;

                String language = node.getNodeName();

                if (language.isEmpty())
                    continue;

                Localization loaded = new Localization();
                Node descriptionNode = getChildNode(node, "description");

                String description = descriptionNode != null ? descriptionNode.getTextContent() : "";
                loaded._description = normalizeRichText(description);

                localization.put(language, loaded);
            }

            return localization;
        }
    }

    private static final String FALLBACK_LANGUAGE = "en";
    private static final String TAG = AppSettings.class.getCanonicalName();

    public String getGameName() {
        return _gameName;
    }

    /**
     * Returns the description for the requested language, else the English entry, else the
     * caller's fallback when neither exists.
     */
    public String getGameDescription(String language, String fallback) {
        Localization localization = getGameLocalization(language);
        return localization == null ? fallback : localization._description;
    }

    /**
     * Lookup order is exact language key, then FALLBACK_LANGUAGE, then null; keys are compared
     * exactly, so "EN" would not match "en".
     */
    private Localization getGameLocalization(String language) {
        if (_gameLocalization.containsKey(language)) {
            return _gameLocalization.get(language);
        }

        if (_gameLocalization.containsKey(FALLBACK_LANGUAGE)) {
            return _gameLocalization.get(FALLBACK_LANGUAGE);
        }

        return null;
    }

    public String getGamePackageName() {
        return _gamePackageName;
    }

    public String getIcon() {
        return _icon;
    }

    public String getThumbnail() {
        return _thumbnail;
    }

    public List<String> getScreenshots() {
        return _screenshots;
    }

    public Rating getRating() {
        return _rating;
    }

    public Set<Trait> getTraits() {
        return _traits;
    }

    public Uri getDownloadUrl() {
        return _downloadUrl;
    }

    public Uri getNewsfeedUrl() {
        return _newsfeedUrl;
    }

    /**
     * Malformed XML surfaces as the declared exceptions, while a well-formed file lacking required
     * elements yields null instead.
     */
    public static AppSettings loadFromInputStream(InputStream stream)
            throws ParserConfigurationException, IOException, SAXException {
        Document document = DocumentBuilderFactory
                .newInstance()
                .newDocumentBuilder()
                .parse(stream);

        return loadFromNode(document);
    }

    /**
     * Expects a node whose direct child is app, usually the Document itself; element names are
     * matched case-insensitively through getChildNode.
     */
    public static AppSettings loadFromNode(Node documentNode) {
        Node node = getChildNode(documentNode, "app");
        if (node == null) {
            Log.e(TAG, "loadFromNode: app is null");
            return null;
        }

        // Required

        Node packageNameNode = getChildNode(node, "package_name");
        if (packageNameNode == null) {
            Log.e(TAG, "loadFromNode: package_name is null");
            return null;
        }

        // app_name and app_localization are optional: a missing name leaves getGameName null, and
        // missing localization leaves an empty map.
        Node gameNameNode = getChildNode(node, "app_name");
        if (gameNameNode == null) {
            Log.w(TAG, "loadFromNode: app_name is null");
        }

        Node localizationNode = getChildNode(node, "app_localization");
        if (localizationNode == null) {
            Log.w(TAG, "loadFromNode: app_localization is null");
        }

        Node iconNode = getChildNode(node, "icon");
        if (iconNode == null) {
            Log.e(TAG, "loadFromNode: icon is null");
            return null;
        }

        Node thumbnailNode = getChildNode(node, "thumbnail");
        if (thumbnailNode == null) {
            Log.e(TAG, "loadFromNode: thumbnail is null");
            return null;
        }

        // Optional

        Rating rating = null;
        // Rating.Type.valueOf is case-sensitive and throws IllegalArgumentException on an unknown
        // name, and parseInt throws NumberFormatException on non-numeric text; both propagate out
        // of this method.
        Node ratingTypeNode = getChildNode(node, "rating_type");
        if (ratingTypeNode != null) {
            Node ratingNode = getChildNode(node, "rating");
            if (ratingNode != null) {
                Rating.Type ratingType =
                        Rating.Type.valueOf(ratingTypeNode.getTextContent());
                int ratingValue =
                        Integer.parseInt(ratingNode.getTextContent());

                rating = new Rating(ratingType, ratingValue);
            }
        }

        // Every child node is tried, including whitespace text nodes between elements; parseOf
        // returns null for those and for unknown names, so they are dropped, and the Set removes
        // duplicates.
        Set<Trait> traits = new HashSet<>();
        Node traitsNode = getChildNode(node, "traits");
        if (traitsNode != null) {
            for (int i = 0; i < traitsNode.getChildNodes().getLength(); i++) {
                String rawValue = traitsNode.getChildNodes().item(i).getTextContent();
                Trait trait = Trait.parseOf(rawValue);
                if (trait != null)
                    traits.add(trait);
            }
        }

        Node screenshotsNode = getChildNode(node, "screenshots");
        // Absent screenshots only log a warning; getStringArray then returns an empty list.
        if (screenshotsNode == null) {
            Log.w(TAG, "loadFromNode: screenshots is null");
        }

        // Read

        String gameName = gameNameNode != null ? gameNameNode.getTextContent() : null;
        Map<String, Localization> gameLocalization = Localization.loadFromNode(localizationNode);
        String packageName = packageNameNode.getTextContent();
        String icon = iconNode.getTextContent();
        String thumbnail = thumbnailNode.getTextContent();
        // Collects the text of each direct screenshot element in document order.
        List<String> screenshots = getStringArray(screenshotsNode, "screenshot");

        // gap is optional; when absent both URLs stay null, and when present either may still be
        // null if its feature is not switched on.
        GapSettings gapSettings = GapSettings.loadFromNode(getChildNode(node, "gap"));
        Uri downloadUrl = null;
        Uri newsfeedUrl = null;

        if (gapSettings != null) {
            downloadUrl = gapSettings.downloadUrl();
            newsfeedUrl = gapSettings.newsfeedUrl();
        }

        AppSettings appSettings = new AppSettings();
        appSettings._gameName = gameName;
        appSettings._gameLocalization = gameLocalization;
        appSettings._gamePackageName = packageName;
        appSettings._icon = icon;
        appSettings._thumbnail = thumbnail;
        appSettings._rating = rating;
        appSettings._traits = traits;
        appSettings._screenshots = screenshots;
        appSettings._downloadUrl = downloadUrl;
        appSettings._newsfeedUrl = newsfeedUrl;

        return appSettings;
    }

    /**
     * Shared across calls and reset at each use, so normalizeRichText reuses one buffer.
     */
    private static final StringBuilder STRING_BUILDER = new StringBuilder();

    /**
     * Trims each line and rejoins the lines with the platform line separator, e.g. "  First\n
     * Second  " becomes "First\nSecond". String.split drops trailing empty strings, so trailing
     * blank lines vanish, while blank lines in the middle stay as empty lines.
     */
    private static String normalizeRichText(String source) {
        String[] split = source.split(System.lineSeparator());

        STRING_BUILDER.setLength(0);

        for (int i = 0; i < split.length; ++i) {
            STRING_BUILDER.append(split[i].trim());

            if (i != split.length - 1)
                STRING_BUILDER.append(System.lineSeparator());
        }

        return STRING_BUILDER.toString();
    }
}
