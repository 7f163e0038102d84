/*
 * Checks an HTTP server for a newer build of the application and, when one is offered, downloads
 * its package to external storage and reports it to the listener. checkForUpdates runs on the base
 * class's worker thread. It fetches an XML reply with a GET, reads values from the first element
 * of each tag name through getDocumentInt and getDocumentString, and compares them with the
 * installed version. It then downloads the package and, only if its package name and signatures
 * match the installed app, calls onUpdateAvailable. Every failure named in the catch list is only
 * logged in debug builds, so the listener is simply not called.
 */
package fr.allano.common.android.tools.update;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import fr.allano.common.android.tools.UserAgent;
import fr.allano.common.android.ui.toolkit.Application;
import fr.allano.vvmandroid.R;
import fr.allano.vvmandroid.storage.VVMProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.Arrays;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * HttpUpdateManager is a class that manages data download from a specified
 * update server with Http protocol GET
 */
public class HTTPUpdateManager extends UpdateManager {

    protected static final String TAG = Application.getApplicationTag() + "-" + HTTPUpdateManager.class.getSimpleName();
    /**
     * Names of the XML elements read from the server reply; when a name occurs several times, only
     * its first element counts.
     */
    private static final String XML_TAG_URL = "url_update", XML_TAG_TEXT = "text_popup", XML_TAG_VERSION = "version";
    private static final String XML_TAG_MAJOR = "app_major_ver", XML_TAG_MINOR = "app_minor_ver";

    /**
     * Update document URL, set once in the constructor and read later on the worker thread.
     */
    private final String mServerUrl;

    /**
     * Get integer value for a first tag text from DOM document
     *
     * @param doc document
     * @param tag tag identifier
     * @param def default value
     * @return tag text if exists, default value if not exists
     */
    protected static int getDocumentInt(final Document doc, final String tag, final int def) {
        int result = def;
        if (doc != null && tag != null) {
            final NodeList elems = doc.getElementsByTagName(tag);
            if (elems != null && elems.getLength() != 0) {
                try {
                    // getTextContent joins all descendant text and parseInt does not trim, so
                    // "<version>42</version>" gives 42 while " 42" or an empty element throws
                    // NumberFormatException, which is swallowed so the default stays.
                    result = Integer.parseInt(elems.item(0).getTextContent());
                } catch (NumberFormatException e) {
                }
            }
        }
        return result;
    }

    /**
     * Get string value for a first tag text from DOM document
     *
     * @param doc document
     * @param tag tag identifier
     * @param def default value
     * @return tag text if exists, default value if not exists
     */
    protected static String getDocumentString(final Document doc, final String tag, final String def) {
        String result = def;
        if (doc != null && tag != null) {
            final NodeList elems = doc.getElementsByTagName(tag);
            // Only the first child node's value is taken, so text split into several nodes yields
            // just its first part, and an element with no children gives the default.
            if (elems != null && elems.getLength() != 0 && elems.item(0).hasChildNodes()) {
                result = elems.item(0).getFirstChild().getNodeValue();
            }
        }
        return result;
    }

    /**
     * Only stores the URL; no network access happens until start() runs checkForUpdates.
     */
    public HTTPUpdateManager(final String serverUrl, final OnUpdateAvailableListener listener) {
        super(listener);
        mServerUrl = serverUrl;
    }

