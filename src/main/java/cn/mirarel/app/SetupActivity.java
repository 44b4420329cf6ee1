/*
 * Settings screen with three actions: checking for a new version, a placeholder about entry, and
 * logging out. A version check shows a loading state and starts an HttpThread with no parameters
 * and the request code VERSION_WHAT. The reply comes back through mHandler to handleMessage, which
 * ends loading, parses the JSON and toasts whether the server's version matches the built-in one.
 * Logging out removes the stored user info and replaces this screen with the login screen.
 */
package cn.mirarel.app;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import cn.mirarel.app.util.AppMsgData;
import cn.mirarel.app.util.AppUtil;
import cn.mirarel.app.util.HttpThread;
import cn.mirarel.app.util.UserInfo;

import org.json.JSONObject;

public class SetupActivity extends BaseActivity implements View.OnClickListener,Handler.Callback {

    //查询版本号
    private int VERSION_WHAT = 1001;
    private Handler mHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_setup);

        //版本更新
        findViewById(R.id.version).setOnClickListener(this);
        findViewById(R.id.about).setOnClickListener(this);
        findViewById(R.id.exit_login).setOnClickListener(this);

        ((TextView) findViewById(R.id.versionID)).setText("当前版本:V1.05");
        // Built with this activity as its callback on the thread running onCreate, so
        // handleMessage runs on the UI thread, where toasts and stopLoading can touch the views.
        mHandler = new Handler(this);
    }

    @Override
    public boolean handleMessage(Message message) {

        AppMsgData msg =  (AppMsgData) message.obj;

        // Ends the loading started in versionUpdate, whatever the reply holds.
        stopLoading();

        boolean ret     = true;

        try {
            String    response = msg.getData().toString();
            JSONObject  json    = new JSONObject(response);
            String    result  = json.getString("result");

            // A reply that parses but has another what, or a result other than ok, falls through
            // to the system error toast; a parse failure returns false with no toast.
            if(VERSION_WHAT == message.what && "ok".equals(result)){

                String version = json.getString("version");

                if("V1.05".equals(version)){
                    Toast.makeText(this,"当前版本已是最新版本",Toast.LENGTH_SHORT).show();
                }else{
                    Toast.makeText(this,"有新版本可用，请到应用市场更新",Toast.LENGTH_SHORT).show();
                }

                return ret;
            }
        } catch (Exception e) {
            ret = false;
            e.printStackTrace();
            return ret;
        }
        Toast.makeText(this,"系统出错",Toast.LENGTH_SHORT).show();
        return ret;
    }

    protected void loadApk(String uri) {
        Intent intent = new Intent(this, LoadApkActivity.class);
        Bundle bundle = new Bundle();
        intent.putExtra("apkUri", uri);
        // The bundle is empty, so only the apkUri extra reaches LoadApkActivity.
        intent.putExtras(bundle);

        startActivity(intent);
    }

    private void versionUpdate() {

        startLoading();
        try {

            String postUrl = "/fsb?action=version_update";
            String[] keys       = new String[0];
            String[] values     = new String[0];
            new HttpThread(this,mHandler,postUrl, keys, values,VERSION_WHAT).start();

        } catch (Exception e) {
            mHandler.sendMessage(AppUtil.newMessage("HttpThreadWithUplod_ERR", "系统错误"));
            return;
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.version:
                this.versionUpdate();
                break;
            case R.id.about:
                Toast.makeText(getApplicationContext(),"功能未实现",Toast.LENGTH_SHORT).show();
                break;
            case R.id.exit_login:
                UserInfo.remove(getApplicationContext());
                TextView tx = (TextView) v;
                tx.setTextColor(Color.parseColor("#333333"));
                this.finish();
                Intent it = new Intent();
                it.setClass(SetupActivity.this, LoginActivity.class);
                startActivity(it);
                break;
        }
    }
}
