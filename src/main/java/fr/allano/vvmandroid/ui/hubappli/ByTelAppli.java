package fr.allano.vvmandroid.ui.hubappli;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import fr.allano.common.android.ui.toolkit.Application;
import fr.allano.vvmandroid.R;

/**
 * Class décrivant une application
 * 
 */
public class ByTelAppli {

    /**
     * TAG pour LOGS
     */
    private static final String TAG = Application.getApplicationTag() + "-" + ByTelAppli.class.getName();

    /**
     * url fournie pour appli à récup
     */
    private String url = null;

    /**
     * iconUrl fournie pour appli à récup
     */
    private String iconUrl = null;

    /**
     * name de l'appli
     */
    private String name=null;

    /**
     * Indicate si l apli est déja ou non installé
     */
    private boolean isInstalled=false;
   
    /**
     * Indicate si l url est redirigée marche ou non
     */
    private boolean isUrlLinkMarket=false;
    
    /**
     * Indicate si est un titre
     */
    private boolean isTitle=false;
    
    /**
     * Nom paclage de l'application
     */
    private String packageName=null;

    /**
     * context
     */
    private Context mContext = null;

    /**
     * mIcon
     */
    private Drawable mIcon=null;
    /**
     * Instantiates a new application entry.
     */
    public ByTelAppli(String url, String iconUrl, String name, boolean isTitle, String packageName, Context context){
        
        this.name=name;
        setTitle(isTitle);
        this.packageName = packageName;
        // packageName must be assigned first, because resolveUrl turns an ".apk" link into a market
        // search on that package. resolveUrl does not store the url itself; only this assignment does.
        this.url = resolveUrl(url);
        this.mContext = context;
        this.iconUrl = iconUrl;
        // mContext must be set before this call, since the check goes through its PackageManager.
        isInstalled = isInstalledInit();
        if(isInstalled){
            mIcon =getIcon() ;
        }
        else{    
            // Non-installed entries start with the default icon. The adapter may later swap it for
            // one fetched from iconUrl.
            mIcon = ContextCompat.getDrawable(context, R.drawable.hub_appli_default);    
        }
    }
    
    /**
     * Indicate si l appli est installée ou non
     * @return Boolean 
     */ 
    private boolean isInstalledInit(){
        PackageManager pm = mContext.getPackageManager();
        boolean isInstalledReturn = false;
        try {
           // The package counts as installed exactly when the PackageManager can resolve it.
           // NameNotFoundException means absent and is only logged at debug level.
           ApplicationInfo app = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
           isInstalledReturn=true;
        } catch (PackageManager.NameNotFoundException e) {
            Log.d(TAG, "Package " + packageName + " non installé");
        }       
        return isInstalledReturn;
    }

    /**
     * Recupere l'icon si isinstalled true
     * @return Drawable 
     */ 
    private Drawable getIcon(){
        PackageManager pm = mContext.getPackageManager();
        Drawable returnIcon;
       
        try {
           // If the package has gone since isInstalledInit, the default icon is used instead of
           // failing.
           ApplicationInfo app = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
           returnIcon = app.loadIcon(pm);
        } catch (PackageManager.NameNotFoundException e) {
            returnIcon = ContextCompat.getDrawable(mContext, R.drawable.hub_appli_default);
        }
        return returnIcon;
    }
    
    /**
     * set the icon
     * @param newIcon icon
     */
    public void setmIcon(Drawable newIcon) {
        this.mIcon = newIcon;
    }
    
    /**
     * get the icon
     * @return Drawable icon
     */
    public Drawable getmIcon() {
        return mIcon;
    }
    
    
   
    /**
     * get the url
     * @return String url
     */
    public String getUrl() {
        return url;
    }
    
    /**
     * resolve the url: an ".apk" link becomes a market search on the package
     * @param String url
     */
    public String resolveUrl(String url) {
        if(url!=null){
            if(url.endsWith(".apk")){
                isUrlLinkMarket=true;
                url = "market://search?q=pname:" + packageName;
            }            
        }

        return url;
    }
    
    /**
     * get the name
     * @return String name
     */
    public String getName() {
        return name;
    }
    
    /**
     * set the name
     * @param String name
     */
    public void setName(String name) {
        this.name = name;
    }
    
    /**
     * is Installed
     * @return boolean isInstalled
     */
    public boolean isInstalled() {
        return isInstalled;
    }
    
    /**
     * setInstalled
     * @param boolean isInstalled
     */
    public void setInstalled(boolean isInstalled) {
        this.isInstalled = isInstalled;
    }
    
    /**
     * set the isTitle
     * @param Boolean isTitle
     */
    public void setTitle(boolean isTitle) {
        this.isTitle = isTitle;
    }
    
    /**
     * get the isTitle
     * @return Boolean isTitle
     */
    public boolean isTitle() {
        return this.isTitle;
    }
    
    /**
     * get the packageName
     * @return String packageName
     */
    public String getPackageName() {
        return packageName;
    }
    
    /**
     * set the packageName
     * @param String packageName
     */
    public void setPackageName(String packageName) {
        // Changing the package does not recompute url, isInstalled or the icon, which were all
        // derived from the old package in the constructor.
        this.packageName = packageName;
    }
    
    /**
     * getIconUrl
     * @return String iconUrl
     */
    public String getIconUrl() {
        return iconUrl;
    }

    /**
     * isUrlLinkMarket
     */
    public boolean isUrlLinkMarket() {
        return isUrlLinkMarket;
    }
    
}
