/*
 * Connects the game's requests, which arrive as JSON strings, to the MelreDor SDK singletons, and
 * passes SDK callbacks back to MainActivity and JSBridge. The constructor stores itself as the
 * static instance and installs the SDK listener, so inst() returns null until a SdkUtil has been
 * built. SDK calls that show UI are posted to the activity's UI thread. JSON parsing runs on the
 * caller's thread, and malformed input is printed and dropped before it reaches the SDK. Login
 * results come back through onAuthResult, which hands the user id and token to JSBridge.loginBack;
 * an SDK logout reaches JSBridge.loginOutBack.
 */
package qyhx;

import android.graphics.Bitmap;

import com.melredor.MelreDorPay;
import com.melredor.MelreDorSDK;
import com.melredor.MelreDorUser;
import com.melredor.sdk.IScreenCapturerCallBack;
import com.melredor.sdk.MelreDorListener;
import com.melredor.sdk.MLInitResult;
import com.melredor.sdk.MLPayParams;
import com.melredor.sdk.MLPayResult;
import com.melredor.sdk.MLUserExtraData;
import com.melredor.sdk.log.Log;
import com.melredor.sdk.plugin.MLAnalytics;
import com.melredor.sdk.verify.MelreDorToken;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SdkUtil
{
	/**
	 * Assigned in the constructor, so the most recently constructed instance is the one inst()
	 * returns.
	 */
	private static SdkUtil _inst;
	private MainActivity _activity;
	
	public static SdkUtil inst()
	{
		return _inst;
	}
	
	/**
	 * Registering the listener here binds every later SDK callback to this activity reference.
	 */
	public SdkUtil(MainActivity act)
	{
		_inst = this;
		_activity = act;
        initSdkCallBack();
	}
	
    public void login()
    {
    	// Returns before the login completes; the result arrives later through onAuthResult.
    	_activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				MelreDorUser.getInstance().login();
			}
		});
    }
    
    public void pay(String param)
    {
    	try 
    	{
			// Every key is read with getInt or getString, which throw JSONException when the key
			// is missing. One absent key therefore cancels the whole payment before anything is
			// posted. For example, {"amount":600,...} gives a price of 600.
			JSONObject jobj = new JSONObject(param);
			
			// The values are copied into finals so the anonymous Runnable below can capture them.
			final int price = jobj.getInt("amount");
	        final String currency = jobj.getString("currency");
	        final String productId = jobj.getString("productId");
	        final String productName = jobj.getString("productName");
	        final String productDesc = jobj.getString("productDesc");
	        final String roleId = jobj.getString("roleId");
	        final String roleName = jobj.getString("roleName");
	        final String roleLevel = jobj.getString("roleLevel");
	        final String serverId = jobj.getString("serverId");
	        final String serverName = jobj.getString("serverName");
	        final String orderExt = jobj.getString("orderExt");
	        final String noticeUrl = jobj.getString("noticeUrl");
	    	
			_activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					MLPayParams mlPayParams = new MLPayParams();
					mlPayParams.setBuyNum(1);
					mlPayParams.setCurrency(currency);
					mlPayParams.setCoinNum(100000);
					mlPayParams.setVip("vip1");
					// orderExt is passed both as the extension and, further down, as the order
					// ext.
					mlPayParams.setExtension(orderExt);
					mlPayParams.setPrice(price);
					mlPayParams.setProductId(productId);
					mlPayParams.setProductName(productName);
					mlPayParams.setRoleId(roleId);
					// roleLevel is parsed inside the Runnable, so a non-numeric value throws
					// NumberFormatException on the UI thread, outside the JSONException catch.
					mlPayParams.setRoleLevel(Integer.parseInt(roleLevel));
					mlPayParams.setRoleName(roleName);
					mlPayParams.setServerId(serverId);
					mlPayParams.setProductDesc(productDesc);
					mlPayParams.setServerName(serverName);
					mlPayParams.setOrderExt(orderExt);
					mlPayParams.setPayNotifyUrl(noticeUrl);
					MelreDorPay.getInstance().pay(_activity,mlPayParams);
				}
			});
		} 
    	catch (JSONException e) 
    	{
			e.printStackTrace();
		}
    }
    
    public void submitExtraData(String param)
    {
        // When the SDK reports no support, the method returns silently and the input is not
        // parsed.
        if (!MelreDorUser.getInstance().isSupport("submitExtraData")) {
        	return;
        }
        
        try 
        {
        	JSONObject jobj = new JSONObject(param);
	        MLUserExtraData mlUserExtraData = new MLUserExtraData();
	        mlUserExtraData.setParam("eventName",jobj.getString("eventName"));
	        mlUserExtraData.setParam("roleId",jobj.getString("roleId"));
	        mlUserExtraData.setParam("roleName",jobj.getString("roleName"));
	        mlUserExtraData.setParam("serverId",jobj.getString("serverId"));
	        mlUserExtraData.setParam("serverName",jobj.getString("serverName"));
	        // The creation time comes from the device clock at submit time, as decimal
	        // milliseconds, not from the input.
	        mlUserExtraData.setParam("roleCTime",System.currentTimeMillis()+"");

	        mlUserExtraData.setParam("roleLevel",jobj.getString("roleLevel"));
	        mlUserExtraData.setParam("vipLevel",jobj.getString("vipLevel"));
	        // recharge is always sent as the fixed string "-1".
	        mlUserExtraData.setParam("recharge","-1");
	        MelreDorUser.getInstance().submitExtraData(mlUserExtraData);
		} 
        catch (JSONException e) 
        {
			e.printStackTrace();
		}
    }
    
    public void customExtraData(String param)
    {
    	// The raw string goes to the SDK unparsed.
    	MelreDorUser.getInstance().customExtraData(param);
    }
    
    public void logout()
    {
        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
            	MelreDorUser.getInstance().logout();
            }
        });
    }

    public void exit()
    {
        // If the SDK offers no exit flow, the activity's own exit prompt is shown instead.
        if (MelreDorUser.getInstance().isSupport("exit")){
        	MelreDorUser.getInstance().exit();
        }
        else{
            _activity.alertExit();
    	}
    }

    public boolean isSupportShowAccountCenter()
    {
        return MelreDorUser.getInstance().isSupport("showAccountCenter");
    }

    public void showAccountCenter()
    {
        // This uses the same support check as isSupportShowAccountCenter; when it fails, the call
        // does nothing.
        if (MelreDorUser.getInstance().isSupport("showAccountCenter")){
            _activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                	MelreDorUser.getInstance().showAccountCenter();
                }
            });
        }
    }
    
    private void initSdkCallBack()
    {
    	MelreDorSDK.getInstance().setSDKListener(new MelreDorListener() {
			
			@Override
			public void onScreenCapturer(IScreenCapturerCallBack cb) {
				
			}
			
			@Override
			public Bitmap onBitmap() {
				return null;
			}
			
			@Override
			public void onResult(int code, String message) 
			{
				// The code is handled on the UI thread. Code 1 creates the web view, 2 and 5 are
				// ignored, 8 logs the user out of analytics, and any other code is logged with its
				// message.
				_activity.runOnUiThread(new Runnable() {
		              @Override
		                public void run() {
		            	  Log.d("MelreDorSDK","onResult:"+message);
		            	  switch(code)
		            	  {
							case 1:
			                	_activity.createWebView();
								break;
							case 2:
							case 5:
								break;
							case 8:
								MLAnalytics.getInstance().logout();
								break;
							default:
		  	            		Log.d("MelreDorSDK", "message:"+message);
								break;
		            	  }
		            	  
		                }
	        		});
				
			}
	
			@Override
			public void onPayResult(MLPayResult payResult) {
				
			}
	
			@Override
			public void onAuthResult(MelreDorToken authResult) 
			{
	            _activity.runOnUiThread(new Runnable() {
	                @Override
	                public void run() {
	                	// A failed authentication sends no callback to JSBridge, so the game side
	                	// hears nothing.
	                	if (authResult.isSuc())
	                	{
	                		try 
	                		{
	                			JSONObject jobj = new JSONObject();
	                			// The keys userId and userToken form the object that
	                			// JSBridge.loginBack receives.
	                			jobj.put("userId", authResult.getUserID());
	                			jobj.put("userToken", authResult.getToken());
	                        	
	                        	JSBridge.inst().loginBack(jobj);
							} 
	                		catch (JSONException e) 
	                		{
								e.printStackTrace();
							}
	                	}
	                }
	
	            });
			}
	
			@Override
			public void onSwitchAccount() {
	            _activity.runOnUiThread(new Runnable() {
	                @Override
	                public void run() {
	                }
	            });
			}
			
			@Override
			public void onSwitchAccount(Map data) {
				_activity.runOnUiThread(new Runnable() {
	                @Override
	                public void run() {
	                	
	                }
	            });
			}
			
			@Override
			public void onLogout() {
	            // The SDK logout is forwarded to the game through JSBridge on the UI thread.
	            _activity.runOnUiThread(new Runnable() {
	                @Override
	                public void run() {
	                	JSBridge.inst().loginOutBack();
	                }
	            });
			}
			
			@Override
			public void onInitResult(MLInitResult result) {
				
			}
			
			@Override
			public void onLoginResult(Map param) {
				
			}
			
			@Override
			public void onCustomData(String result) {
				try 
				{
					JSONObject jobj = new JSONObject(result);
					// Only appUpdate events have their fields read. A missing eventName throws
					// JSONException, which is printed and swallowed.
					if ("appUpdate".equals((String)jobj.get("eventName"))) 
					{
						String downloadUrl = jobj.getString("downloadUrl");
			            String versionName = jobj.getString("versionName");
			            String versionCode = jobj.getString("versionCode");
					}
				} 
				catch (JSONException e) 
				{
					e.printStackTrace();
				}
			}
		});
    }
}
