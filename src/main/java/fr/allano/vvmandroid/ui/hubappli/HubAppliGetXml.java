package fr.allano.vvmandroid.ui.hubappli;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.util.Log;

import fr.allano.common.android.tools.NetworkStatus;
import fr.allano.common.android.ui.toolkit.Application;
import fr.allano.vvmandroid.R;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Thread de récupération du xml contenant la version des applications mobiles
 *
 */


public class HubAppliGetXml implements Runnable {
    /**
     * TAG for logs.
     */
    private static final String TAG = Application.getApplicationTag() + "-" + HubAppliGetXml.class.getName();
    /**
     * Instance unique de la classe du thread.
     */
    private transient static HubAppliGetXml mInstance = null;
    /**
     * Thread task principal
     */
    private static transient Thread waitThread = null;
    /**
     * Delay in milisecond per day
     */
    private static int NB_MILISECONDS_A_DAY = 24 * 60 * 60 * 1000;
    /**
     * Context
     */
    private Context mContext;
    /**
     * Hub Appli Object from XML file
     */
    private transient HubAppliXMLObject byTelAppliObject = null;
    /**
     * boolean value to know if we can answer to the other APP who ask the results
     */
    private transient boolean byTelAppliAddapterIsReady = false;
    /**
     * variable used to stop the thread
     */
    private transient boolean stopThread = false;
    //Wait time in miliseconds
    private final int waitTime = 100;
    /**
     * content of the xml file
     */
    private String xmlString;
    /**
     * name of the xml cache
     */
    private String cacheXmlName = "HubAppliXMLCache.xml";
    /**
     * name of the temp xml cache, used to prevent to construct the doc XML from xml file
     */
    private String tempCacheXmlName = "HubAppliXMLCache.tmp";
    /**
     * path to the cache xml directory
     */
    private String cachePath;
    /**
     * primary server url
     */
    private String primaryServeurUrl;

    /**
     * secondary server url
     */
    private String backupServeurUrl;

    public HubAppliGetXml(Context context) {
        xmlString = "";
        mContext = context;
        waitThread = null;
    }

    /**
     * Création du thread si ce n'est pas déjà fait
     *
     * @return HubAppliGetXml
     */
    public static HubAppliGetXml createHubAppliGetXML(Context context) {
        if (mInstance == null) {
            mInstance = new HubAppliGetXml(context);
        }
        return mInstance;
    }

