/*
 * Shows a result screen built from stored user data: a scaled photo, a background and a prefilled
 * share text chosen by the stored result index. From there the user can post the screen to Weibo,
 * send a phone number to a server, or log out. Sharing first captures the layout as a bitmap and
 * starts a friendship-exists request whose callbacks set isFriend and then isStop. A background
 * thread polls isStop before optionally following the fixed account, while the post goes through
 * upload when a picture path exists and through update otherwise. A ten-second delayed task
 * repeats the share flow if sended is still false, and logout and onDestroy cancel it by clearing
 * the handler.
 */
package com.dorrinia.activity;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorrinia.model.Challenger;
import com.dorrinia.model.DataEngine;
import com.dorrinia.util.ActivityUtil;
import com.dorrinia.util.Util;
import com.weibo.net.AsyncWeiboRunner;
import com.weibo.net.Utility;
import com.weibo.net.Weibo;
import com.weibo.net.WeiboException;
import com.weibo.net.WeiboParameters;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity's own onComplete, onIOException and onError receive only the upload request's
 * results, because isFriend, addUser, getUserInfo and update each pass their own listener.
 */
public class ResultActivity extends CommonActivity implements AsyncWeiboRunner.RequestListener{
	
    public static final String WEIBO_USER_ID = "1926760234";
    /**
     * Content longer than this, as measured by ActivityUtil.length rather than String.length, gets
     * a toast and is not sent.
     */
    public static final int WEIBO_MAX_LENGTH = 140;
    /**
     * Carries only the delayed auto-send task, so removeCallbacksAndMessages(null) is enough to
     * cancel it.
     */
    private final Handler handler = new Handler();
    
    private EditText contextEdit;
    private EditText phoneEdit;
    private ImageButton phoneButton;
    private ImageButton weiboButton;
    private ImageButton logoutButton;
    private RelativeLayout layout;
    private ImageView headView;
    private TextView addTextView;
    private ProgressDialog dialog;
    /**
     * Whether to follow the fixed account after sharing. It starts on and is flipped by taps on
     * addTextView.
     */
    private boolean isAdd = true;
    /**
     * Written by the friendship-check callback and read by the polling thread after isStop turns
     * true.
     */
    private boolean isFriend = false;
    /**
     * Volatile because a request callback writes it while the polling thread reads it in its loop.
     * It is reset to false before each check.
     */
    private volatile boolean isStop = false;
    /**
     * Set before a manual post is requested and again on upload success. Once it is true, the
     * delayed auto-send does nothing.
     */
    private boolean sended = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // When the relogin flag is set, this hands off to SelectActivity through Util.go and
        // clears the flag so the redirect happens once. The rest of the setup below still runs.
        if (DataEngine.relogin) {
            Util.go(this, SelectActivity.class);
            DataEngine.relogin = false;
        }
        
        setContentView(R.layout.result);
        
        contextEdit = findViewById(R.id.etEdit);
        phoneEdit = findViewById(R.id.a3_phone_input);
        phoneButton = findViewById(R.id.a3_btn_phone);
        weiboButton = findViewById(R.id.a3_btn_weibo);
        logoutButton = findViewById(R.id.a3_btn_logout);
        layout = findViewById(R.id.relativeLayout1);
        headView = findViewById(R.id.a3_head);
        addTextView = findViewById(R.id.a3_add_textview);
        
        
        // Scales the stored photo to the intrinsic size of the placeholder drawable from the
        // layout. headView must therefore already hold a drawable when this runs.
        Bitmap mBitmap = Bitmap.createScaledBitmap(DataEngine.currentData.photo, headView.getDrawable().getIntrinsicWidth(), headView.getDrawable().getIntrinsicHeight(), true); 
        headView.setImageBitmap(mBitmap);
        
        int result = DataEngine.currentData.result;
        
        List<Challenger> list = DataEngine.getChallengers();
        
        // An index past the end of the challenger list falls back to the first entry. For example,
        // result 7 with 5 challengers uses index 0.
        if (result >= list.size()) {
            result = 0;
        }
        
        layout.setBackgroundResource(list.get(result).imageResourceId);
        
        // Each placeholder is replaced wherever it appears. For example, the template "Age ${1},
        // ${3}" with age 25 and type "A" becomes "Age 25, A".
        String tmp = DataEngine.contentTemplate;
        
        tmp = tmp.replace("${1}", String.valueOf(list.get(result).age));
        tmp = tmp.replace("${2}", list.get(result).context);
        DataEngine.content = tmp.replace("${3}", list.get(result).type);
        