    @Override
    protected void checkForUpdates() {
        try {
            // The same User-Agent string is sent on both the XML request and the package download.
            final String userAgent = UserAgent.getUAString();
            /*
             * Connecting to update server
             */
            if (Application.DEBUG) {
                Log.d(TAG, "Checking update server : " + mServerUrl);
            }

            final HttpGet get = new HttpGet(mServerUrl);
            get.setHeader("User-Agent", userAgent);

            // Get http entity content
            final DefaultHttpClient httpClient = new DefaultHttpClient();
            final HttpResponse res = httpClient.execute(get);
            final InputStream getResult = res.getEntity().getContent();

            final Document xml;
            try {
                // Parsing XML file
                xml = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(getResult);
            } finally {
                // Runs even when parsing throws, so the stream and client connections are released
                // before a SAXException reaches its catch.
                getResult.close();
                httpClient.getConnectionManager().shutdown();
            }

            // Processing result xml
            final int version = getDocumentInt(xml, XML_TAG_VERSION, -1);
            if (Application.DEBUG) {
                Log.d(TAG, "Got uptodate version code: " + version);
                Log.d(TAG, "Installed application version code:" + Application.getVersionCode());
            }
            final UpdateInfos infos = new UpdateInfos();
            infos.mUpdateVersionCode = version;

            // The three tests are independent and any one sets mUpdate. Example: installed code
            // 20, major 2, minor 3 against server version 20, major 2, minor 4 sets only mUpdate
            // and mMinorUpdate; server major 3, minor 0 sets only mUpdate and mMajorUpdate.
            if (Application.getVersionCode() < version) {
                infos.mUpdate = true;
            }
            if (Application.getVersionMajor() < getDocumentInt(xml, XML_TAG_MAJOR, -1)) {
                infos.mUpdate = true;
                infos.mMajorUpdate = true;
            }
            if (Application.getVersionMinor() < getDocumentInt(xml, XML_TAG_MINOR, -1)) {
                infos.mUpdate = true;
                infos.mMinorUpdate = true;
            }

            // When no test passed, the method returns without calling the listener.
            if (infos.mUpdate) {
                // A new version of the application exists => download it
                final String uri = getDocumentString(xml, XML_TAG_URL, null);
                // Without a url_update element an update is known but nothing is downloaded or
                // reported.
                if (uri == null) {
                    if (Application.DEBUG) {
                        Log.d(TAG, "No update package url found");
                    }
                } else {

                    // Downloading apk
                    final File downTo = new File(VVMProvider.EXTERNAL_STORAGE_PATH + "/update.apk");
                    // createNewFile returns false for an existing file, so a package left from an
                    // earlier run must be removed first.
                    if (downTo.exists()) {
                        downTo.delete();
                    }
                    // If the file cannot be created or written, no download is attempted and the
                    // listener is not called.
                    if (downTo.createNewFile() && downTo.canWrite()) {
                        final FileOutputStream out = new FileOutputStream(downTo, false);
                        final HttpURLConnection cnx = (HttpURLConnection) new URL(uri).openConnection();
                        cnx.setRequestProperty("User-Agent", userAgent);
                        cnx.setRequestMethod("GET");
                        cnx.setDoInput(true);
                        cnx.connect();

                        // An error status makes getInputStream throw, for example
                        // FileNotFoundException on a 404, which the catch below logs.
                        final InputStream download = cnx.getInputStream();
                        int size;
                        final byte[] buffer = new byte[4096];
                        try {
                            // Copies in 4096-byte chunks until read returns -1 at end of stream.
                            while ((size = download.read(buffer)) > 0) {
                                out.write(buffer, 0, size);
                            }
                        } finally {
                            // Closing in finally releases the file, stream and connection even
                            // when a read fails midway.
                            out.close();
                            download.close();
                            cnx.disconnect();
                        }

                        // Only a package of this application, signed as this application is, is
                        // offered for install; any other is deleted.
                        final PackageManager pm = Application.getContext().getPackageManager();
                        // NameNotFoundException from this lookup is handled by its own catch
                        // below.
                        final PackageInfo own = pm.getPackageInfo(Application.getContext().getPackageName(),
                                PackageManager.GET_SIGNATURES);
                        // getPackageArchiveInfo returns null for a file it cannot parse, which
                        // sends the package to the delete branch.
                        final PackageInfo update = pm.getPackageArchiveInfo(downTo.getPath(), PackageManager.GET_SIGNATURES);
                        // Arrays.equals compares the two signature arrays element by element, so
                        // both count and order must match.
                        if (update != null && own.packageName.equals(update.packageName)
                                && Arrays.equals(own.signatures, update.signatures)) {
                            infos.mUpdatePackage = Uri.fromFile(downTo);
                            // The popup text falls back to the application's resource string when
                            // the reply has no text_popup element.
                            infos.mUpdateText = getDocumentString(xml, XML_TAG_TEXT,
                                    Application.getContext().getString(R.string.operator_update_text));
                            // This is the only point where this class notifies the listener.
                            onUpdateAvailable(infos);
                        } else {
                            // A package with another name or other signatures is removed and never
                            // reported.
                            downTo.delete();
                        }
                    } else if (Application.DEBUG) {
                        Log.d(TAG, "Could not create update destination file");
                    }
                }
            }
        } catch (final ClientProtocolException e) {
            if (Application.DEBUG) {
                Log.d(TAG, "Error during HTTP communication w/ update server\n" + e.getMessage());
            }
        } catch (final IllegalStateException e) {
            if (Application.DEBUG) {
                Log.d(TAG, "Error while retrieving data from update server\n" + e.getMessage());
            }
        } catch (final FileNotFoundException e) {
            if (Application.DEBUG) {
                Log.d(TAG, "Could not find update apk on server\n" + e.getMessage());
            }
        } catch (final MalformedURLException e) {
            if (Application.DEBUG) {
                Log.d(TAG, "Corrupted update server URL\n" + e.getMessage());
            }
        } catch (final ProtocolException e) {
            if (Application.DEBUG) {
                Log.d(TAG, "Error during communication with update server\n" + e.getMessage());
            }
        } catch (final IOException e) {
            if (Application.DEBUG) {
                Log.d(TAG, "Error while downloading apk\n" + e.getMessage());
            }
        } catch (final SAXException e) {
            if (Application.DEBUG) {
                Log.d(TAG, "Error while parsing server xml\n" + e.getMessage());
            }
        } catch (final ParserConfigurationException e) {
            if (Application.DEBUG) {
                Log.d(TAG, "Error in xml parser setup\n" + e.getMessage());
            }
        } catch (final PackageManager.NameNotFoundException e) {
            if (Application.DEBUG) {
                Log.d(TAG, "Could not read the application signature\n" + e.getMessage());
            }
        }
    }
}
