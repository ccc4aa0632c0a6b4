/*
 * Drives start-up server calls and install tracking for the host activity. A constructed instance
 * stores the activity and environment in static fields that every method reads, so construction
 * must come first. showNotify posts a notify request, may show a message, then always continues
 * into checkBan. checkBan either blocks with a download dialog or calls the boot listener's
 * onBoot. checkIP asks the IP checker with one retry. The UATracking overloads log through
 * LogIUtils and post install time, package and user ID from a hidden WebView that reloads on
 * connection errors.
 */
package com.android.mto.bootstrap;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.android.m6.guestlogin.model.M6_HTTPModel;
import com.android.m6.guestlogin.model.M6_Installation;
import com.android.mto.bootstrap.helper.Constants;
import com.android.mto.bootstrap.listener.M6_BootListener;
import com.android.mto.bootstrap.listener.M6_CheckIPListener;
import com.android.mto.bootstrap.listener.M6_HTTPListener;
import com.android.mto.bootstrap.utils.LogIUtils;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.apache.http.util.EncodingUtils;
import org.json.JSONObject;

public class MTO_BootStrapManager {
	
	public static final String TYPE_ZINGME = "ZM";
	public static final String TYPE_FACEBOOK = "FB";
	public static final String TYPE_GOOGLE = "GG";
	public static final String TYPE_ZALO = "ZL";
	public static final String TYPE_GUEST = "GU";
	
    public static final String VERSION = "1.0.0";
    
    public static final int PRODUCTION_ENVIRONMENT = 1;
    public static final int DEVELOPMENT_ENVIRONMENT = 0;
    public static int mEnv;
    
    private static MTO_BootStrapManager mActiveManager;
    private static Activity act;
    /**
     * Sent as the "do" value of the request in showNotify.
     */
    String ACTION_GET_NOTIFY = "Notify.show";
    private ProgressDialog progress;
    
    /**
     * Stores the activity, environment and this instance in static fields, so the newest instance
     * replaces them for every instance.
     */
    public MTO_BootStrapManager(Activity context, int environment) {
    	act = context;
    	mEnv = environment;
    	mActiveManager = this;
    	
    	progress = new ProgressDialog(act);
        progress.setMessage(Constants.LOADING);
        progress.setCancelable(false);
        progress.setCanceledOnTouchOutside(false);
    }
    
