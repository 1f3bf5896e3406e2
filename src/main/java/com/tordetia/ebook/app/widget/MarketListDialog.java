/*
 * Dialog that lists app stores by name; tapping one asks ShareManager to open that store and
 * closes the dialog. The name list is built in the same order as the platform list, so a row's
 * position indexes straight into platforms.
 */
package com.tordetia.ebook.app.widget;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v7.app.AppCompatDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.tordetia.ebook.app.R;
import com.tordetia.ebook.app.bean.AppraisePlatform;
import com.tordetia.ebook.app.helper.ShareManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the installed app stores; picking one opens this app's page in it.
 */
public class MarketListDialog extends AppCompatDialog {

    public MarketListDialog(Context context, final List<AppraisePlatform> platforms) {
        super(context, R.style.signin_dialog_style);
        setContentView(R.layout.dialog_market_list);
        // The stores offered are installed apps, so each is listed under its own app name.
        PackageManager packageManager = context.getPackageManager();
        List<String> names = new ArrayList<>();
        for (AppraisePlatform platform : platforms) {
            try {
                names.add(packageManager.getApplicationLabel(
                        packageManager.getApplicationInfo(platform.getMktpgk(), 0)).toString());
            } catch (PackageManager.NameNotFoundException e) {
                // A package that is not installed is listed under its package name, so it still
                // keeps its row and the positions stay aligned.
                names.add(platform.getMktpgk());
            }
        }
        ListView listView = (ListView) findViewById(R.id.dialog_market_listview);
        // Each name goes into the item_simple_txt text view of the row layout.
        listView.setAdapter(new ArrayAdapter<>(context, R.layout.item_textview_layout, R.id.item_simple_txt, names));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The listener holds the same list object passed to the constructor, so later
                // changes to that list change what a tap opens.
                AppraisePlatform platform = platforms.get(position);
                ShareManager.getInstance().openMarket(getContext(), platform.getMktpgk(), platform.getDefaultX());
                dismiss();
            }
        });
        findViewById(R.id.pop_cancel_txt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
