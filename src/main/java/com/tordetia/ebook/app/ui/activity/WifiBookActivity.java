/*
 * Runs the Wi-Fi book transfer screen: it shows the current network name and an HTTP address made
 * from the device IP and WifiServerConfig's port, and keeps WifiTransferManager running while the
 * screen is open. If there is no IP, the server is not started and the transfer panel is hidden.
 * Each WIFI_TRANSFER_FILE_KEY event shows a toast and records that a file arrived. onDestroy stops
 * the server and, if anything arrived, posts refresh_shelf_book so the shelf reloads. While a
 * transfer is running, back asks for confirmation before leaving.
 */
package com.tordetia.ebook.app.ui.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.tordetia.ebook.app.R;
import com.tordetia.ebook.app.ad.AdConfigManager;
import com.tordetia.ebook.app.wifi.WifiServerConfig;
import com.tordetia.ebook.app.wifi.WifiTransferManager;
import com.tordetia.ebook.app.ui.BaseActivity;
import com.tordetia.ebook.app.utils.EventMessage;
import com.tordetia.ebook.app.utils.ResourceUtils;
import com.tordetia.ebook.app.utils.ToastUtils;
import com.tordetia.ebook.app.widget.DialogTips;

import org.greenrobot.eventbus.EventBus;

/**
 * WiFi传书
 */
public class WifiBookActivity extends BaseActivity implements View.OnClickListener {
    private TextView wifiNameText;
    private TextView stateText;
    private TextView addressText;
    /**
     * Set by the first received-file event; read only in onDestroy to decide whether to post the
     * shelf refresh.
     */
    private boolean isAddSuccess;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifi_book);
        initViews();
        loadWifiInfo();
    }

    private void initViews() {
        // The title text depends on publishEnabled from the ad config.
        if(AdConfigManager.getInstance().publishEnabled){
            initTopBarOnlyTitle(R.id.wifi_book_actionbar,"WiFi传文档");
        }else{
            initTopBarOnlyTitle(R.id.wifi_book_actionbar, R.string.main_edit_wifi_import_book_txt);
        }

        wifiNameText = (TextView) findViewById(R.id.wifi_book_name_txt);
        stateText = (TextView) findViewById(R.id.wifi_book_state_txt);
        addressText = (TextView) findViewById(R.id.wifi_book_connection_address_txt);
        // Selecting the address TextView is what lets a marquee-style view scroll long text, so
        // the full address can be seen.
        addressText.setSelected(true);
        addressText.setOnClickListener(this);
    }

    private void loadWifiInfo() {
        String wifiName = ResourceUtils.getWifiSsid(this);
        if (!TextUtils.isEmpty(wifiName)){
            // Removes the double quotes that the Wi-Fi SSID is usually wrapped in, so "Home" with
            // quotes is shown as Home.
            wifiName = wifiName.replace("\"","");
            wifiNameText.setText(ResourceUtils.getString(this,R.string.wifi_import_book_connection_wifi_name_txt,wifiName));
            wifiNameText.setVisibility(View.VISIBLE);
        }else {
            wifiNameText.setVisibility(View.INVISIBLE);
        }
        // A non-empty IP means the device is on a network. Only then is the address shown and the
        // server started, so the address always points at a running server.
        if (!TextUtils.isEmpty(ResourceUtils.getIpAddress(this))){
            stateText.setText(ResourceUtils.getString(this,R.string.wifi_import_book_open_wifi_txt));
            String address = "http://"+ResourceUtils.getIpAddress(this) + ":" + WifiServerConfig.getPort();
            addressText.setText(address);
            WifiTransferManager.start();
        }else {
            // 未能链接到WIFI
            stateText.setText(ResourceUtils.getString(this,R.string.wifi_import_book_no_open_wifi_txt));
            View transLayout = findViewById(R.id.wifi_transmit_book_layout);
            transLayout.setVisibility(View.INVISIBLE);
        }
    }


    @Override
    protected void onEventCallback(EventMessage event) {
        if ("WIFI_TRANSFER_FILE_KEY".equals(event.getKey())){
            try {
                isAddSuccess = true;
                // The event data is expected to be the received file's name, shown in front of the
                // added-to-shelf text; a non-string payload throws ClassCastException, which the
                // catch absorbs.
                String message = (String) event.getData();
                if (!TextUtils.isEmpty(message)){
                    ToastUtils.showToast(this, message + ResourceUtils.getString(this, R.string.add_bookshlef_txt));
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    @Override
    protected int getToolBarMenuView() {
        return 0;
    }

    @Override
    protected void onItemMenuSelected(MenuItem item) {

    }

    @Override
    public void onBackPressed() {
        // During an active transfer, back opens a non-cancelable dialog and only the confirm
        // button finishes the activity. The server is then stopped by onDestroy.
        if (WifiTransferManager.transferring) {
            DialogTips dialogTips = new DialogTips(this);
            dialogTips.setMessage(ResourceUtils.getString(this,R.string.wifi_import_book_activity_finish_txt));
            dialogTips.setConfirmListener(new DialogTips.ConfirmListener() {
                @Override
                public void onConfirm() {
                    WifiBookActivity.this.finish();
                }
            });
            dialogTips.setCancelListener(null);
            dialogTips.setCanceledOnTouchOutside(false);
            dialogTips.show();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stopped on every destroy, whether or not start ran in loadWifiInfo.
        WifiTransferManager.stop();
        if(isAddSuccess){
            EventMessage message = new EventMessage();
            message.setKey("refresh_shelf_book");
            EventBus.getDefault().post(message);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.wifi_book_connection_address_txt:

            break;
        }
    }
}
