/*
 * Helpers shared by the Robolectric screen tests. They drive the main looper until a condition
 * holds, fake the active network and free space, lay out installed packages, build package zips,
 * find views in a tree and run a local HTTP package server. The package helpers build paths
 * through PackageFiles, so they follow PathSettings.currentPath at call time. The server writes
 * its address into DownloadSettings, so downloads started after it is created go to it.
 */
package com.kk.dict;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.kk.dict.dictkx.provider.DownloadRecords;
import com.kk.dict.dictkx.provider.DownloadSettings;
import com.kk.dict.util.PackageFiles;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** What the screen tests share: waiting, network and storage set-up, packages and a package server. */
public class Fixtures {

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until done holds; fails after ten seconds. */
    public static void idleUntil(BooleanSupplier done) {
        // The limit is wall-clock time because the awaited work may finish on other threads. Each
        // pass idles the looper to run what those threads posted, then sleeps 10 ms to let them
        // move on.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out");
    }

    /** Answers yes to the latest dialog and lets its click through. */
    public static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE)
                .performClick();
        // The click handler may post further work, and this idle runs it before the caller checks
        // results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** ConnectivityManager.TYPE_WIFI or TYPE_MOBILE; -1 for no network. */
    public static void network(int type) {
        ConnectivityManager manager = app().getSystemService(ConnectivityManager.class);
        // A null active network makes NetworkUtils report no network. Otherwise the network
        // reports itself connected, as NetworkUtils requires.
        shadowOf(manager).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    public static void freeSpace(String path, int megabytes) {
        // Robolectric's shadow StatFs uses 4096-byte blocks, so 256 blocks make one megabyte.
        // Total, free and available counts are all set alike; for example, 1024 megabytes
        // registers 262144 blocks.
        int blocks = megabytes * 256;
        ShadowStatFs.registerStats(path, blocks, blocks, blocks);
    }

    /** Lays out an installed package of that version with files holding their own names. */
    public static File installPackage(int type, int version, String... names) throws IOException {
        File dir = new File(PackageFiles.packagePath(type));
        dir.mkdirs();
        for (String name : names) {
            write(new File(dir, name), name.getBytes("UTF-8"));
        }
        // The version is recorded under the package's folder name, for example movie for type 5,
        // as an unzip would record it.
        DownloadRecords.updateStatus(app(), PackageFiles.packageDir(type), version);
        return dir;
    }

    public static void write(File file, byte[] bytes) throws IOException {
        OutputStream out = new FileOutputStream(file);
        out.write(bytes);
        out.close();
    }

    /** A package zip: a version entry and files holding their own names. */
    public static byte[] packageZip(int version, String... names) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        // The version entry comes first and holds the number as text; for example, version 2
        // becomes the single byte '2'.
        zip.putNextEntry(new ZipEntry("version"));
        zip.write(String.valueOf(version).getBytes("UTF-8"));
        for (String name : names) {
            zip.putNextEntry(new ZipEntry(name));
            zip.write(name.getBytes("UTF-8"));
        }
        zip.close();
        return bytes.toByteArray();
    }

    public static TextView findText(View view, String text) {
        return (TextView) find(view, found -> found instanceof TextView
                && text.contentEquals(((TextView) found).getText()));
    }

    public static <T extends View> T find(View view, Class<T> type) {
        return type.cast(find(view, type::isInstance));
    }

    /** The first view in the tree, depth first, that matches. */
    public static View find(View view, Predicate<View> match) {
        if (match.test(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), match);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Serves package zips on this machine and honours Range requests; a missing zip answers 404.
     * While held, a response stops after its first half until released, then breaks off.
     */
    public static class PackageServer implements AutoCloseable {
        /**
         * Keys are request paths without the leading slash, so a zip requested at /a.zip is stored
         * under a.zip.
         */
        public final Map<String, byte[]> files = new HashMap<String, byte[]>();
        /**
         * Holds the Range header of the latest request, or null when it had none. It is set before
         * the 404 check, so it is kept for missing files too.
         */
        public volatile String lastRange;
        /**
         * When set, each response sends half of its bytes and then waits on this latch; counting
         * the latch down lets held responses end.
         */
        public volatile CountDownLatch hold;
        private final HttpServer server;

        public PackageServer() throws IOException {
            // Port 0 lets the system pick a free port, which is read back below for the server
            // address.
            server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
            server.createContext("/", exchange -> {
                byte[] body = files.get(exchange.getRequestURI().getPath().substring(1));
                String range = exchange.getRequestHeaders().getFirst("Range");
                lastRange = range;
                if (body == null) {
                    exchange.sendResponseHeaders(404, -1);
                    exchange.close();
                    return;
                }
                // The start offset is the header's digits, so an open range such as bytes=400-
                // resumes at byte 400. With no header, the whole body goes out with status 200.
                int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
                // The declared length is the full remainder, for example 600 for a 1000-byte zip
                // read from 400. It stays that even when a hold sends only part, so the client
                // sees the body cut short.
                exchange.sendResponseHeaders(range == null ? 200 : 206, body.length - from);
                OutputStream out = exchange.getResponseBody();
                // Read once, so replacing or clearing hold mid-response doesn't change this
                // response.
                CountDownLatch latch = hold;
                try {
                    if (latch != null) {
                        // Sends half of the remainder, 300 of 600 in the example, and flushes it
                        // so the client receives those bytes before the wait.
                        out.write(body, from, (body.length - from) / 2);
                        out.flush();
                        // Waits at most ten seconds, then closes the exchange either way, which
                        // breaks the response off.
                        latch.await(10, TimeUnit.SECONDS);
                    } else {
                        out.write(body, from, body.length - from);
                    }
                } catch (InterruptedException e) {
                    throw new IOException(e);
                } finally {
                    exchange.close();
                }
            });
            server.start();
            DownloadSettings.setServerAddress(app(),
                    "http://localhost:" + server.getAddress().getPort() + "/");
        }

        @Override
        public void close() {
            // Releases any held response first, so it doesn't sit out its wait before the stop.
            if (hold != null) {
                hold.countDown();
            }
            server.stop(0);
        }
    }
}