    /**
     * Task principal
     */
    public void run() {
        try {

            //init server URL
            primaryServeurUrl = mContext.getString(R.string.hub_appli_url_primaire);
            backupServeurUrl = mContext.getString(R.string.hub_appli_url_backup);

            boolean gotXMLFromCache = false;
            boolean cacheIsValid = isCacheXMLValid();
            String urlUsed = null;
            String nextUrlUsed = null;
            Document xml = null;

            if (cacheIsValid) {
                xml = getXMLFromCache();
                gotXMLFromCache = true;
            } else {
                //Obtention de l'état du réseau
                NetworkStatus networkStatus = NetworkStatus.get();
                boolean roaming = networkStatus.isRoaming();
                boolean dataOnLine = networkStatus.isConnected();
                if ((roaming == false) && (dataOnLine)) {

                    //Si on est sur un réseau Data
                    List<String> serveurAdresses = HubAppliServerAdresseOpenHelper
                            .selectServerAdresses(mContext, primaryServeurUrl,
                                    backupServeurUrl);
                    if (serveurAdresses.size() >= 2) {
                        primaryServeurUrl = serveurAdresses.get(0);
                        backupServeurUrl = serveurAdresses.get(1);
                    }

                    //execute url and parse the answer to an xml doc
                    String userAgent = getUserAgent();
                    xml = getDocumentFromServer(true, userAgent);
                    if (xml == null) {
                        xml = getDocumentFromServer(false, userAgent);
                        urlUsed = backupServeurUrl;
                        if (xml == null) {
                            // no server answered: the cache is shown as it is, and kept
                            xml = getXMLFromCache();
                            gotXMLFromCache = true;
                            urlUsed = null;
                        }
                    } else {
                        urlUsed = primaryServeurUrl;
                    }

                } else {
                    xml = getXMLFromCache();
                    gotXMLFromCache = true;
                    if (xml == null) {
                        if (roaming) {
                            mInstance.byTelAppliObject = new HubAppliXMLObject(
                                    R.string.hub_appli_roaming, 0);
                        } else {
                            mInstance.byTelAppliObject = new HubAppliXMLObject(
                                    R.string.hub_appli_no_data_error, 0);
                        }
                    }

                }

            }

            if (xml != null) {
                nextUrlUsed = turnXMLToHubAppliXMLObject(urlUsed, xml, gotXMLFromCache, cacheIsValid);
            } else {
                if (mInstance.byTelAppliObject == null) {
                    if (isSDFull() == true) {
                        mInstance.byTelAppliObject = new HubAppliXMLObject(
                                R.string.hub_appli_sd_full_msg, 0);
                    } else {
                        mInstance.byTelAppliObject = new HubAppliXMLObject(
                                R.string.hub_appli_generic_exception_corps, 0);
                    }
                }
            }

            //stockage url serveurs (contenu dans les xml)
            if (!cacheIsValid) {
                updateServerURL(urlUsed, nextUrlUsed);
            }
            //suppression xml temp
            deleteXMLTemp();

            //Permet d'autoriser la récupération du résultat obtenu par d'autres applications
            byTelAppliAddapterSetReady(true);
            //Attente du lancement de l'HubAppli
            waitForTheHubAppliLaunch();
        } catch (RuntimeException e) {
            if (Application.DEBUG) {
                Log.w(TAG, "Exception in XML parsing thread"+e.getLocalizedMessage());
            }
            // the caller waiting for the result is woken too: without a result it shows the generic error
            byTelAppliAddapterSetReady(true);
            waitForTheHubAppliLaunch();
        }
    }


    /**
     * Method to build the hub appli object from the retrieved xml and call the methods in order to store them
     * update un HubAppliXMLObject existant
     *
     * @param urlUsed
     * @param xml
     * @param gotXMLFromCache
     * @param isXMLCacheValid
     * @return
     */
    private String turnXMLToHubAppliXMLObject(String urlUsed, Document xml, boolean gotXMLFromCache, boolean isXMLCacheValid) {

        String nextUrlUsed = null;
        //construction de l'objet qui parse le xml
        if (mInstance.byTelAppliObject == null) {
            mInstance.byTelAppliObject = new HubAppliXMLObject(xml, mContext);
            mInstance.byTelAppliObject.parseXml();
            nextUrlUsed = mInstance.byTelAppliObject.getServeurUrl();
        } else {
            mInstance.byTelAppliObject.updateXmlDoc(xml, mContext);
            nextUrlUsed = mInstance.byTelAppliObject.getServeurUrl();
        }

        if (gotXMLFromCache && !isXMLCacheValid) {
            //si on est connecté et qu'il y a encore de la place, le cache a pas pu être mis à jour
            NetworkStatus networkStatus = NetworkStatus.get();
            if (networkStatus.isConnected() && !isSDFull()) {
                mInstance.byTelAppliObject.setWarnStringId(R.string.hub_appli_warn_not_up_to_date);
            }
            nextUrlUsed = null;
        }

        if (mInstance.byTelAppliObject.getApplisInstalled() == null || mInstance.byTelAppliObject.getApplisToGet() == null) {
            if (mInstance.byTelAppliObject.getErrorStringId() != R.string.hub_appli_no_appli_exception_corps) {
                if (gotXMLFromCache) { //si erreur de données dans le cache on ne peut pas y faire grand-chose
                    mInstance.byTelAppliObject.setErrorStringId(R.string.hub_appli_generic_exception_corps);
                } else {
                    mInstance.byTelAppliObject.setWarnStringId(R.string.hub_appli_warn_not_up_to_date);
                    //on tente de réafficher ce qu'on a en cache
                    xml = getXMLFromCache();
                    if (xml != null) {
                        nextUrlUsed = turnXMLToHubAppliXMLObject(null, xml, true, isXMLCacheValid);
                        return nextUrlUsed;
                    } else {
                        mInstance.byTelAppliObject.setErrorStringId(R.string.hub_appli_generic_exception_corps);
                    }
                }
            }
        }

        //sauvegarde de l'xml temporaire dans le cache,
        //quand on a vérifié que tout s'est déroulé sans anicroche

        if (urlUsed != null &&
                mInstance.byTelAppliObject.getApplisNumber() > 0 && mInstance.byTelAppliObject.getErrorString() == null) {
            try {
                saveXMLTempCacheToRealCache();
            } catch (IOException ioe) {
                if (Application.DEBUG)
                    Log.e(TAG, "On a pas pu sauvegarder le fichier xml en cache", ioe);
            }
        }


        return nextUrlUsed;
    }

