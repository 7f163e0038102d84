package fr.allano.vvmandroid.ui.hubappli;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import fr.allano.vvmandroid.R;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Class qui permet de remplir l'adapter
 * 
 */
public class ByTelAppliAdapter extends  BaseAdapter   {
    
    /**
     * context.
     */
    private Context mContext;
 
    /**
     * List des applis.
     */
    private List<ByTelAppli> mApplis;
 
    /** The inflater. */
    private LayoutInflater inflater;
    
    /**
     * Constructor
     * @param context Context
     * @param applisToInstall applis non installées
     * @param applisInstalled applis installées
     */
    public ByTelAppliAdapter(Context context, List<ByTelAppli> applisToInstall, List<ByTelAppli> applisInstalled) {
        this.mContext = context;
        mApplis = buildAppliList(applisToInstall, applisInstalled);
        this.inflater = LayoutInflater.from(context);
    }     
    
    /**
     * Build appli list from installed modes list and not installed modes list
     * @param List not installed
     * @param List installed
     * @return ArrayList for adapter
     */
    private List<ByTelAppli> buildAppliList(List<ByTelAppli> applisToInstall, List<ByTelAppli> applisInstalled) {
        // Row order is a header then the apps to install, then a header then the installed apps. A
        // header is added only for a non-empty list, and null counts as empty. With 2 to install
        // and 3 installed there are 7 rows, and the headers sit at positions 0 and 3.
        List<ByTelAppli> finalByTelAppliList = new ArrayList<ByTelAppli>();
        if (applisToInstall != null && !applisToInstall.isEmpty()) {
            // Header rows are ByTelAppli entries with isTitle true and a null url and package.
            // Every per-row method checks isTitle before using them.
            finalByTelAppliList.add(new ByTelAppli(null, null, mContext.getString(R.string.hub_appli_to_get), true, null, this.mContext));
            finalByTelAppliList.addAll(applisToInstall);
        }
        if (applisInstalled != null && !applisInstalled.isEmpty()) {
            finalByTelAppliList.add(new ByTelAppli(null, null, mContext.getString(R.string.hub_appli_to_load), true, null, this.mContext));
            finalByTelAppliList.addAll(applisInstalled);
        }
            
        return finalByTelAppliList;
    }
    
    /* (non-Javadoc)
     * @see android.widget.Adapter#getCount()
     */
    @Override
   public int getCount() {
        return mApplis.size();
    }
    
    /* (non-Javadoc)
     * @see android.widget.Adapter#getItem(int)
     */
    @Override
   public Object getItem(int position) {
        return mApplis.get(position);
    }
    
    /* (non-Javadoc)
     * @see android.widget.Adapter#getItemId(int)
     */
    @Override
   public long getItemId(int position) {
        return position;
    }
 
    /* (non-Javadoc)
     * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
     */
    @Override
   public View getView(int position, View convertView, ViewGroup parent) {

        View v;
        TextView nom;
    
          ByTelAppli btAppli = mApplis.get(position);
          if (btAppli.isTitle()) {
              // A new view is inflated on every call and convertView is never reused. Title rows
              // are made non-clickable.
              v = inflater.inflate(R.layout.hub_appli_item_title, null);
              nom = (TextView)v.findViewById(R.id.hub_appli_title);
              nom.setClickable(false);
              nom.setLongClickable(false);
              nom.setOnClickListener(null);
          } else {//Application disponible ou non
              v = inflater.inflate(R.layout.hub_appli_item, null);
              nom = (TextView)v.findViewById(R.id.hub_appli_nom);
              
              final ImageView icon = (ImageView)v.findViewById(R.id.hub_appli_icon_appli);
              //Chargement  Image
              icon.setImageDrawable(btAppli.getmIcon());
          }
          
          // The tag always holds the name TextView, for both title and app rows.
          v.setTag(nom);
          nom.setText( btAppli.getName());
          
       return v;
    }
    
    /**
     *  Action lors du click
     * @param int position
     */
    public void doClick( int position) {
        ByTelAppli btAppli = mApplis.get(position);
        // Title rows do nothing. Installed apps are launched; the others open their url, which may
        // be the rewritten market link.
        if (!btAppli.isTitle()) {
            if(btAppli.isInstalled()){
                launch(mContext, btAppli.getPackageName());
            }
            else{
                Intent i = new Intent (Intent.ACTION_VIEW, Uri.parse(btAppli.getUrl()));
                mContext.startActivity(i);
            }
        }
    }
    
    /**
     * Launch an applican from its package.
     * 
     * @param context
     *            Context to use.  
     * @param androidPackage
     *            Package name to use to launch application.
     */
    public void launch(Context context, String androidPackage) {
        // A package with no launch intent, or any failure while starting it, is silently ignored.
        try {
            final PackageManager packageManager = context.getPackageManager();
            final Intent intent = packageManager.getLaunchIntentForPackage(androidPackage);
            if (intent != null) {
                context.startActivity(intent);
            }
        } catch (Exception ignored) {

        }
    }
    
    /**
     * Get viewToUpdate
     * 
     * @return List<Integer> viewsToUpdate.  
     */
    public List<Integer> getViewToUpdate(){
        // These positions are adapter positions of app rows still showing the default icon, the
        // ones whose icon may be fetched from iconUrl.
        List<Integer> viewsToUpdate = new ArrayList<Integer>();
      
        for (int i = 0; i < mApplis.size(); i++) {
            ByTelAppli byTelApp = mApplis.get(i);
            if ((!byTelApp.isInstalled()) && !byTelApp.isTitle()) {
                viewsToUpdate.add(i);
            }
        }
        return viewsToUpdate;
    }
    
    /**
     * Get allUrl
     * 
     * @param int position
     *            
     * @return URL allIconUrlToUpdate.  
     * @throws MalformedURLException 
     */
    public URL getURLFromViewPosition(int position) throws MalformedURLException{
        ByTelAppli byTelApp = mApplis.get(position);
        URL iconUrlToUpdate = null;

        // Returns null for titles, installed apps and apps without an icon url. A malformed icon
        // url throws instead.
        if ((!byTelApp.isInstalled()) && !byTelApp.isTitle()) {
            if (byTelApp.getIconUrl() != null) {
                iconUrlToUpdate = new URL(byTelApp.getIconUrl());
            }
        }
        return iconUrlToUpdate;
    }
    
    /**
     * updateView
     * 
     * @param position position de l'appli
     * @param icon nouvelle icone
     */
    public void updateViewFromUrl(int position, Drawable icon){
        // This only replaces the stored icon. The row shows it only once getView runs again for
        // that position.
        ByTelAppli currentBtyTelAppli = mApplis.get(position);
        currentBtyTelAppli.setmIcon(icon);
    }  
}
