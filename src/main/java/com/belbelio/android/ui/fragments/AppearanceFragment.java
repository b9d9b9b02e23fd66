/*
 * Appearance settings screen with two tappable rows. One row opens the screen class that the
 * AppSettings screen resolver returns for the settings activity id. The other opens
 * ColourThemeActivity.
 */
package com.belbelio.android.ui.fragments;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.callator.android.R;
import com.belbelio.android.core.AppSettings;
import com.belbelio.android.ui.DefaultScreenResolver;
import com.belbelio.android.ui.activity.ColourThemeActivity;

public class AppearanceFragment extends BaseFragment{
    @SuppressLint("InflateParams")
    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
        // Inflated without a parent, hence the lint suppression.
        View v=inflater.inflate( R.layout.appearance_fragment,null );
        LinearLayout startPage=(LinearLayout)v.findViewById( R.id.appearance_layout_start_page );
        LinearLayout theme=(LinearLayout)v.findViewById( R.id.appearance_theme );

        startPage.setOnClickListener( new View.OnClickListener( ) {
            @Override
            public void onClick( View v ) {
                // The target class is looked up at each tap through a newly created resolver.
                // mActivity comes from BaseFragment.onAttach.
                Intent intent=new Intent( mActivity,AppSettings.getInstance( ).createScreenResolver( ).getScreen( DefaultScreenResolver.ID_SETTING_ACTIVITY ) );
                startActivity( intent );
            }
        } );

        theme.setOnClickListener( new View.OnClickListener( ) {
            @Override
            public void onClick( View v ) {
                Intent intent=new Intent( mActivity,ColourThemeActivity.class );
                startActivity( intent );
            }
        } );


        return v;
    }
}
