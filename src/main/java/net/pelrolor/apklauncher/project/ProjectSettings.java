/*
 * Loads, once per process, the project description from the raw project_settings resource and the
 * app descriptions it lists. getInstance lazily calls loadInstance, which parses the project XML
 * and collects project-level gap URLs. It then adds one AppSettings per listed app resource and
 * reads display options from boolean and integer resources. An exception while loading is logged
 * and reported to Analytics, and getInstance returns null.
 */
package net.pelrolor.apklauncher.project;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import net.pelrolor.apklauncher.R;
import net.pelrolor.apklauncher.analytics.Analytics;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class ProjectSettings extends BaseSettings {
    private static final String TAG = ProjectSettings.class.getCanonicalName();

    /**
     * Cached result of the first successful load; it stays null after a failure, so the next
     * getInstance call tries again.
     */
    private static ProjectSettings _instance;

    private final ArrayList<AppSettings> _apps = new ArrayList<>();
    private Uri _downloadUrl;
    private Uri _newsfeedUrl;
    private boolean _useSIUnits;
    private boolean _useDownloadSizeHumanizer;
    private int _downloadSizeDecimals;

    /**
     * Parse errors reach here wrapped in RuntimeException by the loaders, and missing resources
     * throw unchecked exceptions, so this single catch handles every load failure.
     */
    public static ProjectSettings getInstance(Context context) {
        if (_instance == null) {
            try {
                _instance = ProjectSettings.loadInstance(context);
            } catch (Exception e) {
                Log.e(TAG, /* msg= */ null, e);
                Analytics.exception(e);
                return null;
            }
        }

        return _instance;
    }

    private static ProjectSettings loadInstance(Context context) {
        ProjectSettings projectSettings = new ProjectSettings();

        Resources resources = context.getResources();
        // Checked parse exceptions are wrapped so they reach getInstance's catch;
        // try-with-resources closes the stream either way.
        try (InputStream stream = resources.openRawResource(R.raw.project_settings)) {
            ProjectSettings.loadFromInputStream(context, stream, projectSettings);
        } catch (IOException | SAXException | ParserConfigurationException e) {
            throw new RuntimeException(e);
        }

        // These options come from resource values, not the XML, so they are set even when the XML
        // lacks a project or applications element.
        projectSettings._useSIUnits = resources.getBoolean(R.bool.settings_use_si_units);

        projectSettings._useDownloadSizeHumanizer =
                resources.getBoolean(R.bool.settings_use_download_size_humanizer);

        projectSettings._downloadSizeDecimals =
                resources.getInteger(R.integer.settings_download_size_decimals);

        return projectSettings;
    }

    private static void loadFromInputStream(Context context, InputStream stream, ProjectSettings out)
            throws IOException, SAXException, ParserConfigurationException {
        Document document = DocumentBuilderFactory
                .newInstance()
                .newDocumentBuilder()
                .parse(stream);

        loadFromDocument(context, document, out);
    }

    private static void loadFromDocument(Context context, Document document, ProjectSettings out) {
        // getElementsByTagName searches the whole tree, so the first project element at any depth
        // is used, matched case-sensitively unlike getChildNode.
        Node projectNode = document.getElementsByTagName("project").item(0);
        if (projectNode == null) {
            Log.e(TAG, "loadFromDocument: document must contains 'project' node");
            return;
        }

        // Project-level URLs stay null when gap is absent and are separate from each app's own gap
        // URLs.
        GapSettings gapSettings = GapSettings.loadFromNode(getChildNode(projectNode, "gap"));
        if (gapSettings != null) {
            out._downloadUrl = gapSettings.downloadUrl();
            out._newsfeedUrl = gapSettings.newsfeedUrl();
        }

        Node appsParentNode = getChildNode(projectNode, "applications");
        if (appsParentNode == null) {
            Log.e(TAG, "loadFromDocument: document must contains 'applications' node");
            return;
        }

        // Each app element's text names a raw resource file; non-element children, other tags and
        // empty names are skipped.
        for (int i = 0; i < appsParentNode.getChildNodes().getLength(); ++i) {
            Node node = appsParentNode.getChildNodes().item(i);

            if (node.getNodeType() != Node.ELEMENT_NODE)
                continue;

            String nodeName = node.getNodeName();

            if (!nodeName.equalsIgnoreCase("app"))
                continue;

            String appFileName = node.getTextContent().trim();
            if (appFileName.isEmpty())
                continue;

            Resources resources = context.getResources();
            // The .xml suffix is removed because raw resource identifiers carry no extension, e.g.
            // "game.xml" looks up raw/game; getIdentifier returns 0 when no such resource exists.
            int resId = resources.getIdentifier(
                    appFileName.replace(".xml", ""), "raw", context.getPackageName());
            if (resId == 0) {
                Log.e(TAG, "loadFromDocument: app xml with name " +
                        appFileName + " is not found in resources");
                continue;
            }

            try (InputStream stream = resources.openRawResource(resId)) {
                AppSettings appSettings = AppSettings.loadFromInputStream(stream);
                // A file missing required elements yields null and is left out, while a parse
                // error in any file aborts the whole load.
                if (appSettings == null)
                    continue;

                out._apps.add(appSettings);
            } catch (IOException | ParserConfigurationException | SAXException e) {
                throw new RuntimeException(e);
            }
        }
    }

    public boolean useSIUnits() {
        return _useSIUnits;
    }

    public boolean useDownloadSizeHumanizer() {
        return _useDownloadSizeHumanizer;
    }

    public int getDownloadSizeDecimals() {
        return _downloadSizeDecimals;
    }

    public Uri getDownloadUrl() {
        return _downloadUrl;
    }

    public Uri getNewsfeedUrl() {
        return _newsfeedUrl;
    }

    /**
     * Returns the field itself, not a copy, so changes made by callers affect the cached instance.
     */
    public ArrayList<AppSettings> getApps() {
        return _apps;
    }
}
