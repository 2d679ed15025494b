/*
 * Shows the bundled terms page in a WebView and waits for the user to agree or decline. Agreeing
 * stores a flag for the current user, opens Main and closes this screen. Declining deactivates the
 * active user, stops the BTScanner service and closes this screen without setting the flag.
 */
package com.norrarix.tire.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import com.norrarix.tire.R;
import com.norrarix.tire.data.User;
import com.norrarix.tire.services.BTScanner;
import com.norrarix.tire.utils.Application;
import com.norrarix.tire.utils.DeviceUtils;

import java.sql.SQLException;

public class TC extends BaseActivity {
    private WebView webView;
    private Button agreeButton;
    private Button declineButton;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tc);
        getActionBar().setTitle(R.string.title_tc);
        webView = (WebView)findViewById(R.id.webview);
        webView.loadUrl("file:///android_asset/tc_en.html");
        agreeButton = (Button)findViewById(R.id.agree);
        agreeButton.setOnClickListener(new View.OnClickListener() {          
            @Override
            public void onClick(View view) {
                try {
                    // The preference key is the user's email followed by "TCAGREEMENT", so
                    // agreement is kept separately for each account on the device. commit() writes
                    // it synchronously before Main starts.
                    Application.getPreferencesEditor().putBoolean(User.getCurrentUser().email + "TCAGREEMENT", true).commit();
                    Intent intent = new Intent(getActivity(), Main.class);
                    startActivity(intent);
                    finish();
                } catch (SQLException ex) {
                   ex.printStackTrace();
                }            
            }
        });
        
        declineButton = (Button)findViewById(R.id.decline);
        declineButton.setOnClickListener(new View.OnClickListener() {          
            @Override
            public void onClick(View view) {
                try {
                    // Looks up the active user instead of calling getCurrentUser. If no user is
                    // active, only the service stop and finish run.
                    User user = User.getOneBy("active", true);
                    if (user != null) {
                        user.deactivate();
                    } 
                    
                    DeviceUtils.AppState.stopService(BTScanner.class);
                    getActivity().finish();
                } catch (Exception ex) {
                   ex.printStackTrace();
                }
            }
        });
        
    }
}