    /**
     * Method to delete the temp xml doc
     */
    private void deleteXMLTemp() {
        if (XMLCacheDirectoryExists() == true) {

            File xmlTempCacheFile = new File(cachePath + "/" + tempCacheXmlName);
            if (xmlTempCacheFile.exists() == true) {
                xmlTempCacheFile.delete();
            }
        }
    }

    /**
     * Wait the HubAppli launch , get interrupt when this is done
     */
    private void waitForTheHubAppliLaunch() {
        while (!stopThread) {
            try {
                if (waitThread != null) {
                    synchronized (waitThread) {
                        if (Application.DEBUG) {
                            Log.d(TAG, "Get up thread, we've finished");
                        }
                        waitThread.interrupt();
                        this.stopThread = true;
                    }
                } else
                    Thread.sleep(waitTime);
            } catch (InterruptedException e) {
                this.stopThread = true;
            } catch (Throwable e) {
                this.stopThread = true;
            }
        }
    }

    /**
     * save the current Server used & the one store in the xml
     *
     * @param currentUrl
     */
    private void updateServerURL(String currentUrl, String storedUrl) {
        // On écrit ces modifications via l'OpenHelper
        if (currentUrl != null && storedUrl != null) {
            HubAppliServerAdresseOpenHelper.updateServerAdresses(mContext,
                    storedUrl,
                    currentUrl);
        } else if (currentUrl != null) {
            HubAppliServerAdresseOpenHelper.updateServerAdresses(mContext,
                    currentUrl,
                    currentUrl);
        }
    }

    /**
     * save the temp xml doc on the real xml doc cache
     */
    private void saveXMLTempCacheToRealCache() throws IOException {
        if (XMLCacheDirectoryExists() == true) {
            File xmlCacheFile = new File(cachePath + "/" + cacheXmlName);
            File xmlTempCacheFile = new File(cachePath + "/" + tempCacheXmlName);
            xmlCacheFile.delete();

            xmlTempCacheFile.renameTo(xmlCacheFile);

            File leftTempFile = new File(cachePath + "/" + tempCacheXmlName);
            leftTempFile.delete();
        }
    }

    /**
     * test if the cache of the xml is valid
     *
     * @return
     */
    private boolean isCacheXMLValid() {
        boolean isValid = false;
        if (XMLCacheDirectoryExists() == true) {
            File xmlCacheFile = new File(cachePath + "/" + cacheXmlName);

            if (xmlCacheFile.exists() == true) {
                long longLastModified = xmlCacheFile.lastModified();//dernière modification
                long durationValidXMLDays = mContext.getResources().getInteger(R.integer.hub_appli_nb_days_xml_valid) * NB_MILISECONDS_A_DAY;
                long dateTodayInLong = new Date().getTime(); // date du jour en millisecondes
                if (longLastModified > (dateTodayInLong - durationValidXMLDays)) {
                    isValid = true;
                }
            }
        }
        return isValid;
    }

