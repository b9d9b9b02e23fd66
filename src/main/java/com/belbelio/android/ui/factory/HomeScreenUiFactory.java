/*
 * Maps an integer view type to a newly built HomeScreenView subclass and hands each the same
 * context, parent, view count and callback. A single shared instance is created lazily. The
 * sub-views call back through OnHomeSubScreenCallback to send messages, place calls and get an
 * image loader, and the host implements that interface.
 */
package com.belbelio.android.ui.factory;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

import com.belbelio.android.ui.view.HomeContactGridView;
import com.belbelio.android.ui.view.HomeContactListView;
import com.belbelio.android.ui.view.HomeMessageView;
import com.belbelio.android.ui.view.HomeRecentCallView;
import com.belbelio.android.ui.view.HomeScreenView;
import com.belbelio.android.ui.view.HomeVocaContactListView;
import com.belbelio.android.util.image.ImageLoader;

public class HomeScreenUiFactory {
    /**
     * The host of the home sub-views implements this. Each built view receives the same instance
     * passed to getHomeScreenView.
     */
    public static interface OnHomeSubScreenCallback{
        public void sendMessage( Activity activity,long updateTime,String identifier, String dialingIdentifier );
        public void makeCall( Activity activity, String identifier, String dialingIdentifier, boolean isZalteria );
        public ImageLoader getImageLoader( );
    }

    /**
     * These are the type codes that getHomeScreenView accepts; any other value gets no view.
     */
    public static final int RECENT_CALL_VIEW = 1;
    public static final int ALL_CONTACT_LIST_VIEW = 2;
    public static final int ALL_CONTACT_GRID_VIEW=3;
    public static final int VOCA_CONTACT_VIEW=4;
    public static final int MESSAGE_VIEW=5;

    private static HomeScreenUiFactory INSTANCE;

    /**
     * Creates the instance on the first call only. The lock on the class keeps two threads from
     * each creating one.
     */
    public static HomeScreenUiFactory getINSTANCE( ) {
        synchronized (HomeScreenUiFactory.class){
            if( INSTANCE == null )
            INSTANCE = new HomeScreenUiFactory( );
        }

        return INSTANCE;
    }

    /**
     * Builds a new view on every call and caches none. An unrecognised type leaves the result
     * null, so callers must check it before use.
     */
    public HomeScreenView getHomeScreenView( int type, Context context, ViewGroup parent,int viewCount, OnHomeSubScreenCallback dialCallback ) {
        HomeScreenView homeScreenView=null;
        switch ( type ){
            case RECENT_CALL_VIEW:
                homeScreenView=new HomeRecentCallView(context,parent,viewCount,dialCallback);
                break;
            case ALL_CONTACT_LIST_VIEW:
                homeScreenView=new HomeContactListView(context,parent,viewCount, dialCallback);
                break;
            case ALL_CONTACT_GRID_VIEW:
                homeScreenView=new HomeContactGridView(context,parent,viewCount, dialCallback);
                break;
            case VOCA_CONTACT_VIEW:
                homeScreenView=new HomeVocaContactListView(context,parent,viewCount,dialCallback);
                break;
            case MESSAGE_VIEW:
                homeScreenView=new HomeMessageView(context, parent, viewCount, dialCallback);
                break;
        }

        return homeScreenView;
    }
}
