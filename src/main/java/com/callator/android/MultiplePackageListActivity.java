/*
 * Reads every stored product, keeps those whose status is not NEW (case ignored), and lists their
 * names. packages holds the kept items in the same order, so a tapped position picks the matching
 * PackageInfo2 to pass on as the "subs" extra.
 */
package com.callator.android;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.callator.android.data.AppInitializer;
import com.callator.android.model.PackageInfo2;

import java.util.ArrayList;

/**
 * The packages the user owns; a tap shows one in PremiumPackageDetailActivity.
 */
public class MultiplePackageListActivity extends ListActivity {
    /**
     * The bonus type of minutes carried over from an older account.
     */
    public static final String MIGRATED = "MIGRATED";

    /**
     * Parallel to the adapter's names: index i of both refers to the same package.
     */
    private final ArrayList<PackageInfo2> packages = new ArrayList<PackageInfo2>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ArrayList all = AppInitializer.getInstance().fetchProducts(new ArrayList(), null);
        ArrayList<String> names = new ArrayList<String>();
        for (Object item : all) {
            PackageInfo2 info = (PackageInfo2) item;
            // Comparing from the constant keeps a null status from throwing; such packages are
            // listed.
            if (!"NEW".equalsIgnoreCase(info.getStatus())) {
                packages.add(info);
                names.add(info.getName());
            }
        }
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        Intent detail = new Intent(this, PremiumPackageDetailActivity.class);
        detail.putExtra("subs", packages.get(position));
        startActivity(detail);
    }
}