    /**
     * get xml from the cache
     *
     * @return
     */
    private Document getXMLFromCache() {
        Document xmlDoc = null;
        File xmlCacheFile = new File(cachePath + "/" + cacheXmlName);
        if (XMLCacheDirectoryExists() == true) {
            try {
                if (xmlCacheFile.exists() == true) {
                    xmlDoc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xmlCacheFile);
                } else {
                    if (Application.DEBUG) {
                        Log.d(TAG, "Error : could'nt find xml file from cache");
                    }
                }
            } catch (SAXParseException e) {
                if (Application.DEBUG) {
                    Log.d(TAG, "Error : could'nt get xml file from cache", e);
                }
            } catch (SAXException e) {
                if (Application.DEBUG) {
                    Log.d(TAG, "Error : could'nt get xml file from cache", e);
                }
            } catch (IOException e) {
                if (Application.DEBUG) {
                    Log.d(TAG, "Error : could'nt get xml file from cache", e);
                }
            } catch (ParserConfigurationException e) {
                if (Application.DEBUG) {
                    Log.d(TAG, "Error : could'nt get xml file from cache", e);
                }
            } catch (DOMException domE) {
                if (Application.DEBUG) {
                    Log.d(TAG, "Error : could'nt get xml file from cache", domE);
                }
            } catch (Exception e) {
                if (Application.DEBUG) {
                    Log.d(TAG, "Error : could'nt get xml file from cache", e);
                }
            }
        }
        return xmlDoc;
    }

    /**
     * Method to build the cache directory from SD card
     *
     * @return
     */
    private boolean XMLCacheDirectoryExists() {
        boolean cachePresent = false;
        String state = Environment.getExternalStorageState();
        Environment.getExternalStorageDirectory();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            File externalDirectory = Environment.getExternalStorageDirectory();
            cachePath = externalDirectory.getPath() + "/Android/data/" + mContext.getPackageName() + "/cache/";
            File xmlCacheDirectory = new File(cachePath);

            if (xmlCacheDirectory.exists() == false) {
                try {
                    xmlCacheDirectory.mkdirs();
                } catch (SecurityException se) {
                    if (Application.DEBUG) {
                        Log.d(TAG, "Error : could'nt build the cache path for xml", se);
                    }
                }
            }
            // checker l'état du sdcard :
            if (xmlCacheDirectory.isDirectory() == true) {
                cachePresent = true;
            }
        }
        return cachePresent;
    }

    /**
     * Save the String who contain the xml to a temp cache xml
     *
     * @param xmlString
     * @return
     */
    private File saveXMLToTempCache(String xmlString) {
        File xmlTempCacheFile = null;
        if (XMLCacheDirectoryExists() == true) {
            FileWriter fileWriterTempCmd;
            try {
                xmlTempCacheFile = new File(cachePath + "/" + tempCacheXmlName);
                xmlTempCacheFile.delete();
                xmlTempCacheFile.createNewFile();
                // On écrit la chaine XML dans le fichier pour reprise
                fileWriterTempCmd = new FileWriter(xmlTempCacheFile, true);
                BufferedWriter xmlBufferedWriter = new BufferedWriter(fileWriterTempCmd);
                xmlBufferedWriter.write(xmlString);
                xmlBufferedWriter.flush();
                xmlBufferedWriter.close();
                fileWriterTempCmd.close();
            } catch (IOException e) {
                if (Application.DEBUG) {
                    Log.d(TAG, "Error : could'nt writ the xml", e);
                }
            }
        }
        return xmlTempCacheFile;
    }

    /**
     * Method to get the document from the http response
     *
     * @param httpResp
     * @return
     */
    private Document getXMLFromHttpResponse(HttpResponse httpResp) {
        // Conversion de la réponse en Document XML
        try {
            String tempString;
            InputStream getResult = httpResp.getEntity().getContent();
            InputStreamReader i = new InputStreamReader(getResult);
            BufferedReader r = new BufferedReader(i);
            xmlString = "";
            tempString = r.readLine();

            while (tempString != null) {
                xmlString += tempString;
                tempString = r.readLine();
            }

            // on sauvegarde en cache temporaire l'xml
            File xmlFile = saveXMLToTempCache(xmlString);

            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xmlFile);
        } catch (SAXParseException e) {
            if (Application.DEBUG) {
                Log.d(TAG, "Error : could'nt get xml file from cache", e);
            }
        } catch (SAXException e) {
            if (Application.DEBUG) {
                Log.d(TAG, "Error : could'nt get xml file from cache", e);
            }
        } catch (IOException e) {
            if (Application.DEBUG) {
                Log.d(TAG, "Error : could'nt get xml file from cache", e);
            }
        } catch (ParserConfigurationException e) {
            if (Application.DEBUG) {
                Log.d(TAG, "Error : could'nt get xml file from cache", e);
            }
        } catch (DOMException domE) {
            if (Application.DEBUG) {
                Log.d(TAG, "Error : could'nt get xml file from cache", domE);
            }
        } catch (Exception e) {
            if (Application.DEBUG) {
                Log.d(TAG, "getXMLFromHttpResponse(" + httpResp.toString() + ") failed ! ", e);
            }
        }
        return null;
    }

    /**
     * construction de l'URL pour interrogation du serveur
     *
     * @param urlPrimaire true : serveur primaire, false : serveur secondaire
     * @return
     */
    private String getUrl(boolean urlPrimaire) {

        String s = null;
        StringBuffer sb = new StringBuffer();
        if (urlPrimaire == true) {
            sb.append(primaryServeurUrl);
        } else {
            sb.append(backupServeurUrl);
        }
        sb.append(getParameters());
        URL url = null;
        try {
            url = new URL(sb.toString());
            s = url.toExternalForm();
        } catch (MalformedURLException e) {
            if (Application.DEBUG) {
                Log.e(TAG, "URL building failed ! ", e);
            }
        }
        return s;
    }

    /**
     * On configure le user agent sous la forme suivante :
     * BYTEL/nom appli/version appli/modèle/version Android/
     */
    public static String getUserAgent() {
        String ret = "BYTEL/";
        PackageManager pm = Application.getContext().getPackageManager();
        PackageInfo infos = null;
        try {
            infos = pm.getPackageInfo(Application.getContext().getPackageName(), 0);
            ret += Application.getName() + "/"
                    + infos.versionName + "/"
                    + Build.MODEL + "/" + Build.VERSION.RELEASE + "/";
        } catch (Exception e) {
            if (Application.DEBUG) {
                Log.e(TAG, "Impossible de contruire le user agent pour la raison suivante : " + e.getMessage());
            }
        }

        return ret;
    }

    /**
     * envoi la requête http
     *
     * @return
     */
    private HttpResponse doExecuteRequest(String urlToGet, String userAgent) {

        HttpResponse httpResp = null;
        HttpClient httpClient = new DefaultHttpClient();
        HttpGet httpGet = new HttpGet(urlToGet);

        if (userAgent != null) {
            httpGet.setHeader("User-Agent", userAgent);
            HttpParams httpParameters = new BasicHttpParams();
            // Set the timeout in milliseconds until a connection is established.
            int timeoutConnection = mContext.getResources().getInteger(R.integer.hub_appli_socket_to_millisec);
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
            // Set the default socket timeout (SO_TIMEOUT)
            // in milliseconds which is the timeout for waiting for data.
            int timeoutSocket = mContext.getResources().getInteger(R.integer.hub_appli_socket_to_millisec);
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
            httpGet.setParams(httpParameters);
        }

        try {
            httpResp = httpClient.execute(httpGet);
        } catch (ClientProtocolException cpe) {
            if (Application.DEBUG) {
                Log.d(TAG, "HubAppliGetXml(" + urlToGet + ") failed ! ", cpe);
            }
        } catch (IOException ioe) {
            if (Application.DEBUG) {
                Log.d(TAG, "HubAppliGetXml(" + urlToGet + ") failed ! ", ioe);
            }
        }
        return httpResp;
    } // doExecuteRequest


    /**
     * Recuperation des paramètres
     *
     * @return url contentant les parametres
     */
    private String getParameters() {
        StringBuffer parameters = new StringBuffer();
        TelephonyManager telManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);  //gets the current TelephonyManager
        if (telManager.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM) {

            parameters.append("?");

            // IMEI
            parameters.append("androidId=");
            String androidId = telManager.getDeviceId();
            if (androidId == null) {
                parameters.append("000000000000000");
            } else {
                parameters.append(androidId);
            }

            parameters.append("&");

            // SPN
            parameters.append("spn=");
            String spn = telManager.getNetworkOperatorName();
            if ((spn == null) || spn.equals("")) {
                parameters.append("unknown");
            } else {
                parameters.append(Uri.encode(spn.replaceAll(" ", "")));
            }
        } else {
            parameters.append("?");
            parameters.append("androidId=000000000000000");

            parameters.append("&");
            parameters.append("spn=unknown");
        }
        return parameters.toString();
    }

    /**
     * Method used to get the document from the primary or the backup url for xml file
     *
     * @return
     */
    private Document getDocumentFromServer(boolean primaryUrl, String userAgent) {
        HttpResponse httpResp;
        Document doc;
        String urlToGet = getUrl(primaryUrl);
        if (urlToGet != null) {
            //execute du http
            httpResp = doExecuteRequest(urlToGet, userAgent);
            if (httpResp != null) {
                if (httpResp.getStatusLine().getStatusCode() == 200) {
                    doc = getXMLFromHttpResponse(httpResp);
                    if (doc != null) {
                        return doc;
                    }
                } else {
                    if (Application.DEBUG) {
                        Log.d(TAG, "Erreur retour http non valide : " + httpResp.getStatusLine().toString());
                    }
                }
            }
        }
        return null;
    }


    //Gestion du wait/notify du thread

    /**
     * Permet de notifier que le resultat de la recuperation des applis est okay
     */
    private synchronized void byTelAppliAddapterSetReady(boolean b) {
        byTelAppliAddapterIsReady = b;
    }

    /**
     * @return true si le resultat est okay
     */
    private synchronized boolean byTelAppliAddapterIsReady() {
        return byTelAppliAddapterIsReady;
    }

    /**
     * Permet d'arréter le thread si ce dernier ne travail plus
     */
    public synchronized void stopThread() {
        this.stopThread = true;
        if (mInstance != null) {
            mInstance.byTelAppliAddapterSetReady(false);
            mInstance = null;
        }
    }

    /**
     * @return retourne la liste des applications (si le thread n'a pas travaillé, on épère via le wait)
     */
    public static HubAppliXMLObject getByTelAppliObject() {

        if (mInstance != null) {
            waitThread = Thread.currentThread();
            if (mInstance.byTelAppliAddapterIsReady() == false) {
                synchronized (waitThread) {
                    try {
                        waitThread.wait();
                    } catch (InterruptedException e) {
                        if (Application.DEBUG) {
                            Log.d(TAG, "Thread getByTelAppliObject awaken");
                        }
                    }
                }
            }
            if (mInstance.byTelAppliAddapterIsReady() == true) {
                HubAppliXMLObject retour;
                if (mInstance.byTelAppliObject == null) {
                    //message d'erreur non connu
                    retour = new HubAppliXMLObject(R.string.hub_appli_generic_exception_corps, 0);
                } else {
                    retour = new HubAppliXMLObject(mInstance.byTelAppliObject);

                }
                mInstance.stopThread();
                return retour;
            }
        } else if (Application.DEBUG) {
            Log.d(TAG, "thread not initialized");
        }
        return null;
    }

    /**
     * método para verificar se a memória exterior está cheia
     *
     * @return verdadeiro se a memória externa está cheia
     */
    private boolean isSDFull() {
        boolean isSDFull;
        try {
            StatFs stat_fs = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
            double avail_sd_space = (double) stat_fs.getAvailableBlocks() * (double) stat_fs.getBlockSize();
            isSDFull = (Double.valueOf(avail_sd_space).longValue() == 0) ? true : false;
        } catch (IllegalArgumentException iae) {
            if (Application.DEBUG) {
                Log.e(TAG, "Could not StatFs external storage!\n" + iae.getMessage());
            }
            isSDFull = true;
        }
        return isSDFull;
    }
}