    /**
     * The server's reply text goes to listener.onSucess. If both the first request and the retry
     * fail, the listener gets the fixed string "2" instead of an error.
     */
    public void checkIP(final M6_CheckIPListener listener){
		RequestParams params = new RequestParams();
		params.put("ip", "");
		params.put("os", "android");
		params.put("package_name", act.getPackageName());
		
		// The first argument is the timeout given to M6_HTTPModel, 10 here and 5 on the retry.
		M6_HTTPModel.doPostWithTimeOut(10, Constants.URL_IP_CHECKER, params, new M6_HTTPListener() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] response) {
				listener.onSucess(new String(response));
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] response,
					Throwable e) {
				// Retry once with a shorter timeout before falling back to "2"
				M6_HTTPModel.doPostWithTimeOut(5, Constants.URL_IP_CHECKER, params, new M6_HTTPListener() {
					@Override
					public void onSuccess(int statusCode, Header[] headers, byte[] response) {
						listener.onSucess(new String(response));
					}
					
					@Override
					public void onFailure(int statusCode, Header[] headers, byte[] response,
							Throwable e) {
						listener.onSucess("2");
					}
				});
			}
		});
	}
    
    /**
     * Reached only from showNotify's handlers. When the reply's "banned" field is the string
     * "true", it shows the reply's "notify" text and never calls onBoot. Any other value, a parse
     * error, a missing field or a failed request calls boot.onBoot() instead.
     */
    private void checkBan(final M6_BootListener boot){
    	String packageName = act.getApplicationContext().getPackageName();
		RequestParams params = new RequestParams();
		params.put("do", "Bannedv2.Bann");
		params.put("os", "android");
		params.put("package", packageName);
		
    	M6_HTTPModel.doPost(Constants.getURL(), params, new M6_HTTPListener() {
    		@Override
    		public void onSuccess(int statusCode, Header[] headers, byte[] response) {
    			try
    			{
	    			JSONObject json = new JSONObject(new String(response));
	    			String banned = json.getString("banned");
	    			if(banned.equals("true")){
	    				final String url = json.getString("url");
	    				String notify = json.getString("notify");
	    				AlertDialog.Builder builder = new AlertDialog.Builder(act);
	    		        builder.setTitle("Thông báo");
	    		        builder.setMessage(notify);
	    		        builder.setCancelable(false);
	    		        // Registers the positive button so the dialog has one to fetch below; its
	    		        // real click handler is attached after show().
	    		        builder.setPositiveButton("Tải", new DialogInterface.OnClickListener() {
	    					
	    					@Override
	    					public void onClick(DialogInterface dialog, int which) {
	    					}
	    				});
	    		        
	    		        final AlertDialog dialog = builder.create();
	    		        
	    		        dialog.show();
	    		        dialog.setCancelable(false);
	    		        dialog.setCanceledOnTouchOutside(false);
	    		        // getButton returns null until the dialog is shown, so the listener is set
	    		        // after show(). A listener set directly on the button also replaces the
	    		        // default one that dismisses the dialog, so a tap opens the URL and the
	    		        // dialog stays up.
	    		        Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
	    		        b.setOnClickListener(new View.OnClickListener() {
	    		            @Override
	    		            public void onClick(View v) {
	    		                Boolean wantToCloseDialog = false;
	    		                if (wantToCloseDialog) {
	    		                
	    		                	dialog.dismiss();
	    		                }
	    		                try
	    		        	    {
	    		        	        // Opens the server-given url in whatever app handles
	    		        	        // ACTION_VIEW. If none exists, the exception is caught and the
	    		        	        // dialog remains.
	    		        	        Intent browserIntent = new Intent(
	    		        	                Intent.ACTION_VIEW, Uri.parse(url));
	    		        	        act.startActivity(browserIntent);
	    		        	    } catch (ActivityNotFoundException e)
	    		        	    {
	    		        	        System.out.println();
	    		        	    }
	    		            }
	    		        });
	    				}
    				else
    				{
    					boot.onBoot();
    				}
    			}catch (Exception e) {
    				boot.onBoot();
				}
    		}
    		
    		@Override
    		public void onFailure(int statusCode, Header[] headers, byte[] response,
    				Throwable e) {
    			
    			boot.onBoot();
    		}
    	});
    }
    
    /**
     * The type argument only reaches LogIUtils. The posted body holds the value from
     * M6_Installation.id, the package name and userID as raw name=value pairs, so userID "42" ends
     * the body with "&userID=42".
     */
    public void UATracking(String userID, String type){        
        LogIUtils.sendLog(userID, type, act);
        
    	WebView webview = new WebView(act);
    	webview.setWebViewClient(new WebViewClient() {
    		// Retry state lives in this client, so each WebView created here counts its own
    		// reloads.
    		String lastFailingUrl;
    		int retryCount; 	
    		int MAX_RETRIES = 5;
    		
    		@Override
    		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
    		{
    			// Reload after a failed connection, a limited number of times
    			if (errorCode == WebViewClient.ERROR_CONNECT)
    			{
    				try {
		    			// A repeat failure on the same URL raises the count, and a new URL
		    			// restarts it at 1. With MAX_RETRIES at 5, the same URL is reloaded after
		    			// each of its first five connection errors and left alone on the sixth.
		    			if (failingUrl.equals(lastFailingUrl))
		    				this.retryCount++;
		    			else
		    				this.retryCount = 1;
		    			if (this.retryCount <= MAX_RETRIES) {
		    				System.out.println("onReceivedError --> reload");
			    			view.reload();
		    			}
		    			else
		    				System.out.println("Too many reload attempts. Giving up.");
		    			} catch (Exception ignored) {
					}
    			}
    			
    			// Set after every error, including ones that are not connection errors, so the
    			// next comparison is always against the latest failing URL.
    			this.lastFailingUrl = failingUrl;
    		}
    	});
    	try {
    		String postData = "do=Tracking.submitTracking&firstInstallTime=" + M6_Installation.id(act) + "&package=" + act.getApplicationInfo().packageName + "&userID=" + userID;
    		byte postDataBytes[] = EncodingUtils.getBytes(postData, "UTF-8");
    		// postUrl sends the bytes as a POST body to the URL from Constants.getURL().
    		webview.postUrl(Constants.getURL(), postDataBytes);
    	}
		catch (Exception e) 
		{
		    M6_Installation.id(act);
		}
    }
    
    /**
     * Same as the two-argument form, except that appFlyerID is also passed to LogIUtils; the
     * posted body is identical.
     */
    public void UATracking(String userID, String type, String appFlyerID){
        LogIUtils.sendLog(userID, type, appFlyerID, act);
        
    	WebView webview = new WebView(act);
    	webview.setWebViewClient(new WebViewClient() {
    		
    		String lastFailingUrl;
    		int retryCount; 	
    		int MAX_RETRIES = 5;
    		@Override
    		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
    		{
    			// Reload after a failed connection, a limited number of times
    			if (errorCode == WebViewClient.ERROR_CONNECT)
    			{
    				try {
		    			if (failingUrl.equals(lastFailingUrl))
		    				this.retryCount++;
		    			else
		    				this.retryCount = 1;
		    			if (this.retryCount <= MAX_RETRIES) {
		    				System.out.println("onReceivedError --> reload");
			    			view.reload();
		    			}
		    			else
		    				System.out.println("Too many reload attempts. Giving up.");
		    			} catch (Exception ignored) {
					}
    			}
    			this.lastFailingUrl = failingUrl;
    		}
    	});
    	try {

    		String postData = "do=Tracking.submitTracking&firstInstallTime=" + M6_Installation.id(act) + "&package=" + act.getApplicationInfo().packageName + "&userID=" + userID;
    		byte postDataBytes[] = EncodingUtils.getBytes(postData, "UTF-8");
    		webview.postUrl(Constants.getURL(), postDataBytes);

		} catch (Exception e) {
		    M6_Installation.id(act);
		}
    }
    
    
    /**
     * Public entry of the boot chain. When the reply's "show" field is "true", it shows a notice
     * whose close button goes on to checkBan. Otherwise, and on a parse error or failed request,
     * it goes to checkBan at once.
     */
    public void showNotify(final M6_BootListener boot){
    	String packageName = act.getApplicationContext().getPackageName();
    	

		RequestParams params = new RequestParams();
		params.put("do", ACTION_GET_NOTIFY);
		params.put("os", "android");
		params.put("package", packageName);
    	
		System.out.println(Constants.getURL() + "?" + params.toString());
		
    	M6_HTTPModel.doPost(Constants.getURL(), params, new M6_HTTPListener() {
    		
    		@Override
    		public void onSuccess(int statusCode, Header[] headers, byte[] response) {
    			try
    			{
	    			JSONObject json = new JSONObject(new String(response));
	    			String isShow = json.getString("show");
	    			if(isShow.equals("true")){
	    				String notify = json.getString("notify");
	    				AlertDialog dialog = new AlertDialog.Builder(act).create();
	        		    dialog.setTitle("Thông Báo");
	        		    dialog.setMessage(notify);
	        		    // With cancel disabled, back presses cannot close the notice, so the close
	        		    // button is the only way on to checkBan.
	        		    dialog.setCancelable(false);
	        		    dialog.setButton(AlertDialog.BUTTON_POSITIVE, "Đóng",
	        		            new DialogInterface.OnClickListener() {
	        		                @Override
	        		                public void onClick(DialogInterface dialog, int which) {
	        		                	checkBan(boot);
	        		                }
	        		            });
	        		    dialog.show();
	    			}else{
	    				checkBan(boot);
	    			}
    			}catch (Exception e) {
    				checkBan(boot);
				}
    		}
    		
    		@Override
    		public void onFailure(int statusCode, Header[] headers, byte[] response,
    				Throwable e) {
    			checkBan(boot);
    		}
    	});
    }
    
    /**
     * Returns the newest manager that was constructed, or null before the first one.
     */
    public static MTO_BootStrapManager getActive(){
    	return mActiveManager;
    }
}