        contextEdit.setText(DataEngine.content);
        
        // Flips isAdd and swaps the icon: a3_btn_add_2 marks following as on and a3_btn_add_1
        // marks it off.
        addTextView.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                if (isAdd) {
                    isAdd = false;
                    addTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.a3_btn_add_1, 0, 0, 0);
                } else {
                    isAdd = true;
                    addTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.a3_btn_add_2, 0, 0, 0);
                }
            }
        });
        
        // Copies every edit into DataEngine.content, so both send paths pick up the user's latest
        // text rather than the generated one.
        contextEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                DataEngine.content = contextEdit.getText().toString();
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        
        weiboButton.setOnClickListener(new View.OnClickListener() {
            
            
            @Override
            public void onClick(View arg0) {
                // Snapshots relativeLayout1 as it looks at the moment of the tap.
                // Util.weiboPicPath is read afterwards as the picture to upload.
                Util.setWeiboBitMap(ResultActivity.this, Util.getViewBitmap(findViewById(R.id.relativeLayout1)));
                
                String mPicPath = Util.weiboPicPath;
                String mContent = DataEngine.content;
                
                if (mContent != null && ActivityUtil.length(mContent) > WEIBO_MAX_LENGTH) {
                    ActivityUtil.showToast(ResultActivity.this, "字数太多，请将控制字数在" + WEIBO_MAX_LENGTH + "范围内");
                } else {
                    Weibo weibo = Weibo.getInstance();
                    
                    // Resetting isStop first makes the thread below wait for this request's
                    // callback instead of seeing a value left by an earlier one.
                    isStop = false;
                    isFriend(weibo, Weibo.APP_KEY, DataEngine.currentData.weiboUserId, WEIBO_USER_ID);
                    
                    // wait for the friendship check, then follow the account if requested
                    new Thread(new Runnable() {
                        
                        @Override
                        public void run() {
                            // Sleeps in 1 ms steps until any callback of the friendship check sets
                            // isStop. The follow is sent only if the option is on and the check
                            // did not report friendship. When the check fails, isFriend keeps its
                            // earlier value, which starts as false.
                            while (!isStop) {
                                try {
                                    Thread.sleep(1);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                            if (isAdd && !isFriend) {
                                addUser(Weibo.getInstance(), Weibo.APP_KEY, WEIBO_USER_ID);
                            }
                        }
                    }).start();
                    
                    dialog = ActivityUtil.createProgressDialog(ResultActivity.this, "提示", "微博发送中...");
                    dialog.show();
                    
                    try {
                        // A non-empty access token counts as logged in. sended is set before the
                        // request, so the auto-send will not post again even if this upload then
                        // fails. Without a token, the dialog closes and a login prompt is shown.
                        if (!ActivityUtil.isEmpty(weibo.getAccessToken().getToken())) {
                            sended = true;
                            if (!ActivityUtil.isEmpty(mPicPath)) {
                                // Empty lon and lat are skipped inside upload and update, so no
                                // location is sent.
                                upload(weibo,Weibo.APP_KEY, mPicPath, mContent, "", "");
                            } else {
                                update(weibo,Weibo.APP_KEY, mContent, "", "");
                            }
                        } else {
                            dialog.dismiss();
                            ActivityUtil.showToast(ResultActivity.this, getString(R.string.please_login));
                        }
                    }catch (MalformedURLException e) {
                        e.printStackTrace();
                    }catch (IOException e) {
                        e.printStackTrace();
                    }catch (WeiboException e) {
                        e.printStackTrace();
                    }
                    
                }
            }
        });
        
        phoneButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Sends the typed phone number and the user's Weibo id as request parameters. The
                // success toast appears whenever openUrl returns without a WeiboException.
                WeiboParameters params = new WeiboParameters();
                try {
                    params.add("tele", phoneEdit.getText().toString());
                    params.add("user", DataEngine.currentData.weiboUserId);
                    Utility.openUrl(ResultActivity.this, "http://www.faceapp-server.example/SkinAge/savetele.aspx", params);
                    ActivityUtil.showToast(ResultActivity.this, "发送成功");
                } catch (WeiboException e) {
                    ActivityUtil.showToast(ResultActivity.this, "发送服务器请求错误");
                }
            }
        });
        
        logoutButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Cancels the pending auto-send before resetting DataEngine.currentData, so that
                // task cannot run against the emptied data.
                handler.removeCallbacksAndMessages(null);
                DataEngine.currentData = new DataEngine.Data();
                
                // Clearing cookies keeps the web login that follows from reusing the previous
                // session.
                CookieSyncManager.createInstance(getApplicationContext());
                CookieManager.getInstance().removeAllCookie();
                
                WeiboAuthActivity.loginWeibo(ResultActivity.this);
            }
            
        });
        
        // Gives the send button the initial focus instead of the text box.
        weiboButton.setFocusableInTouchMode(true);
        weiboButton.requestFocus();
        weiboButton.requestFocusFromTouch();
        
        // send automatically after ten seconds if the user has not sent yet
        handler.postDelayed(new Runnable() {
            
            @Override
            public void run() {
                // Runs once, 10000 ms after onCreate posts it, and only if no manual send has set
                // sended. Unlike the manual path, it shows no progress dialog and does not set
                // sended itself; only a successful upload does, in onComplete.
                if (!sended) {
                    Util.setWeiboBitMap(ResultActivity.this, Util.getViewBitmap(findViewById(R.id.relativeLayout1)));
                    
                    String mPicPath = Util.weiboPicPath;
                    String mContent = DataEngine.content;
                    
                    if (mContent != null && ActivityUtil.length(mContent) > WEIBO_MAX_LENGTH) {
                        ActivityUtil.showToast(ResultActivity.this, "字数太多，请将控制字数在" + WEIBO_MAX_LENGTH + "范围内");
                    } else {
                        Weibo weibo = Weibo.getInstance();
                        
                        isStop = false;
                        isFriend(weibo, Weibo.APP_KEY, DataEngine.currentData.weiboUserId, WEIBO_USER_ID);
                        
                        new Thread(new Runnable() {
                            
                            @Override
                            public void run() {
                                while (!isStop) {
                                    try {
                                        Thread.sleep(1);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                                if (isAdd && !isFriend) {
                                    addUser(Weibo.getInstance(), Weibo.APP_KEY, WEIBO_USER_ID);
                                }
                            }
                        }).start();
                        
                        try {
                            if (!ActivityUtil.isEmpty(weibo.getAccessToken().getToken())) {
                                if (!ActivityUtil.isEmpty(mPicPath)) {
                                    upload(weibo,Weibo.APP_KEY, mPicPath, mContent, "", "");
                                } else {
                                    update(weibo,Weibo.APP_KEY, mContent, "", "");
                                }
                            } else {
                                ActivityUtil.showToast(ResultActivity.this, getString(R.string.please_login));
                            }
                        }catch (MalformedURLException e) {
                            e.printStackTrace();
                        }catch (IOException e) {
                            e.printStackTrace();
                        }catch (WeiboException e) {
                            e.printStackTrace();
                        }
                        
                    }
                }
            }
        }, 10000);
    }

    /**
     * Posts the picture and text to statuses/upload.json asynchronously, with this activity as
     * listener. The returned string is always empty; the outcome arrives through onComplete,
     * onIOException or onError.
     */
    private String upload(Weibo weibo, String source, String file,String status, 
            String lon, String lat) throws WeiboException {
        WeiboParameters bundle = new WeiboParameters();
        bundle.add("source", source);
        bundle.add("pic", file);
        bundle.add("status", status);
        if (!ActivityUtil.isEmpty(lon)) {
            bundle.add("lon", lon);
        }
        if (!ActivityUtil.isEmpty(lat)) {
            bundle.add("lat", lat);
        }
        String url = Weibo.SERVER + "statuses/upload.json";
        AsyncWeiboRunner weiboRunner = new AsyncWeiboRunner(weibo);
        weiboRunner.request(this, url, bundle, "POST", this);
        return "";
    }
    
    /**
     * Asks statuses on friendships/exists.json whether user_a and user_b are friends. All three
     * callbacks set isStop, so the polling thread ends once the request finishes by any path. Only
     * onComplete updates isFriend, from the "friends" field, and a JSON parse failure leaves it
     * unchanged.
     */
    private void isFriend(Weibo weibo, String source, String user_a_id, String user_b_id) {
        WeiboParameters bundle = new WeiboParameters();
        bundle.add("user_a", user_a_id);
        bundle.add("user_b", user_b_id);
        bundle.add("source", source);
        String url = Weibo.SERVER + "friendships/exists.json";
        AsyncWeiboRunner weiboRunner = new AsyncWeiboRunner(weibo);
        weiboRunner.request(this, url, bundle, "POST", new AsyncWeiboRunner.RequestListener() {

            @Override
            public void onIOException(IOException e) {
                isStop = true;
            }

            @Override
            public void onError(WeiboException e) {
                isStop = true;
            }

            @Override
            public void onComplete(String response) {
                try {
                    JSONObject json = new JSONObject(response);
                    isFriend = json.getBoolean("friends");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                isStop = true;
            }
        });
    }
    
    /**
     * Follows user_id through friendships/create.json, called from the polling thread. All three
     * callbacks are empty, so the result is never reported to the user.
     */
    private void addUser(Weibo weibo, String source, String user_id) {
        WeiboParameters bundle = new WeiboParameters();
        bundle.add("user_id", user_id);
        bundle.add("source", source);
        String url = Weibo.SERVER + "friendships/create.json";
        AsyncWeiboRunner weiboRunner = new AsyncWeiboRunner(weibo);
        weiboRunner.request(this, url, bundle, "POST", new AsyncWeiboRunner.RequestListener() {
            
            @Override
            public void onIOException(IOException e) {
            }
            
            @Override
            public void onError(WeiboException e) {
            }
            
            @Override
            public void onComplete(String response) {
            }
        });
    }
    
    /**
     * Requests users/show.json for user_id. On success it tries to read "screen_name" as a boolean
     * into isFriend; failures are printed or ignored.
     */
    private void getUserInfo(Weibo weibo, String source, String user_id) throws WeiboException {
        WeiboParameters bundle = new WeiboParameters();
        bundle.add("user_id", user_id);
        bundle.add("source", user_id);
        String url = Weibo.SERVER + "users/show.json";
        AsyncWeiboRunner weiboRunner = new AsyncWeiboRunner(weibo);
        weiboRunner.request(this, url, bundle, "POST", new AsyncWeiboRunner.RequestListener() {
            
            @Override
            public void onIOException(IOException e) {
            }
            
            @Override
            public void onError(WeiboException e) {
            }
            
            @Override
            public void onComplete(String response) {
                
                try {
                    JSONObject json = new JSONObject(response);
                    isFriend = json.getBoolean("screen_name");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
    
    /**
     * Posts text only to statuses/update.json. Its own listener reacts only to errors, with a
     * toast, so success does not reach the activity's onComplete.
     */
    private String update(Weibo weibo, String source,  String status,
        String lon, String lat) throws MalformedURLException, IOException, WeiboException {
        WeiboParameters bundle = new WeiboParameters();
        bundle.add("source", source);
        bundle.add("status", status);
        if (!ActivityUtil.isEmpty(lon)) {
            bundle.add("lon", lon);
        }
        if (!ActivityUtil.isEmpty(lat)) {
            bundle.add("lat", lat);
        }
        String url = Weibo.SERVER + "statuses/update.json";
        AsyncWeiboRunner weiboRunner = new AsyncWeiboRunner(weibo);
        weiboRunner.request(this, url, bundle, "POST", new AsyncWeiboRunner.RequestListener() {
            
            @Override
            public void onIOException(IOException e) {
            }
            
            @Override
            public void onError(WeiboException e) {
                String msg = "微博g";
                ActivityUtil.showToast(ResultActivity.this, msg);
            }
            
            @Override
            public void onComplete(String response) {
            }
        });
        return "";
    }
    /**
     * Handles upload success: shows a toast, marks the share as sent, and dismisses the dialog if
     * one was ever created. On the auto-send path, dialog is still null when no manual send
     * happened.
     */
    @Override
    public void onComplete(String response) {
        ActivityUtil.showToast(ResultActivity.this, getResources().getString(R.string.send_sucess));
        sended = true;
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * Routes I/O failures into onError, so both kinds of failure end the same way.
     */
    @Override
    public void onIOException(IOException e) {
        onError(new WeiboException(e.toString()));
    }

    /**
     * Dismisses any dialog and shows a fixed failure message, whatever the exception's text says.
     */
    @Override
    public void onError(WeiboException e) {
        
        if (dialog != null) {
            dialog.dismiss();
        }
        
        Pattern p = Pattern.compile("error\":\"\\d+:(.+)\"");
        p.matcher(e.getMessage());
        
        
        String msg = "微博分享失败";
        
        ActivityUtil.showToast(ResultActivity.this, msg);
    }

    /**
     * Removes the pending auto-send, so it cannot run after the activity is gone.
     */
    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
