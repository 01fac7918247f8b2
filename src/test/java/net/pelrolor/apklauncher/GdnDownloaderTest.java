package net.pelrolor.apklauncher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.DownloadManager;
import android.net.Uri;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import net.pelrolor.apklauncher.downloader.IDownloader;
import net.pelrolor.apklauncher.downloader.impl.GdnDownloader;
import net.pelrolor.apklauncher.downloader.impl.GdnDownloader2;
import net.pelrolor.apklauncher.downloader.impl.GdnDownloader2Receiver;
import net.pelrolor.apklauncher.storage.IStorage;
import net.pelrolor.apklauncher.storage.IStorageEntry;
import net.pelrolor.apklauncher.storage.StorageFactory;
import stubs.Host;
import stubs.StubServers;

/**
 * GdnDownloader, the downloader used when DownloadManager is missing, against the GDN stand-in
 * serving from a temporary root; each test's own tag keeps it clear of cached APKs. GdnDownloader2
 * against a server that sends no ETag, and the cache's stored text.
 */
@RunWith(RobolectricTestRunner.class)
public class GdnDownloaderTest {
    /**
     * Default stub tree, relative to the working directory; it also supplies the mw latest.apk and
     * newer.apk used as served content.
     */
    private static final Path GDN = Paths.get("target/stubs/gdn");

    /**
     * A fresh folder per test; its name doubles as the download tag, so served path mw/<name>.apk
     * is unique to the test.
     */
    @Rule
    public TemporaryFolder _root = new TemporaryFolder();
    /**
     * Set by the completion callback, possibly on another thread. They are read only after the
     * latch is released, and CountDownLatch orders those writes before the read.
     */
    private IDownloader.Result _result;
    private IStorageEntry _entry;
    private Exception _exception;

    @BeforeClass
    public static void startServers() throws Exception {
        StubServers.start();
    }

    @After
    public void restoreRoot() {
        StubServers.gdnRoot(GDN);
    }

    /**
     * The served copy matches the ETag, so the download must succeed and its entry must hold the
     * served bytes unchanged.
     */
    @Test
    public void downloadMatchingEtagSucceeds() throws Exception {
        Path served = serve();
        // Real storage, so the cache entry is the app's own file.
        download(StorageFactory.getInstance().getStorage());
        assertEquals(IDownloader.Result.Success, _result);
        assertArrayEquals(Files.readAllBytes(served), Files.readAllBytes(_entry.getFile().toPath()));
    }

    @Test
    public void fileReplacedAfterEtagFailsChecksum() throws Exception {
        Path served = serve();
        // The downloader asks for its cache entry between HEAD (ETag) and GET: the server's file
        // changes there, as on a release published mid-download.
        download((context, name) -> {
            if (name.endsWith(".apk"))
                copy(GDN.resolve("mw/newer.apk"), served);
            return StorageFactory.getInstance().getStorage().getEntry(context, name);
        });
        assertEquals(IDownloader.Result.Failed, _result);
        // The exception is the failure message. The downloader must report a checksum mismatch
        // rather than succeed with the newer bytes.
        assertTrue(String.valueOf(_exception), _exception.getMessage().startsWith("Checksum mismatch"));
    }

    @Test
    public void downloadManagerDownloadWithoutEtagSucceeds() throws Exception {
        byte[] apk = Files.readAllBytes(GDN.resolve("mw/latest.apk"));
        HttpServer server = plainServer(200, apk);
        try {
            // The receiver's static map survives between tests; clearing it stops a reused
            // download id from picking up an earlier result.
            ReflectionHelpers.<Map<?, ?>>getStaticField(GdnDownloader2Receiver.class, "_results").clear();
            Application app = RuntimeEnvironment.getApplication();
            CountDownLatch done = new CountDownLatch(1);
            // The loopback server on its ephemeral port stands in for GDN with the same path and
            // query form, but it sends no ETag.
            Uri uri = Uri.parse("http://127.0.0.1:" + server.getAddress().getPort() + "/apk/download?proj=mw&tag=latest");
            new GdnDownloader2(StorageFactory.getInstance().getStorage(), app.getSystemService(DownloadManager.class))
                .download(app, uri, (context, finished, current, total) -> { }, (context, result, entry, exception) -> {
                    _result = result;
                    _entry = entry;
                    done.countDown();
                });
            // No timeout: the loop keeps driving the host and main looper through Host.settle
            // until the callback has counted down.
            while (done.getCount() > 0)
                Host.settle(app);
            assertEquals(IDownloader.Result.Success, _result);
            assertArrayEquals(apk, Files.readAllBytes(_entry.getFile().toPath()));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void storedTextReadsBackWhole() throws Exception {
        // The parent directory may not exist yet, so it is created before writing.
        IStorageEntry entry = StorageFactory.getInstance().getStorage().getEntry(RuntimeEnvironment.getApplication(), "text.checksum");
        entry.getFile().getParentFile().mkdirs();
        // Files.writeString writes UTF-8, and the text has multi-byte characters, so getContent
        // must decode UTF-8 and read every byte.
        Files.writeString(entry.getFile().toPath(), "Grüße, 世界");
        assertEquals("Grüße, 世界", entry.getContent());
    }

    /** A plain HTTP server that answers every request with the given status and body, and no ETag. */
    static HttpServer plainServer(int status, byte[] body) throws IOException {
        // Port 0 takes a free port, read back through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Length", Integer.toString(body.length));
            boolean head = exchange.getRequestMethod().equals("HEAD");
            // For HEAD, length -1 sends headers with no body, while Content-Length still gives the
            // body size. Any other method gets the full body.
            exchange.sendResponseHeaders(status, head ? -1 : body.length);
            if (!head)
                exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    private Path serve() throws IOException {
        // The path is named after the temp folder, which matches the tag that download() puts in
        // its URI.
        Path served = _root.getRoot().toPath().resolve("mw/" + _root.getRoot().getName() + ".apk");
        Files.createDirectories(served.getParent());
        copy(GDN.resolve("mw/latest.apk"), served);
        // The root is switched only after the file is in place, so the server never sees a
        // half-set tree.
        StubServers.gdnRoot(_root.getRoot().toPath());
        return served;
    }

    /**
     * IOException is wrapped unchecked so the copy can run inside the storage lambda.
     */
    private static void copy(Path from, Path to) {
        try {
            Files.copy(from, to, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * The host in the URI is plain text here; the tag is the temp folder's name. The method fails
     * the test if no callback arrives within 10 seconds.
     */
    private void download(IStorage storage) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        Uri uri = Uri.parse("https://gdn.pelrolor.net/apk/download?proj=mw&tag=" + _root.getRoot().getName());
        new GdnDownloader(storage).download(RuntimeEnvironment.getApplication(), uri, (context, finished, current, total) -> { },
                (context, result, entry, exception) -> {
                    _result = result;
                    _entry = entry;
                    _exception = exception;
                    done.countDown();
                });
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }
}
